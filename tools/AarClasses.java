/*
 * Copies the class files of every AAR found under the scope folders into one of two class folders
 * and prints a per-scope count. main visits the scopes in a fixed order and each scope's AARs
 * sorted by name, unpackAar picks the jars inside each AAR, and unpackJar writes their entries
 * out. Copies replace existing files, so when two jars bring the same path into one target, the
 * one unpacked last is kept.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by Maven with the JDK's single-file source launcher:
 * java tools/AarClasses.java AAR_DIR CLASSES TEST_CLASSES
 *
 * Unpacks classes.jar and libs/*.jar of every AAR that maven-dependency-plugin copied to
 * AAR_DIR/{compile,provided,system,runtime,test}. Compile-time AARs go to CLASSES (on javac's and
 * the tests' class path), the others to TEST_CLASSES (seen by the tests only).
 */
public final class AarClasses {
    public static void main(String[] args) throws IOException {
        // Exactly three arguments are required; anything else throws before any folder is read or
        // written.
        if (args.length != 3) throw new IllegalArgumentException("usage: AarClasses AAR_DIR CLASSES TEST_CLASSES");
        Path aars = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        Path testClasses = Path.of(args[2]);
        for (String scope : new String[]{"compile", "provided", "system", "runtime", "test"}) {
            Path folder = aars.resolve(scope);
            // A missing scope folder is skipped and gets no log line.
            if (!Files.isDirectory(folder)) continue;
            // Only runtime and test go to TEST_CLASSES; compile, provided and system all share
            // CLASSES.
            Path target = scope.equals("runtime") || scope.equals("test") ? testClasses : classes;
            List<Path> found = new ArrayList<>();
            try (Stream<Path> list = Files.list(folder)) {
                // Sorting makes the unpack order, and so which duplicate survives, the same on
                // every run.
                list.filter(path -> path.toString().endsWith(".aar")).sorted().forEach(found::add);
            }
            int files = 0;
            for (Path aar : found) files += unpackAar(aar, target);
            System.out.println("[aar] " + scope + ": " + found.size() + " AARs, " + files + " files -> " + target);
        }
    }

    private static int unpackAar(Path aar, Path target) throws IOException {
        int files = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The inner jar is buffered in memory because unpackJar closes the stream it
                    // is given, and wrapping zip directly would close the outer AAR stream too.
                    files += unpackJar(new ByteArrayInputStream(zip.readAllBytes()), target);
                }
            }
        }
        return files;
    }

    private static int unpackJar(InputStream in, Path target) throws IOException {
        int files = 0;
        Path root = target.toAbsolutePath().normalize();
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Manifests and module descriptors are neither copied nor counted.
                if (entry.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
                Path out = root.resolve(name).normalize();
                // Normalising before the prefix test rejects names such as "../a.class", which
                // would resolve to a path outside root.
                if (!out.startsWith(root)) throw new IOException("entry outside the target folder: " + name);
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                // Files that replaced an earlier copy are counted again, so the printed total can
                // exceed the number of distinct files.
                files++;
            }
        }
        return files;
    }
}
