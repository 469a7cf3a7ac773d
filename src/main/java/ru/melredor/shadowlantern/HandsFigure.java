/*
 * Opens one figure release, a zip holding manifest.json, checks that its identity and schema match
 * the request and validates each pose, then keeps a JSON record per pose whose image paths carry
 * the bank prefix. pose, bitmap and member serve those records from the zip, which stays open, so
 * close comes last. The static side finds or installs release files: available searches app
 * storage, bundled assets, a given folder and USB locations, and copies any hit in through save.
 * obtain does this for a whole bank and, when the network is allowed, downloads the rest through a
 * remote catalog. save writes to a pending temp file, opens it and checks its images, and only
 * then renames it into place.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the ZipFile it was built from, so whoever holds a HandsFigure must close it when done with
 * images; save does this with try-with-resources.
 */
final class HandsFigure implements Closeable {
    static final String SCHEMA = "teny-hands-figure-1";
    static final String EXTENSION = ".teny-figure";
    private static final String INDEX = "https://figures.example/theatre/hands/bank/catalog.json";

    /**
     * id and version are the requested values and are accepted only when the manifest names the
     * same pair. prefix is the bank path put before each stored image path; for example, id "fox"
     * and version "2" give "figure-bank/fox/2/".
     */
    final String id, version, language, prefix;
    final ZipFile zip;
    /**
     * Maps pose id to its enriched record in manifest order; only the constructor fills it.
     */
    final Map<String, JSONObject> poses = new LinkedHashMap<>();
    private final JSONObject document;

    private HandsFigure(ZipFile zip,String requestedId,String requestedVersion) throws Exception {
        this.zip = zip; id = requestedId; version = requestedVersion;
        prefix = "figure-bank/"+id+"/"+version+"/";
        HandsPackage.inspectDirectory(zip); document = read(zip,"manifest.json");
        // Schema, standard version, id and version must all match, so a release file renamed to
        // another figure's name is refused.
        HandsPackage.require(SCHEMA.equals(document.optString("schema")) && "1.0.0".equals(document.optString("standard_version")) && id.equals(document.optString("id")) && version.equals(document.optString("version")),"выпуск фигуры "+id);
        language = HandsPackage.language(document,"language");
        HandsInstructionText.validate(document,"poses");
        String figureTitle = HandsPackage.string(document.getJSONObject("titles"),language);
        // The credits file is parsed only to show that it exists and is JSON; its content is
        // dropped.
        read(zip,HandsPackage.string(document,"credits"));
        for (JSONObject pose : HandsPackage.objects(document.getJSONArray("poses"))) {
            String poseId = HandsPackage.id(pose,"id");
            // The pose is copied through toString so the added figure fields do not change the
            // manifest object, which pose() later reads for translations.
            JSONObject item = new JSONObject(pose.toString())
                .put("figure_id",id).put("figure_version",version).put("language",language)
                .put("figure_titles",document.getJSONObject("titles")).put("figure_title",figureTitle)
                .put("title",HandsPackage.string(pose.getJSONObject("titles"),language));
            // grip and orientation are checked here but stay in the copy as given.
            HandsPackage.string(pose,"grip");
            HandsPackage.string(pose,"orientation");
            Set<String> used = new HashSet<>();
            JSONArray usedHands = pose.getJSONArray("hands_used");
            // Each entry must be left or right and must appear once: ["left","left"] fails on the
            // second add, and an empty array fails the check after the loop.
            for (int i = 0; i < usedHands.length(); i++) {
                String hand = usedHands.getString(i);
                HandsPackage.require(("left".equals(hand) || "right".equals(hand)) && used.add(hand),"занятые руки");
            }
            HandsPackage.require(!used.isEmpty(),"занятые руки");
            for (String key : new String[]{"hands","shadow","shadow_soft"}) {
                // hands and shadow are required, while shadow_soft is optional and skipped when
                // absent.
                if (!"shadow_soft".equals(key) || pose.has(key)) {
                    String path = HandsPackage.string(pose,key); member(path);
                    // The hands image may be PNG or JPEG, but shadows must be PNG; the match is
                    // case-sensitive, so "a.PNG" is refused.
                    HandsPackage.require("hands".equals(key) ? path.matches(".*\\.(?:png|jpg|jpeg)") : path.endsWith(".png"),key);
                    // The stored path gets the prefix, which bitmap and verifyImages strip before
                    // looking up the zip entry.
                    item.put(key,prefix+path);
                }
            }
            // put returns the earlier record for a repeated id, and the check refuses it.
            HandsPackage.require(poses.put(poseId,item) == null,"повторная поза "+poseId);
        }
        HandsPackage.require(!poses.isEmpty(),"позы фигуры");
    }

    /**
     * Returns a fresh copy of one pose with grip, orientation and titles in the preferred
     * language, or null for an unknown id. Texts come from HandsInstructionText.view over the
     * manifest, with the figure's own language as fallback.
     */
    JSONObject pose(String poseId, String preferredLanguage) {
        JSONObject pose = poses.get(poseId); if (pose == null) return null;
        try {
            JSONObject result = new JSONObject(pose.toString());
            // Overwrites grip and orientation from the matching pose in the translated view; if no
            // pose matches, the copied values stay.
            for (JSONObject source : HandsPackage.objects(HandsInstructionText.view(document,"poses",preferredLanguage,language).getJSONArray("poses")))
                if (poseId.equals(source.optString("id")))
                    for (String key : new String[]{"grip","orientation"}) result.put(key,source.getString(key));
            result.put("title",TheatreLibrary.Entry.translated(pose.optJSONObject("titles"),preferredLanguage,pose.optString("title")));
            result.put("figure_title",TheatreLibrary.Entry.translated(pose.optJSONObject("figure_titles"),preferredLanguage,pose.optString("figure_title")));
            return result;
        } catch (Exception e) { throw new IllegalStateException("Не читается перевод пояснений фигуры.",e); }
    }

    /**
     * Takes a path relative to the zip root and throws IOException when the path fails safePath,
     * is missing, or is a directory.
     */
    ZipEntry member(String path) throws IOException {
        ZipEntry entry = HandsPackage.safePath(path) ? zip.getEntry(path) : null;
        if (entry == null || entry.isDirectory()) throw new IOException("Файл позы недоступен: "+path);
        return entry;
    }

    /**
     * key is hands, shadow or shadow_soft. Returns null for an unknown pose or an absent key, such
     * as a pose without shadow_soft.
     */
    Bitmap bitmap(String poseId,String key,int size) throws IOException {
        JSONObject pose = poses.get(poseId); if (pose == null) return null;
        String path = pose.optString(key); if (path.isEmpty()) return null;
        return HandsPackage.bitmap(zip,member(path.substring(prefix.length())),size);
    }

    /**
     * Checks each distinct image once before a release is kept. The set key pairs the shadow flag
     * with the path, so a file used as hands in one pose and as a shadow in another is checked in
     * both modes.
     */
    private void verifyImages() throws IOException {
        Set<String> done = new HashSet<>();
        for (JSONObject pose : poses.values()) for (String key : new String[]{"hands","shadow","shadow_soft"}) {
            String path = pose.optString(key); boolean shadow = !key.equals("hands");
            if (path.isEmpty() || !done.add(shadow+":"+path)) continue;
            // Interruption is checked between images so a cancelled install stops early.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            HandsPackage.verifyImage(zip,member(path.substring(prefix.length())),false,shadow);
        }
    }

    static HandsFigure read(File file,String id,String version) throws Exception {
        // The limit is 512 MiB (536870912 bytes) and is checked before the zip is opened.
        HandsPackage.require(file.isFile() && file.length() <= 512L*1024L*1024L,"размер выпуска фигуры");
        ZipFile zip = new ZipFile(file);
        // If the constructor fails, the zip is closed here, because no HandsFigure exists to own
        // it.
        try { return new HandsFigure(zip,id,version); }
        catch (Exception e) { zip.close(); throw e; }
    }

    static JSONObject read(ZipFile zip,String path) throws Exception {
        ZipEntry entry = HandsPackage.safePath(path) ? zip.getEntry(path) : null;
        HandsPackage.require(entry != null && !entry.isDirectory(),"файл "+path);
        try (InputStream in = zip.getInputStream(entry)) { return json(in); }
    }

    private static JSONObject json(InputStream input) throws Exception {
        // Passes 1 MiB (1048576) as the size argument when reading a manifest or credits file.
        return new JSONObject(new String(HandsStore.read(input,1024*1024),StandardCharsets.UTF_8));
    }

    /**
     * Looks up an installed or installable release without an extra folder; returns null when none
     * is found.
     */
    static File available(Context context,String figureId,String figureVersion) throws Exception {
        return available(context,figureId,figureVersion,null);
    }

    /** Looks in app storage, bundled assets, the given folder and then USB storage. */
    private static File available(Context context,String id,String version,File source) throws Exception {
        // An installed copy in files/hands-figures wins. Every other source is copied in through
        // save, so the returned file lies in app storage.
        String file = name(id,version); File local = new File(context.getFilesDir(),"hands-figures/"+file);
        if (local.isFile()) return local;
        try (InputStream asset = assetStream(context,file)) {
            if (asset != null) return save(context,id,version,asset,-1L);
        }
        // The given folder is searched first, and the USB roots only if it found nothing.
        File found = source == null ? null : inFolder(source,id,file);
        File shelf = MediaShelf.usb(context);
        if (found == null && shelf != null) {
            File theatre = StorageTargets.child(shelf,"theatre");
            File packs = StorageTargets.child(theatre,"releases");
            // USB roots are tried in this order: the shelf itself, hands, theatre/hands, then
            // theatre/releases/hands.
            for (File root : new File[]{shelf,StorageTargets.child(shelf,"hands"),StorageTargets.child(theatre,"hands"),StorageTargets.child(packs,"hands")}) {
                found = inFolder(root,id,file); if (found != null) break;
            }
        }
        if (found == null) return null;
        long length = found.length();
        // A zero length is passed as -1, so save skips its length check.
        try (InputStream input = StorageTargets.input(found)) { return save(context,id,version,input,length > 0 ? length : -1L); }
    }

    private static InputStream assetStream(Context context,String file) throws IOException {
        try { return context.getAssets().open("hands/figures/"+file); }
        catch (FileNotFoundException missing) { return null; }
    }

    /**
     * Looks for the exact file name in folder, in folder/figures, and in folder/figures/<id>, in
     * that order.
     */
    private static File inFolder(File folder,String id,String file) {
        File figures = StorageTargets.child(folder,"figures");
        for (File root : new File[]{folder,figures,StorageTargets.child(figures,id)}) {
            File exact = StorageTargets.child(root,file); if (exact.isFile()) return exact;
        }
        return null;
    }

    /** Makes every figure of the bank available locally, downloading missing ones when allowed. */
    static void obtain(Context context,JSONArray bank,File shelf,boolean allowNetwork,HandsStore.Progress progress) throws Exception {
        // An empty bank needs nothing.
        List<JSONObject> figures = HandsPackage.objects(bank); if (figures.isEmpty()) return;
        List<JSONObject> missing = new ArrayList<>(); Set<String> ids = new HashSet<>();
        progress.update("Подготовка фигур",0,figures.size());
        int done = 0;
        for (JSONObject item : figures) {
            String id = HandsPackage.id(item,"figure_id"), version = HandsPackage.version(item,"version");
            // A repeated figure_id in the bank is refused.
            HandsPackage.require(ids.add(id),"bank.figure_id");
            // Progress counts figures that are already available. Without network access, the
            // first missing figure ends the call with its IOException.
            if (available(context,id,version,shelf) != null) progress.update("Подготовка фигур",++done,figures.size());
            else if (allowNetwork) missing.add(item);
            else throw missing(item);
        }
        if (missing.isEmpty()) return;
        HttpURLConnection index = TheatreLibrary.connection(INDEX); JSONObject catalog;
        try {
            // A failed catalog request is reported as the first missing figure.
            if (index.getResponseCode() != 200) throw missing(missing.get(0));
            try (InputStream input = index.getInputStream()) {
                catalog = new JSONObject(new String(HandsStore.read(input,HandsStore.INDEX_BYTES),StandardCharsets.UTF_8));
            }
        } finally { index.disconnect(); }
        HandsPackage.require("teny-hands-bank-1".equals(catalog.optString("schema")),"каталог фигур");
        List<JSONObject> entries = HandsPackage.objects(catalog.getJSONArray("items"));
        for (JSONObject item : missing) {
            String id = item.getString("figure_id"), version = item.getString("version");
            JSONObject entry = null;
            // Uses the first catalog item with the same id and version.
            for (JSONObject found : entries) if (id.equals(found.optString("id")) && version.equals(found.optString("version"))) { entry = found; break; }
            if (entry == null) throw missing(item);
            // size_bytes must lie between 1 and 512 MiB; save later compares the download with it.
            long size = HandsPackage.number(entry,"size_bytes",1L,512L*1024L*1024L);
            String relative = HandsPackage.string(entry,"package_url");
            String expected = "/theatre/hands/bank/packs/"+name(id,version);
            // package_url must equal the expected path exactly; anything else is treated as
            // missing.
            if (!relative.equals(expected)) throw missing(item);
            // The host is fixed in code, and only the checked path comes from the catalog.
            HttpURLConnection download = TheatreLibrary.connection("https://figures.example"+relative);
            try {
                if (download.getResponseCode() != 200) throw missing(item);
                try (InputStream input = download.getInputStream()) { save(context,id,version,input,size); }
            } finally { download.disconnect(); }
            progress.update("Подготовка фигур",++done,figures.size());
        }
    }

    /**
     * Builds the exception without throwing it; callers throw it.
     */
    static IOException missing(JSONObject item) {
        return new IOException("Нужна фигура "+item.optString("figure_id")+" "+item.optString("version")+".");
    }

    private static File save(Context context,String id,String version,InputStream input,long expected) throws Exception {
        File directory = new File(context.getFilesDir(),"hands-figures"); Files.createDirectories(directory.toPath());
        // The temp file is created in the target directory, so the later rename stays inside one
        // folder.
        File pending = File.createTempFile("figure-",".pending",directory);
        try {
            // The progress callback only checks for interruption, which lets a long copy be
            // cancelled.
            HandsStore.splice(input,pending,expected,(path,done,total) -> {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            });
            // expected is -1 when the length is unknown, and then the size is not checked.
            if (expected >= 0 && pending.length() != expected) throw new IOException("Фигура скачана не полностью.");
            // Opens the pending file as a release of the requested id and version and checks its
            // images before it is renamed.
            try (HandsFigure figure = read(pending,id,version)) {
                figure.verifyImages();
                File target = new File(directory,name(figure.id,figure.version));
                // Locking on the class keeps two saves of the same figure from both renaming. If
                // the target already exists, that file is returned and the pending copy is
                // deleted.
                synchronized (HandsFigure.class) {
                    if (!target.exists() && !pending.renameTo(target)) throw new IOException("Не удалось сохранить фигуру.");
                }
                return target;
            }
        } finally { pending.delete(); }
    }

    /**
     * For example, "fox" and "2" give "fox-2.teny-figure".
     */
    private static String name(String id, String version) { return id+"-"+version+EXTENSION; }
    @Override public void close() throws IOException { zip.close(); }
}
