/*
 * Keeps a playback history in the "lantern" preferences and turns it back into resume offers. Each
 * remember call stamps a JSON row with the next value of a shared counter and stores it both under
 * its own id key and as the single last row. resumeFilm, resumeTheatre and resumeHands check one
 * stored row against the item about to be played. read scans every row, newest first, and keeps at
 * most one offer per kind, resolving each against local files, installed packages or the online
 * catalog. Hands shows also fall back to per-package state kept in the "hands-playback"
 * preferences.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecentPlayback {
 static final String ASK_ON_REOPEN = "askOnReopen";
 static final String EXTRA_RESUME = "resumePlayback";
 /**
  * History rows live under HISTORY plus the row id. LAST holds a copy of the most recently
  * remembered row, and ORDER holds the counter used to rank rows.
  */
 private static final String HISTORY = "shell:history:", LAST = "shell:resume", ORDER = "shell:historyOrder";
 /**
  * read collects only rows of these four kinds, and it stops once it has one offer for each kind.
  */
 private static final Set<String> KINDS = new HashSet<>(Arrays.asList("film", "slides", "theatre", "hands"));

 static void rememberHands(Context context, HandsPackage.Entry entry, String collection,
   int position, int total, long elapsedMs, long videoMs, boolean finished) {
  // Only show entries are recorded, and an unfinished one only once either clock is above zero.
  // Because && binds tighter than ||, a finished show row is always kept.
  if (!"show".equals(entry.kind) || !finished && elapsedMs <= 0 && videoMs <= 0) return;
  // A JSON error is swallowed before anything is written, so a failed call leaves the stored
  // history unchanged.
  try { remember(context, handsRow(entry, collection, position, total, videoMs, finished)
    .put("elapsed_ms", elapsedMs)); } catch (JSONException ignored) {}
 }

 private static JSONObject handsRow(HandsPackage.Entry entry, String collection, int position,
   int total, long videoMs, boolean finished) throws JSONException {
  // The id gets a "hands:" prefix to match the key resumeHands looks up. The version is stored so
  // that progress from another package version is not resumed.
  return new JSONObject().put("kind", "hands").put("id", "hands:" + entry.id)
    .put("package_id", entry.id).put("title", entry.title).put("version", entry.version)
    .put("collection_id", collection).put("position", position).put("total", total)
    .put("video_ms", videoMs).put("finished", finished);
 }

 static void remember(Context context, String kind, String title, String key, String id,
   String copyKey, String savedPath, int index, int total, long videoMs,
   boolean finished) {
  // index is zero-based and is stored one-based, so index 0 becomes position 1, which resumeFilm
  // treats as no progress unless video_ms is positive. A null or empty id falls back to key.
  try { remember(context, new JSONObject()
    .put("kind", kind).put("title", title).put("key", key)
    .put("id", id == null || id.isEmpty() ? key : id).put("copy_key", copyKey)
    .put("saved_path", savedPath).put("position", index + 1).put("total", total)
    .put("video_ms", videoMs).put("finished", finished)); } catch (JSONException ignored) {}
 }

 /**
  * Synchronized so two callers never take the same counter value. The counter, the last row and
  * the per-id row go into one edit. A later row with the same id replaces the earlier one.
  */
 static synchronized void remember(Context context, JSONObject row) throws JSONException {
  SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
  long order = preferences.getLong(ORDER, 0) + 1;
  String value = row.put("history_order", order).toString();
  preferences.edit().putLong(ORDER, order)
    .putString(LAST, value).putString(HISTORY + row.getString("id"), value).apply();
 }

 static Resume resumeFilm(Context context, CatalogStore.Item copy, FilmLibrary.Film local) {
  return resumeFilm(context, copy.key, copy.playbackKey(), copy.title, copy, local);
 }

 static Resume resumeFilm(Context context, FilmLibrary.Film local, String copyKey) {
  return resumeFilm(context, local.edition, copyKey, local.title, null, local);
 }

 private static Resume resumeFilm(Context context, String identity, String requested,
   String title, CatalogStore.Item copy, FilmLibrary.Film local) {
  SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
  // The row is looked up by edition identity, or by the requested copy key when the identity is
  // empty. A missing row reads as an empty object, and the checks below then return null.
  JSONObject row = history(preferences, identity.isEmpty() ? requested : identity);
  // A row saved for another copy, or one played to the end, gives no offer.
  if (!requested.equals(row.optString("key")) || row.optBoolean("finished")) return null;
  // Being on the first frame with no video time leaves nothing to resume; for example, position 1
  // with video_ms 0 returns null.
  if (row.optInt("position") <= 1 && row.optLong("video_ms") <= 0) return null;
  return new Resume(title, row, null, copy, local);
 }

 static Resume resumeTheatre(Context context, TheatreLibrary.Entry requested,
   JSONObject fallbackProduction) {
  SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
  JSONObject row = history(preferences, requested.id);
  // A theatre row must match the production version, and its progress is measured by elapsed_ms
  // rather than video_ms.
  if (!requested.version.equals(row.optString("version")) || row.optBoolean("finished")) return null;
  if (row.optInt("position") <= 1 && row.optLong("elapsed_ms") <= 0) return null;
  return new Resume(requested.title, row, fallbackProduction, null, null);
 }

 static Resume resumeHands(Context context, HandsPackage.Entry requested) {
  SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
  JSONObject row = history(preferences, "hands:" + requested.id);
  // A history row counts when its version matches, it is unfinished, and position, elapsed or
  // video time shows progress. Otherwise the per-package saved state is tried, and any error there
  // means no offer.
  if (requested.version.equals(row.optString("version")) && !row.optBoolean("finished")
    && (row.optInt("position") > 1 || row.optLong("elapsed_ms") > 0
      || row.optLong("video_ms") > 0))
   return new Resume(requested.title(UiTexts.language(context)), row, null, null, null,
     requested);
  try { return savedHands(context, requested); } catch (Exception ignored) { return null; }
 }

 private static JSONObject history(SharedPreferences preferences, String id) {
  // A missing key reads as "{}" and a corrupt value becomes an empty object, so callers get opt*
  // defaults instead of an exception.
  try { return new JSONObject(preferences.getString(HISTORY + id, "{}")); }
  catch (JSONException ignored) { return new JSONObject(); }
 }

 static void chooseStart(Activity activity, Resume resume,
   Consumer<Boolean> onStart, Runnable onForget) {
  // The dialog appears only when there is something to resume and askOnReopen is on, which is the
  // default. Otherwise playback starts from the beginning through onStart(false).
  if (resume != null && activity.getSharedPreferences("lantern", 0)
    .getBoolean(ASK_ON_REOPEN, true)) ResumeDialog.show(activity, resume, onStart, onForget);
  else onStart.accept(false);
 }

 /**
  * Joins the history counter with the catalog stamps, the adult-theatre flag, online state,
  * network scope and USB media settings. Any remember call or change to these settings therefore
  * yields a different string to compare against.
  */
 static String stamp(Context context) {
  SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
  return preferences.getLong(ORDER, 0) + "|"
    + CatalogPreferences.stamp(CatalogScope.forKind(context, "film"))
    + "|" + CatalogPreferences.stamp(CatalogScope.forKind(context, "slides"))
    + CatalogPreferences.stamp(CatalogScope.forKind(context, "theatre"))
    + "|" + preferences.getBoolean("theatreAdultsEnabled", false)
    + "|" + MediaNavigation.online(context) + "|" + NetworkAccess.scope()
    + "|" + preferences.getString("mediaUsbPath", "")
    + "|" + preferences.getString("mediaUsbTree", "");
 }

 static Map<String, Resume> read(Context context) {
  SharedPreferences preferences = context.getSharedPreferences("lantern", 0);
  // Rows are keyed by kind:id, so a later row for the same key replaces an earlier one.
  Map<String, JSONObject> records = new TreeMap<>();
  for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
   if (entry.getKey().startsWith(HISTORY) && entry.getValue() instanceof String) try {
    collect(records, new JSONObject((String) entry.getValue()));
   } catch (JSONException ignored) {}
  JSONObject fallback = new JSONObject();
  try {
   // The last row is collected after the per-id rows, so it replaces its own entry with this exact
   // object. The identity test in the sort relies on that.
   fallback = new JSONObject(preferences.getString(LAST, "{}"));
   collect(records, fallback);
  } catch (JSONException ignored) {}
  List<JSONObject> rows = new ArrayList<>(records.values());
  JSONObject latest = fallback;
  // reversed applies to the whole comparator. Rows run from the highest history_order down, and
  // among equal orders the last row (true) comes before the others.
  rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("history_order"))
    .thenComparing(r -> r == latest).reversed());
  Map<String, Resume> resumes = new HashMap<>();
  for (JSONObject row : rows) {
   String kind = row.optString("kind");
   // The first unfinished, resolvable row of each kind wins. If a row fails to resolve, an older
   // row of the same kind can still be tried.
   if (resumes.containsKey(kind) || row.optBoolean("finished")) continue;
   try { Resume resume = resolve(context, row);
    if (resume != null) resumes.put(kind, resume); }
   catch (Exception ignored) {}
   if (resumes.size() == KINDS.size()) break;
  }
  // The hands-playback state is scanned only when no history row at all has kind hands.
  if (rows.stream().noneMatch(row -> "hands".equals(row.optString("kind"))))
   try { Resume resume = savedHands(context);
    if (resume != null) resumes.put("hands", resume); } catch (Exception ignored) {}
  return resumes;
 }

 private static Resume savedHands(Context context) throws Exception {
  SharedPreferences playback = context.getSharedPreferences("hands-playback", 0);
  // A cheap check of the preference keys avoids opening every installed package when no show has
  // saved a view.
  if (playback.getAll().keySet().stream().noneMatch(key -> key.startsWith("view:show:")))
   return null;
  Resume latest = null;
  long latestTime = 0;
  for (HandsPackage.Entry entry : new HandsStore(context).installed()) {
   try {
    Resume resume = savedHands(context, entry);
    if (resume == null) continue;
    // Among several shows, the one with the largest saved time wins. A resume with both times at
    // zero is never chosen, because the comparison against 0 is strict.
    long instant = Math.max(resume.videoMs, resume.elapsedMs);
    if (instant > latestTime) { latest = resume; latestTime = instant; }
   } catch (Exception ignored) {}
  }
  return latest;
 }

 private static Resume savedHands(Context context, HandsPackage.Entry entry) throws Exception {
  if (!"show".equals(entry.kind)) return null;
  SharedPreferences playback = context.getSharedPreferences("hands-playback", 0);
  // The state key combines the package key and version, so progress saved for another version is
  // not read.
  String stateKey = entry.key() + ":" + entry.version;
  String perspective = playback.getString("view:" + stateKey, "");
  // The saved view must be one of the entry's modes.
  if (!entry.modes.contains(perspective)) return null;
  long video = playback.getLong("recording:" + stateKey, 0);
  long elapsed = playback.getLong("time:" + stateKey, 0);
  int savedAction = playback.getInt("action:" + stateKey, 0);
  if (video <= 0 && elapsed <= 0 && savedAction <= 0) return null;
  try (HandsPackage hands = HandsPackage.open(entry.file, context)) {
   long resumeElapsed = elapsed;
   int position = 1, total = 1;
   if (hands.performance != null) {
    HandsTimeline.Episode[] actions = hands.performance.episodes;
    // An out-of-range action index gives no offer. So does the last action once its elapsed time
    // reaches its duration, because the show was watched through.
    if (savedAction < 0 || savedAction >= actions.length
      || savedAction == actions.length - 1 && elapsed >= actions[savedAction].duration)
     return null;
    // elapsed is relative to the saved action, so the action's offset is added; for example,
    // offset 30000 with elapsed 5000 resumes at 35000 ms.
    resumeElapsed += actions[savedAction].offset;
    // Position is the one-based index of the action's scene among the package scenes.
    position = 1 + HandsPackage.index(hands.scenes, actions[savedAction].scene);
    total = hands.scenes.length();
   } else {
    // A recording at or past a known duration counts as finished; a duration of 0 skips that
    // check.
    if (video <= 0 || entry.duration > 0 && video >= entry.duration) return null;
    // Without a performance timeline the recording position is the elapsed time
    resumeElapsed = video;
   }
   // The row is built like a remembered one with an empty collection, so Resume reads the same
   // fields from it.
   return new Resume(entry.title(UiTexts.language(context)),
     handsRow(entry, "", position, total, video, false)
       .put("elapsed_ms", resumeElapsed), null, null, null, entry);
  }
 }

 private static void collect(Map<String, JSONObject> records, JSONObject row) {
  String kind = row.optString("kind"), id = row.optString("id");
  // Rows of an unknown kind or with no id are dropped.
  if (KINDS.contains(kind) && !id.isEmpty()) records.put(kind + ":" + id, row);
 }

 private static Resume resolve(Context context, JSONObject row) throws Exception {
  String title = row.optString("title");
  String kind = row.optString("kind");
  // Rows without a title are skipped.
  if (title.isEmpty()) return null;
  if (kind.equals("hands")) {
   // A hands row resolves only while a show package with the same id and version is installed.
   HandsPackage.Entry entry = new HandsStore(context).find("show",
     row.getString("package_id"), row.getString("version"));
   if (entry == null) return null;
   return new Resume(entry.title, row, null, null, null, entry);
  }
  if (kind.equals("theatre")) {
   // A theatre row needs a compatible copy of the stored version. The saved collection_id is
   // copied onto that copy so the resume reopens the same collection.
   JSONObject production = new TheatreShelf(context).select(row.optString("id"), "all");
   if (production == null) return null;
   JSONArray copies = production.getJSONArray("copy_options");
   for (int i = 0; i < copies.length(); ++i) {
    JSONObject copy = copies.getJSONObject(i);
    if (!copy.optBoolean("compatible")
      || !row.optString("version").equals(copy.optString("version"))) continue;
    if (!row.optString("collection_id").isEmpty())
     copy.put("collection_id", row.getString("collection_id"));
    return new Resume(copy.optString("title", title), row, copy, null, null);
   }
   return null;
  }
  try (CatalogStore catalog = new CatalogStore(context, kind.equals("slides"))) {
   // A row may hold playback_key instead of key.
   String key = row.optString("key", row.optString("playback_key"));
   String savedPath = row.optString("saved_path");
   // A saved local copy is tried first: a file is read as a package and a directory as saved
   // frames. It is used only if its kind matches and the catalog still shows it.
   if (!savedPath.isEmpty()) {
    File saved = MediaShelf.resolve(context, savedPath);
    FilmLibrary.Film local = saved.isFile() ? FilmPackages.read(saved)
      : FilmLibrary.readSaved(saved);
    if (local != null && kind.equals(local.kind) && catalog.visible(local))
     return new Resume(title, row, null, null, local);
   }
   // The next candidate is a film in the app's own library with the same key.
   FilmLibrary.Film film = FilmLibrary.open(context.getFilesDir()).find(key);
   if (film != null && kind.equals(film.kind) && catalog.visible(film))
    return new Resume(title, row, null, null, film);
   // Catalog copies need the network and a visible key. The stored copy key is preferred, falling
   // back to EditionState.legacy(key), then to any copy of the same id with matching kind and
   // playback key.
   if (!MediaNavigation.online(context) || !catalog.visible(key)) return null;
   CatalogStore.Item copy = catalog.copy(row.optString("copy_key", EditionState.legacy(key)));
   if (copy != null && copy.kind.equals(kind)) return new Resume(title, row, null, copy, null);
   for (CatalogStore.Item candidate : catalog.copies(row.optString("id")))
    if (candidate.kind.equals(kind) && key.equals(candidate.playbackKey()))
     return new Resume(title, row, null, candidate, null);
   return null;
  }
 }

 /**
  * Holds the title and progress of one offer, plus whichever source it was resolved to: a theatre
  * production, a catalog copy, a local film or a hands package.
  */
 static final class Resume {
  final String title, progress;
  final JSONObject production;
  final CatalogStore.Item archive;
  final FilmLibrary.Film local;
  final HandsPackage.Entry hands;
  final String collection;
  private final int position, total;
  private final long videoMs, elapsedMs;

  Resume(String title, JSONObject row, JSONObject production,
    CatalogStore.Item archive, FilmLibrary.Film local) {
   this(title, row, production, archive, local, null);
  }

  private Resume(String title, JSONObject row, JSONObject production,
    CatalogStore.Item archive, FilmLibrary.Film local, HandsPackage.Entry hands) {
   this.title = title;
   this.production = production;
   this.archive = archive;
   this.local = local;
   this.hands = hands;
   this.collection = row.optString("collection_id");
   // total falls back to a count field when the row has no total.
   this.total = row.optInt("total", row.optInt("count"));
   this.position = row.optInt("position");
   this.videoMs = row.optLong("video_ms");
   this.elapsedMs = row.optLong("elapsed_ms");
   // progress shows position / total when there is more than one item, else video time as m:ss.
   // For example, video_ms 125000 becomes 125 s and "2:05".
   long elapsed = videoMs / 1000;
   this.progress = total > 1 && position > 0 ? position + " / " + total
     : elapsed > 0 ? String.format(Locale.ROOT, "%d:%02d", elapsed / 60L, elapsed % 60L)
       : "";
  }

  String positionLabel(Context context) {
   // Here video time takes precedence over the item position, unlike progress.
   if (videoMs > 0) {
    long elapsed = videoMs / 1000;
    return String.format(Locale.ROOT, "%d:%02d", elapsed / 60L, elapsed % 60L);
   }
   // Films and slides get a frame label, while theatre and hands get a scene label, passed through
   // UiTexts.text. A position beyond total falls back to progress.
   if (position > 0 && total >= position) {
    String format = production == null && hands == null
      ? "Кадр %1$d из %2$d" : "Сцена %1$d из %2$d";
    return UiTexts.text(context, String.format(
      Locale.ROOT, format, position, total));
   }
   return progress;
  }

  Bitmap preview(Context context, FrameCache thumbnails) throws Exception {
   if (hands != null) return new HandsStore(context).cover(hands);
   if (local != null) return local.packaged ? FilmPackages.cover(local)
     : local.frames.length == 0 ? null : FilmLibrary.decode(local.frames[0], 400);
   if (production != null) {
    TheatreLibrary.Entry entry = TheatreLibrary.selected(context, production);
    // A theatre production with no local file uses only the cached cover while offline.
    boolean offline = entry.file == null && !MediaNavigation.online(context);
    return offline ? TheatreLibrary.cachedCover(context, entry)
      : TheatreLibrary.fetchCover(context, entry);
   }
   Bitmap cached = thumbnails.thumbnail(archive.thumbnailKey());
   // Archive covers come from the thumbnail cache. On a miss they load only when online, and the
   // load stops if the thread is interrupted or the network goes away.
   if (cached != null || !MediaNavigation.online(context)) return cached;
   try (CatalogStore catalog = new CatalogStore(context, archive.kind.equals("slides")))
    { return CoverImages.load(archive, catalog.copies(archive.key), thumbnails,
      CatalogActivity::read,
      () -> Thread.currentThread().isInterrupted() || !MediaNavigation.online(context)); }
  }
 }

 private RecentPlayback() {}
}
