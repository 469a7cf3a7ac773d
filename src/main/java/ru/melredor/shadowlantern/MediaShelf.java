/*
 * Finds the removable-media root, lists candidate folders on it, reads saved films from those
 * folders and collapses duplicates. usb picks the root from preferences and StorageTargets in a
 * fixed priority, folders expands it into fixed subfolders, usbFilms reads each folder, physical
 * removes entries that share a directory, and group merges copies of the same work and sorts them
 * by title. resolve turns a stored path string back into a File under a DocumentPath root, and
 * open builds the player Intent for one film.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MediaShelf {
    /**
     * Every Group gets a film as soon as it is created, so film() returns the first copy in input
     * order.
     */
    static final class Group {
        final List<FilmLibrary.Film> copies = new ArrayList<>();
        FilmLibrary.Film film() { return copies.get(0); }
    }

    /**
     * Priority order: cached path, tree URI, StorageTargets.external(), then the theatre path. A
     * cached path that is set but unreadable returns null without trying the later sources.
     */
    static File usb(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
        String cached = preferences.getString("mediaUsbPath", "");
        if (!cached.isEmpty()) {
            File resolved = new File(cached);
            return resolved.isDirectory() && resolved.canRead() ? resolved : null;
        }
        String tree = preferences.getString("mediaUsbTree", "");
        if (!tree.isEmpty()) {
            File resolved = new DocumentPath(Uri.parse(tree));
            return resolved.isDirectory() ? resolved : null;
        }
        File storage = StorageTargets.external();
        if (storage != null) return storage;
        String theatreCache = preferences.getString("theatreUsbPath", "");
        if (!theatreCache.isEmpty()) {
            File theatreStorage = new File(theatreCache);
            if (theatreStorage.isDirectory() && theatreStorage.canRead()) return theatreStorage;
        }
        return null;
    }
    /**
     * Checks only that some source is set, not that it is present, so this can be true while usb
     * returns null.
     */
    static boolean configured(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
        return !preferences.getString("mediaUsbPath", "").isEmpty()
                || !preferences.getString("mediaUsbTree", "").isEmpty()
                || StorageTargets.enabled()
                || !preferences.getString("theatreUsbPath", "").isEmpty();
    }
    /**
     * Keyed by path, which keeps order and drops repeats. The list holds the root, "Teny", then
     * the four named folders under the root and under "Teny": at most 10 entries.
     */
    static List<File> folders(File usb) {
        Map<String, File> result = new LinkedHashMap<>();
        if (usb == null) return new ArrayList<>();
        result.put(usb.getPath(), usb);
        File lantern = StorageTargets.child(usb, "Teny");
        result.put(lantern.getPath(), lantern);
        for (File root : new File[]{usb, lantern}) {
            for (String name : new String[]{"films", "diafilms", "slides", "theatre"}) {
                File folder = StorageTargets.child(root, name);
                result.put(folder.getPath(), folder);
            }
        }
        return new ArrayList<>(result.values());
    }
    static List<FilmLibrary.Film> usbFilms(Context context) {
        List<FilmLibrary.Film> films = new ArrayList<>();
        for (File root : folders(usb(context))) {
            films.addAll(FilmPackages.list(root));
            // Folders that are missing or unreadable make listFiles return null and are skipped.
            // Hidden directories are ignored.
            File[] children = root.listFiles(file -> file.isDirectory()
                    && !file.getName().startsWith("."));
            if (children == null) continue;
            for (File child : children) {
                FilmLibrary.Film film = FilmLibrary.readSaved(child);
                if (film != null) films.add(film);
            }
        }
        return physical(films);
    }
    /**
     * When two films share a directory path, the later film replaces the earlier one but keeps the
     * earlier one's position.
     */
    static List<FilmLibrary.Film> physical(List<FilmLibrary.Film> films) {
        Map<String, FilmLibrary.Film> result = new LinkedHashMap<>();
        for (FilmLibrary.Film film : films) result.put(film.directory.getPath(), film);
        return new ArrayList<>(result.values());
    }

    /**
     * An edition wins. An "archive:" source has its eight-character prefix removed, so
     * "archive:abc" gives kind:edition:abc, the same key as a film whose edition is "abc". Null,
     * package and local sources key by directory, so those copies never merge with each other.
     */
    static String identity(FilmLibrary.Film film) {
        if (!film.edition.isEmpty())
            return film.kind + ":edition:" + film.edition;
        String source = film.sourceKey;
        if (source != null && source.startsWith("archive:"))
            return film.kind + ":edition:" + source.substring(8);
        return source == null || source.startsWith("package:") || source.startsWith("local:")
                ? film.kind + ":path:" + film.directory.getPath()
                : film.kind + ":" + FilmLibrary.favoriteKey(source, film.id);
    }

    static List<Group> group(List<FilmLibrary.Film> films) {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (FilmLibrary.Film film : physical(films))
            groups.computeIfAbsent(identity(film), ignored -> new Group()).copies.add(film);
        List<Group> result = new ArrayList<>(groups.values());
        // List.sort is stable, so titles that compare equal keep the order in which they were
        // first seen.
        result.sort(Comparator.comparing(
                group -> group.film().title, String.CASE_INSENSITIVE_ORDER));
        return result;
    }
    /**
     * Applies only when the path lies under a DocumentPath root; the result is rebuilt segment by
     * segment through StorageTargets.child. Empty, "." and ".." segments are dropped, so
     * "/root/films/../a" becomes child(child(root, "films"), "a"). Other paths become a plain
     * File.
     */
    static File resolve(Context context, String path) {
        File usb = usb(context);
        if (usb instanceof DocumentPath && (path.equals(usb.getPath())
                || path.startsWith(usb.getPath() + "/"))) {
            File result = usb;
            String suffix = path.substring(usb.getPath().length());
            for (String segment : suffix.split("/"))
                if (!segment.isEmpty() && !segment.equals(".") && !segment.equals(".."))
                    result = StorageTargets.child(result, segment);
            return result;
        }
        File storage = StorageTargets.external();
        if (storage instanceof DocumentPath && (path.equals(storage.getPath())
                || path.startsWith(storage.getPath() + "/"))) {
            File result = storage;
            String suffix = path.substring(storage.getPath().length());
            for (String segment : suffix.split("/"))
                if (!segment.isEmpty() && !segment.equals(".") && !segment.equals(".."))
                    result = StorageTargets.child(result, segment);
            return result;
        }
        return new File(path);
    }
    /**
     * The player receives the film id, its directory path and its edition as extras.
     */
    static Intent open(Context context, FilmLibrary.Film film) {
        return new Intent(context, FilmPlayerActivity.class)
                .putExtra("savedFilm", film.id)
                .putExtra("savedFilmPath", film.directory.getPath())
                .putExtra("edition", film.edition);
    }
}
