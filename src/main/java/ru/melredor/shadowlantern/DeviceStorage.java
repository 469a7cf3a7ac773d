/*
 * Lists the storage volumes the app can offer, each with a label, a root directory and the app's
 * own external files directory on it, if any. Mounted and read-only volumes come from
 * StorageManager. Any app directory whose volume was not listed is then added with a root derived
 * from its path. Entries are keyed by root path to avoid duplicates, and the primary volume sorts
 * last.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

final class DeviceStorage {
    static final class Volume {
        /**
         * own may be null when no app-owned directory was matched to the volume.
         */
        final String label; final File root, own;
        Volume(String label, File root, File own) { this.label = label; this.root = root; this.own = own; }
    }

    static List<Volume> volumes(Context context) {
        var volumes = new LinkedHashMap<String, Volume>();
        var own = context.getExternalFilesDirs(null);
        var manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            if (!"mounted".equals(volume.getState()) && !"mounted_ro".equals(volume.getState())) continue;
            // Before API 30 the volume has no directory accessor, so the root is derived from the
            // app's own directory path below.
            File root = Build.VERSION.SDK_INT >= 30 ? volume.getDirectory() : null;
            File mine = null;
            for (var directory : own)
                if (directory != null && volume.equals(manager.getStorageVolume(directory))) {
                    mine = directory;
                    if (root == null) {
                        var path = directory.getPath();
                        int marker = path.indexOf("/Android/data/");
                        // Takes the path before /Android/data/; for example,
                        // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0.
                        if (marker > 0) root = new File(path.substring(0, marker));
                    }
                    break;
                }
            // A volume whose root cannot be found is skipped here and may still be added by the
            // second loop.
            if (root != null) volumes.put(root.getPath(), new Volume(
                volume.isPrimary() ? "Память устройства" : volume.getDescription(context),
                root, mine));
        }
        // Adds app-owned locations whose volume was not listed above.
        for (var directory : own) {
            if (directory == null) continue;
            var path = directory.getPath();
            int marker = path.indexOf("/Android/data/");
            if (marker <= 0) continue;
            var root = new File(path.substring(0, marker));
            if (!volumes.containsKey(root.getPath()))
                volumes.put(root.getPath(), new Volume(root.getName(), root, directory));
        }
        var result = new ArrayList<>(volumes.values());
        // Booleans sort false before true, so the device-memory label goes last. The sort is
        // stable, so other volumes keep their discovery order.
        result.sort(Comparator.comparing(volume -> volume.label.equals("Память устройства")));
        return result;
    }

    static boolean readable(File location) {
        // A directory whose listing returns null, for example for lack of permission, counts as
        // unreadable.
        return location.isDirectory() && location.listFiles() != null;
    }

    /**
     * Compares canonical paths, so symlinks and .. segments resolve first. The separator suffix
     * keeps /a/bc from counting as inside /a/b, and any IOException yields false.
     */
    static boolean within(File child, File parent) {
        try {
            return child.getCanonicalFile().equals(parent.getCanonicalFile())
                || child.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator);
        } catch (IOException error) { return false; }
    }
}
