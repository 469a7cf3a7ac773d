/*
 * Reads one scene's layout and timeline from the package JSON, validates them, and answers
 * position and pose queries during playback. The constructor reads the scene size, clip and nodes,
 * then walks the episodes in order. It checks that they step through the path's scenes without
 * gaps, sums each episode's start offset, and fills its initial state and tracks through populate.
 * Poses are loaded once per figure and pose id into a map shared by all episodes. After
 * construction, index and belongsTo find episodes by id, and Episode.sample interpolates a node at
 * a time inside its episode.
 */
package ru.melredor.shadowlantern;

import static ru.melredor.shadowlantern.HandsPackage.id;
import static ru.melredor.shadowlantern.HandsPackage.number;
import static ru.melredor.shadowlantern.HandsPackage.objects;
import static ru.melredor.shadowlantern.HandsPackage.require;
import static ru.melredor.shadowlantern.HandsPackage.string;

import android.graphics.RectF;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Проверенное устройство сцены: таймлайн, фигуры и форма теней. */
final class HandsTimeline {

  final int width;
  final int height;
  final RectF clip;
  /**
   * Indexed by node position, parallel to nodeIds and bounds; several nodes may share a figure id,
   * while node ids must be unique.
   */
  final String[] figureIds;
  final String[] nodeIds;
  final RectF[] bounds;
  final Episode[] episodes;
  /**
   * Sum of all episode durations in milliseconds.
   */
  final long duration;
  final boolean handsView;

  /**
   * Maps an episode id to its position in episodes, in timeline order.
   */
  private final LinkedHashMap<String, Integer> index = new LinkedHashMap<>();

  HandsTimeline(HandsPackage manifest, JSONArray pathScenes, JSONObject entry, boolean handsView) throws Exception {
    this.handsView = handsView;
    var scene = manifest.document(entry, "scene");
    var timeline = manifest.document(entry, "timeline");
    width = (int) number(scene, "width", 1, Integer.MAX_VALUE);
    height = (int) number(scene, "height", 1, Integer.MAX_VALUE);
    clip = rectangle(scene.getJSONArray("clip"));
    // The clip must lie wholly inside the 0..width by 0..height scene rectangle.
    require(new RectF(0, 0, width, height).contains(clip), "scene.clip");
    // Scene-level lighting, inherited by episodes that don't set their own.
    var lighting = lighting(scene, "");

    var nodes = objects(scene.getJSONArray("nodes"));
    require(!nodes.isEmpty(), "scene.nodes");
    bounds = new RectF[nodes.size()];
    var nodeTitles = new HashSet<String>();
    figureIds = new String[nodes.size()];
    nodeIds = new String[nodes.size()];
    for (int n = 0; n < nodes.size(); n++) {
      var node = nodes.get(n);
      nodeIds[n] = id(node, "id");
      require(nodeTitles.add(nodeIds[n]), "scene.nodes.id");
      figureIds[n] = id(node, "figure_id");
      bounds[n] = rectangle(node.getJSONArray("bounds"));
    }
    require("linear-affine".equals(timeline.optString("interpolation")), "timeline.interpolation");

    var episodeDocuments = objects(timeline.getJSONArray("episodes"));
    require(!episodeDocuments.isEmpty(), "timeline.episodes");
    long total = 0;
    // Position in pathScenes of the previous episode's scene, or -1 before the first episode.
    int cursor = -1;
    // Shared by every episode, so each figure/pose pair is loaded and checked once and then reused
    // as the same Shape object.
    var poses = new HashMap<String, Shape>();
    episodes = new Episode[episodeDocuments.size()];
    for (int e = 0; e < episodeDocuments.size(); e++) {
      var item = episodeDocuments.get(e);
      var sceneId = id(item, "scene_id");
      int scenePosition = manifest.index(pathScenes, sceneId);
      // The first clause compares with the old cursor, and ++cursor raises it by one before the
      // second clause. So an episode either stays on the previous episode's scene or moves to the
      // next one. With scenes 0, 1, 2, episodes on 0, 0, 1, 2 pass; episodes on 0, 2 fail because
      // 2 is above 0 + 1. The first episode must be on scene 0.
      require(scenePosition >= 0 && scenePosition >= cursor && scenePosition <= ++cursor,
          "episodes.scene_id");
      var id = id(item, "id");
      require(index.put(id, e) == null, "episodes.id");
      // The upper bound Long.MAX_VALUE - total keeps the running total from overflowing when this
      // duration is added.
      long episodeDuration = number(item, "duration_ms", 1, Long.MAX_VALUE - total);
      // Every key time in this episode's tracks must be at or below action.
      long action = number(item, "action_ms", 1, episodeDuration);
      // Without its own title, the episode takes the title of its scene in pathScenes.
      var episodeTitle = item.optString("title",
          pathScenes.getJSONObject(scenePosition).getString("title"));
      // total still holds the sum of the earlier durations here, so it becomes this episode's
      // start offset.
      var episode = new Episode(id, sceneId, episodeTitle,
          lighting(item, lighting), episodeDuration, action, total, nodes.size());
      populate(manifest, poses, figureIds, episode, item);
      episodes[e] = episode;
      // Durations 3000 and 5000 give offsets 0 and 3000 and a total duration of 8000.
      total += episodeDuration;
      cursor = scenePosition;
    }
    // The last episode must be on the last scene, so together with the one-step rule every scene
    // has at least one episode, in path order.
    require(cursor == pathScenes.length() - 1, "действия для каждой сцены");
    duration = total;
  }

  /**
   * Returns -1 for an unknown episode id.
   */
  int index(String id) {
    return index.getOrDefault(id, -1);
  }

  /** Эпизод с этим id относится к указанной сцене. */
  boolean belongsTo(String timeline, String scene) {
    // The timeline argument is an episode id.
    int position = index(timeline);
    return position >= 0 && episodes[position].scene.equals(scene);
  }

  /**
   * Fills one episode's per-node arrays: the initial vector and pose for every node, then optional
   * motion and pose tracks, each track checked against those initial values.
   */
  private void populate(HandsPackage manifest, Map<String, Shape> poses,
      String[] figures, Episode episode, JSONObject item) throws Exception {
    var initial = item.getJSONArray("initial");
    var initialPoses = item.getJSONArray("initial_poses");
    // One initial vector and one initial pose id for each node, in node order.
    require(initial.length() == figures.length && initialPoses.length() == figures.length,
        "initial / initial_poses");
    for (int n = 0; n < figures.length; n++) {
      episode.initial[n] = vector(initial.getJSONArray(n), 0);
      episode.shapes[n] = pose(manifest, poses, initialPoses.getString(n), figures[n]);
    }
    for (var track : objects(item.getJSONArray("tracks"))) {
      int node = (int) number(track, "node", 0, figures.length - 1);
      var keys = track.getJSONArray("keys");
      // A node may have at most one motion track, and the track needs at least one key.
      require(episode.motion[node] == null && keys.length() > 0, "tracks");
      var motion = new Motion(keys.length());
      for (int k = 0; k < keys.length(); k++) {
        var key = keys.getJSONArray(k);
        // Each key is [at_ms, eight coordinates], so the vector is read from position 1.
        motion.times[k] = time(key, k, motion.times, episode.action);
        motion.values[k] = vector(key, 1);
      }
      // The first key must equal the initial vector exactly, so sampling at time 0 gives the same
      // placement as a node with no track.
      require(Arrays.equals(episode.initial[node], motion.values[0]),
          "tracks.keys · начальное положение");
      episode.motion[node] = motion;
    }
    for (var track : objects(manifest.array(item, "pose_tracks"))) {
      int node = (int) number(track, "node", 0, figures.length - 1);
      var keys = track.getJSONArray("keys");
      require(episode.poses[node] == null && keys.length() > 0, "pose_tracks");
      var poseKeys = new Poses(keys.length());
      for (int k = 0; k < keys.length(); k++) {
        var key = keys.getJSONArray(k);
        // Pose keys are exactly [at_ms, pose id].
        require(key.length() == 2, "pose_tracks.keys");
        poseKeys.times[k] = time(key, k, poseKeys.times, episode.action);
        poseKeys.values[k] = pose(manifest, poses, key.getString(1), figures[node]);
      }
      // Identity comparison works because pose returns the cached Shape, so the same figure and
      // pose id always yield the same object.
      require(episode.shapes[node] == poseKeys.values[0], "pose_tracks.keys · начальная поза");
      episode.poses[node] = poseKeys;
    }
  }

  private Shape pose(HandsPackage manifest, Map<String, Shape> poses, String id, String figure)
      throws Exception {
    // The figure is part of the cache key because pose ids are looked up per figure.
    var key = figure + "/" + id;
    var pose = poses.get(key);
    if (pose == null) {
      var source = manifest.pose(figure, id);
      require(source != null, "pose_id " + id);
      manifest.path(source, "shadow", true, ".png");
      manifest.path(source, "shadow_soft", false, ".png");
      // The hands image path is only requested when handsView is set.
      if (handsView) {
        manifest.path(source, "hands", true, ".png", ".jpg", ".jpeg");
      }
      pose = new Shape(source);
      poses.put(key, pose);
    }
    // Also runs on a cache hit; the pose's own figure_id must match the node's figure.
    require(pose.figure.equals(figure), "pose_id · исходная фигура " + id);
    return pose;
  }

  /** Индекс последней ключевой точки, не позже текущего времени. */
  private static int previous(long[] times, long at) {
    // binarySearch returns -(insertion point) - 1 when there is no match, so -index - 2 is the
    // slot before the insertion point. For times [0, 400, 1000] and at 700, the result is -3,
    // giving 1; at 1000, it gives 2.
    int index = Arrays.binarySearch(times, at);
    return index >= 0 ? index : -index - 2;
  }

  private static long time(JSONArray key, int position, long[] previous, long action)
      throws Exception {
    Object raw = key.get(0);
    // Only integral JSON numbers are accepted; a fractional time is rejected.
    require(raw instanceof Long || raw instanceof Integer, "keys.at_ms");
    long at = ((Number) raw).longValue();
    // The first key must be at 0 and later keys strictly increase. The sorted, duplicate-free
    // times that previous searches depend on come from this check.
    require(at <= action && (position == 0 ? at == 0 : at > previous[position - 1]), "keys.at_ms");
    return at;
  }

  private static float[] vector(JSONArray key, int start) throws Exception {
    // Exactly eight numbers must follow the start position.
    require(key.length() == start + 8, "аффинные координаты");
    var value = new float[8];
    for (int i = 0; i < value.length; i++) {
      value[i] = finite(key.get(i + start));
      // The last two components must lie in [0, 1].
      if (i >= 6) {
        require(value[i] >= 0 && value[i] <= 1, "opacity / softness");
      }
    }
    return value;
  }

  private static RectF rectangle(JSONArray values) throws Exception {
    require(values.length() == 4, "bounds");
    float x = finite(values.get(0));
    float y = finite(values.get(1));
    float w = finite(values.get(2));
    float h = finite(values.get(3));
    // The array is x, y, width, height with positive size; right and bottom must stay finite after
    // adding.
    require(w > 0 && h > 0 && Float.isFinite(x + w) && Float.isFinite(y + h), "bounds");
    return new RectF(x, y, x + w, y + h);
  }

  private static float finite(Object raw) throws IOException {
    require(raw instanceof Number, "числовое значение");
    // A double too large for float turns into infinity here and is then rejected.
    float value = ((Number) raw).floatValue();
    require(Float.isFinite(value), "числовое значение");
    return value;
  }

  private static String lighting(JSONObject object, String inherited) throws Exception {
    var value = object.has("lighting") ? string(object, "lighting") : inherited;
    // Any value outside these four is rejected, including an inherited one.
    require(Arrays.asList("white", "warm", "theatrical", "inverse").contains(value), "lighting");
    return value;
  }

  private static final class Motion {
    /**
     * Parallel arrays: times[k] is when the node reaches values[k].
     */
    final long[] times;
    final float[][] values;

    Motion(int count) {
      times = new long[count];
      values = new float[count][];
    }
  }

  private static final class Poses {
    final long[] times;
    final Shape[] values;

    Poses(int count) {
      times = new long[count];
      values = new Shape[count];
    }
  }

  /**
   * A pose as read from the manifest; shadow_soft and hands become empty strings when absent.
   */
  final static class Shape {
    final String id;
    final String figure;
    final String label;
    final String shadow;
    final String soft;
    final String hands;

    Shape(JSONObject pose) throws Exception {
      id = id(pose, "id");
      figure = id(pose, "figure_id");
      label = string(pose, "figure_title");
      shadow = string(pose, "shadow");
      soft = pose.optString("shadow_soft");
      hands = pose.optString("hands");
    }
  }

  /** Эпизод таймлайна: начальное состояние узлов и их ключевые точки. */
  final static class Episode {
    final String id;
    final String scene;
    final String title;
    final String lighting;
    final long duration;
    final long action;
    /**
     * Start of this episode on the whole timeline, in milliseconds.
     */
    final long offset;
    final float[][] initial;
    final Shape[] shapes;
    final Motion[] motion;
    final Poses[] poses;

    Episode(String id, String scene, String title, String lighting, long duration, long action,
        long offset, int nodes) {
      this.id = id;
      this.scene = scene;
      this.title = title;
      this.lighting = lighting;
      this.duration = duration;
      this.action = action;
      this.offset = offset;
      initial = new float[nodes][];
      shapes = new Shape[nodes];
      motion = new Motion[nodes];
      poses = new Poses[nodes];
    }

    /** Записывает положение узла в output и возвращает его форму в момент at. */
    Shape sample(int node, long at, float[] output) {
      // Without a motion track the node holds its initial vector. Otherwise the value is linear
      // between the surrounding keys: with keys at 0 and 1000 moving a component from 0 to 100, at
      // 250 gives transition 0.25 and value 25. output.length sets how many components are written
      // and must not exceed eight.
      var motion = this.motion[node];
      if (motion == null) {
        System.arraycopy(initial[node], 0, output, 0, output.length);
      } else {
        int from = previous(motion.times, at);
        // At or after the last key, from and to coincide, so the last value is held.
        int to = Math.min(from + 1, motion.times.length - 1);
        float transition = from == to ? 0
            : (float) ((at - motion.times[from]) / (double) (motion.times[to] - motion.times[from]));
        for (int i = 0; i < output.length; i++) {
          output[i] = motion.values[from][i]
              + (motion.values[to][i] - motion.values[from][i]) * transition;
        }
      }
      var track = poses[node];
      // Poses do not blend; the last pose key at or before at applies.
      return track == null ? shapes[node] : track.values[previous(track.times, at)];
    }
  }
}
