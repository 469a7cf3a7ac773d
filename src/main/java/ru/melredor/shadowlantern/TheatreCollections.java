/*
 * Groups JSON package descriptions into collections keyed by collection id and picks the package
 * that should follow a given one. index builds a Group tally from compatible packages and flags
 * disagreements over mode, part count or duplicate part numbers as conflicts. next uses that index
 * for ordered collections and steps to the package whose part number is one higher. Otherwise it
 * follows next_package_id links and refuses a chain that loops. title picks a display name by
 * language.
 */
package ru.melredor.shadowlantern;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TheatreCollections {
  private TheatreCollections() {}

  /**
   * Returns the pack's collections entry whose id matches. An empty id always yields null, so a
   * pack without collection_id is never treated as a member.
   */
  static JSONObject membership(final JSONObject pack, final String collectionId) {
    if (collectionId.isEmpty()) return null;
    final JSONArray collections = pack.optJSONArray("collections");
    for (var i = 0; collections != null && i < collections.length(); ++i) {
      final var collection = collections.optJSONObject(i);
      if (collection != null && collectionId.equals(collection.optString("id"))) return collection;
    }
    return null;
  }

  static Map<String, Group> index(final List<JSONObject> packages) {
    final Map<String, Group> groups = new LinkedHashMap<>();
    for (final var pack : packages) {
      if (!pack.optBoolean("compatible", true)) continue;
      final var collections = pack.optJSONArray("collections");
      final Set<String> localPackages = new HashSet<>();
      for (var i = 0; collections != null && i < collections.length(); ++i) {
        final var collection = collections.optJSONObject(i);
        if (collection == null) continue;
        final var id = collection.optString("id");
        // localPackages stops a package that lists the same collection twice from being counted
        // twice in available or flagged as a duplicate part.
        if (id.isEmpty() || !localPackages.add(id)) continue;
        // The first package seen for an id supplies the Group's reference data. include then runs
        // for that same entry too, so available starts at 1.
        groups.computeIfAbsent(id, id_ -> new Group(collection)).include(collection);
      }
    }
    return groups;
  }

  static JSONObject next(final JSONObject current, final List<JSONObject> packages)
      throws JSONException {
    final var collectionId = current.optString("collection_id");
    final var currentId = current.optString("id");
    final var currentMembership = membership(current, collectionId);
    if (currentMembership != null
        && currentMembership.optString("mode").equals("ordered")) {
      final var currentPart = currentMembership.optInt("part_number");
      final var group = index(packages).get(collectionId);
      // There is no successor when the collection is unknown or inconsistent, the current part is
      // unnumbered, or it is the last declared part, e.g. part 3 with part_count 3. A declared
      // count of 0 never equals a positive part, so the search goes on.
      if (group == null
          || group.conflict
          || currentPart <= 0
          || currentPart == group.declared) return null;
      for (final var candidate : packages) {
        final var membership = membership(candidate, collectionId);
        if (!candidate.optString("id").equals(currentId)
            && candidate.optBoolean("compatible", true)
            && membership != null
            && membership.optInt("part_number") == currentPart + 1)
          return new JSONObject(candidate.toString()).put("collection_id", collectionId);
      }
      return null;
    }
    final Map<String, JSONObject> byId = new HashMap<>();
    for (final var candidate : packages) {
      if (candidate.optBoolean("compatible", true)) byId.put(candidate.optString("id"), candidate);
    }
    var nextId = current.optString("next_package_id");
    final var next = byId.get(nextId);
    if (next == null) return null;
    // Follow the chain of successors and reject it if it loops back.
    final Set<String> seen = new HashSet<>();
    seen.add(currentId);
    // The walk ends when a link is empty or points to an unknown or incompatible package, which
    // turns nextId into "". For example, A→B→A returns null because A is already in seen.
    while (!nextId.isEmpty()) {
      if (!seen.add(nextId)) return null;
      final var successor = byId.get(nextId);
      nextId = successor == null ? "" : successor.optString("next_package_id");
    }
    return next;
  }

  static String title(final JSONObject pack, final String language) {
    final var titles = pack.optJSONObject("titles");
    var title = pack.optString("id");
    if (titles != null) {
      // Tries the full tag, then its bare language, e.g. "pt-BR" then "pt". Failing both, it uses
      // whichever key the iterator yields first, and falls back to the id.
      final var localized =
          titles.optString(
              language, titles.optString(Locale.forLanguageTag(language).getLanguage()));
      if (!localized.isEmpty()) return localized;
      final Iterator<String> keys = titles.keys();
      if (keys.hasNext()) {
        title = titles.optString(keys.next(), title);
      }
    }
    return title;
  }

  static final class Group {
    final JSONObject data;
    final Set<Integer> positions = new HashSet<>();
    int declared;
    int available;
    boolean conflict;

    Group(JSONObject data) {
      this.data = data;
      declared = data.optInt("part_count");
    }

    void include(JSONObject item) {
      available++;
      final var itemDeclared = item.optInt("part_count");
      if (!data.optString("mode").equals(item.optString("mode"))) conflict = true;
      // A zero part_count means undeclared, so only two differing nonzero counts conflict, and max
      // keeps the largest count seen.
      if (declared != 0 && itemDeclared != 0 && itemDeclared != declared) conflict = true;
      declared = Math.max(declared, itemDeclared);
      if (item.optString("mode").equals("ordered")
          && !positions.add(item.optInt("part_number"))) conflict = true;
    }
  }
}
