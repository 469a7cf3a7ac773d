/*
 * Stores catalog filter settings in SharedPreferences and reads them back: a rubric mode that
 * either keeps only listed rubrics or hides listed ones, a starting entry, and a kids filter with
 * per-key overrides. Rubric values are compared by the id from CatalogScope.rubrics(preferences),
 * so different spellings of the same rubric match. The same state drives in-memory checks such as
 * allowed, visible and kidsVisible, and also SQL fragments that append and appendKids add to a
 * WHERE clause together with their bound arguments. The stamp methods join the settings into
 * strings, sorting each set so the set's iteration order cannot change the result.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class CatalogPreferences {
    /**
     * Integer mode: 1 means only rubrics in SHOWN pass, and any other value means rubrics in
     * HIDDEN are excluded.
     */
    static final String MODE = "rubricMode";
    static final String HIDDEN = "hiddenRubrics";
    static final String SHOWN = "shownRubrics";
    static final String DEFAULT = "defaultRubric";
    static final String ENTRY = "catalogEntry";
    static final String KIDS = "filmKids";
    static final String KIDS_DEFAULT = "filmKidsDefault";
    static final String KIDS_TOPICS = "filmKidsTopics";
    /**
     * Per-key overrides for kids mode. kidsInclude keeps a key in at most one of the two sets.
     */
    private static final String KIDS_ADDED = "filmKidsAdded";
    private static final String KIDS_REMOVED = "filmKidsRemoved";
    static final String THEATRE_DEFAULT = "theatre.defaultRubric";
    /**
     * Used only as the fallback when KIDS_TOPICS is not stored, and kidsTopics still filters these
     * labels through the rubric table.
     */
    private static final Set<String> FIRST_KIDS_TOPICS = new LinkedHashSet<>(Arrays.asList(
            "Сказки",
            "Стихи и басни"));
    private static final List<String> FIRST_KIDS_SLIDES = Arrays.asList(
            "edition-011154", "edition-011155", "edition-010930", "edition-011157",
            "edition-011398", "edition-011206", "edition-011207", "edition-011145",
            "edition-011031", "edition-011602", "edition-010859", "edition-010987",
            "edition-010988", "edition-010931", "edition-011160");

    static boolean onlySelected(SharedPreferences preferences) {
        return preferences.getInt(MODE, 0) == 1;
    }

    /**
     * Reads SHOWN or HIDDEN depending on the mode, so switching modes brings up the other stored
     * set without erasing either one. Values whose id is empty are dropped, and insertion order is
     * kept.
     */
    static Set<String> selectionIds(SharedPreferences preferences) {
        Set<String> ids = new LinkedHashSet<>();
        Set<String> values = preferences.getStringSet(onlySelected(preferences) ? SHOWN : HIDDEN, Collections.emptySet());
        for (String value : values) {
            String id = CatalogScope.rubrics(preferences).id(value);
            if (!id.isEmpty())
                ids.add(id);
        }
        return ids;
    }

    /**
     * Maps the ids back to labels, so two stored spellings with the same id collapse into one
     * label.
     */
    static Set<String> selection(SharedPreferences preferences) {
        Set<String> labels = new LinkedHashSet<>();
        for (String id : selectionIds(preferences))
            labels.add(CatalogScope.rubrics(preferences).label(id));
        return labels;
    }

    /**
     * A rubric with an empty id always passes. For example, in mode 1 with SHOWN = {X}, only X
     * passes, while in mode 0 with HIDDEN = {X}, everything except X passes.
     */
    static boolean allowed(SharedPreferences preferences, String rubric) {
        String id = CatalogScope.rubrics(preferences).id(rubric);
        if (id.isEmpty())
            return true;
        boolean listed = selectionIds(preferences).contains(id);
        return onlySelected(preferences) ? listed : !listed;
    }

    /**
     * Kids mode skips the rubric selection entirely. In only-selected mode one selected rubric is
     * enough to show the item, and in hide mode one hidden rubric hides it. An empty collection is
     * visible in hide mode and hidden in only-selected mode.
     */
    static boolean visible(SharedPreferences preferences, Collection<String> rubrics) {
        if (kids(preferences))
            return true;
        Set<String> selected = selectionIds(preferences);
        boolean listed = false;
        for (String rubric : rubrics) {
            if (selected.contains(CatalogScope.rubrics(preferences).id(rubric))) {
                listed = true;
                break;
            }
        }
        return onlySelected(preferences) ? listed : !listed;
    }

    /**
     * A rubric with an empty id counts as matching any topic list. Otherwise it matches by id, not
     * by raw text.
     */
    static boolean inTopic(SharedPreferences preferences, String rubric, Collection<String> rubrics) {
        String id = CatalogScope.rubrics(preferences).id(rubric);
        if (id.isEmpty())
            return true;
        for (String topic : rubrics) {
            if (id.equals(CatalogScope.rubrics(preferences).id(topic)))
                return true;
        }
        return false;
    }

    /**
     * Returns the rubric unchanged in kids mode or when the selection allows it, and "" otherwise.
     */
    static String topic(SharedPreferences preferences, String rubric) {
        return kids(preferences) || allowed(preferences, rubric) ? rubric : "";
    }

    static String defaultTopic(SharedPreferences preferences) {
        return startingTopic(preferences, "");
    }

    // The starting topic is always taken from the stored catalog entry; the second argument is not used.
    static String startingTopic(SharedPreferences preferences, String rubric) {
        // For example, "topic:X" gives X, which is then checked by topic(), while "kids-topic:Y"
        // gives Y with no selection check. An empty entry falls back to DEFAULT, and "kids" ends
        // as "".
        String entry = preferences.getString(ENTRY, "");
        String topic = "";
        if (entry.startsWith("topic:")) {
            topic = entry.substring("topic:".length());
        } else if (entry.startsWith("kids-topic:")) {
            topic = entry.substring("kids-topic:".length());
        } else if (entry.isEmpty()) {
            topic = preferences.getString(DEFAULT, "");
        }
        // Kids entries skip the selection check, so a kids topic survives even when its rubric is
        // hidden.
        if (!entry.equals("kids") && !entry.startsWith("kids-topic:"))
            topic = topic(preferences, topic);
        // A non-empty topic is returned as its label from the rubric table.
        return topic.isEmpty() ? "" : CatalogScope.rubrics(preferences).label(topic);
    }

    /**
     * Either key being present counts, even if its stored value is an empty string.
     */
    static boolean hasEntry(SharedPreferences preferences) {
        return preferences.contains(ENTRY) || preferences.contains(DEFAULT);
    }

    /**
     * KIDS_DEFAULT decides only when no entry is stored. After that, the entry's form alone
     * decides.
     */
    static boolean kidsAtStart(SharedPreferences preferences) {
        String entry = preferences.getString(ENTRY, "");
        return entry.isEmpty() ? preferences.getBoolean(KIDS_DEFAULT, false)
                : entry.equals("kids") || entry.startsWith("kids-topic:");
    }

    static void entry(SharedPreferences preferences, String value) {
        preferences.edit().putString(ENTRY, value).apply();
    }

    static String theatreDefaultTopic(SharedPreferences preferences) {
        // The theatre default also passes through topic(), so outside kids mode a hidden rubric
        // gives "".
        return topic(preferences, TheatrePolicy.topicId(preferences.getString(THEATRE_DEFAULT, "")));
    }

    static boolean kids(SharedPreferences preferences) {
        // A stored KIDS value wins. Without it, KIDS_DEFAULT applies, and then false.
        return preferences.getBoolean(KIDS, preferences.getBoolean(KIDS_DEFAULT, false));
    }

    static Set<String> kidsTopics(SharedPreferences preferences) {
        Set<String> topics = new LinkedHashSet<>();
        for (String topic : preferences.getStringSet(KIDS_TOPICS, FIRST_KIDS_TOPICS)) {
            String label = CatalogScope.rubrics(preferences).label(topic);
            // Keeps a label only if its index is above 0 and it is not adult. allowedTopic handles
            // index 0 separately.
            if (CatalogScope.rubrics(preferences).index(label) > 0 && !isAdult(label))
                topics.add(label);
        }
        return topics;
    }

    static String thumbnailSelectionStamp(SharedPreferences preferences) {
        // Each part is a TreeSet's string form, for example "[a, b]:[k1]:[]", so the result does
        // not depend on the stored order.
        return new TreeSet<>(kidsTopics(preferences)) + ":"
                + new TreeSet<>(preferences.getStringSet(KIDS_ADDED, Collections.emptySet())) + ":"
                + new TreeSet<>(preferences.getStringSet(KIDS_REMOVED, Collections.emptySet()));
    }

    static boolean kidsIncludes(SharedPreferences preferences, String key, Collection<String> rubrics) {
        // A removed key always loses. An adult rubric also rejects the key, even one listed in
        // KIDS_ADDED. Otherwise the key passes if any rubric's label is a kids topic or the key
        // was added explicitly.
        if (preferences.getStringSet(KIDS_REMOVED, Collections.emptySet()).contains(key))
            return false;
        boolean included = false;
        for (String rubric : rubrics) {
            String value = rubric.trim();
            if (isAdult(value))
                return false;
            if (kidsTopics(preferences).contains(CatalogScope.rubrics(preferences).label(value)))
                included = true;
        }
        return included || preferences.getStringSet(KIDS_ADDED, Collections.emptySet()).contains(key);
    }

    static void kidsInclude(SharedPreferences preferences, String key, boolean included) {
        // Works on copies, because the sets returned by getStringSet must not be modified. The key
        // is removed from both sets and then added to exactly one.
        Set<String> added = new LinkedHashSet<>(preferences.getStringSet(KIDS_ADDED, Collections.emptySet()));
        Set<String> removed = new LinkedHashSet<>(preferences.getStringSet(KIDS_REMOVED, Collections.emptySet()));
        added.remove(key);
        removed.remove(key);
        if (included)
            added.add(key);
        else
            removed.add(key);
        preferences.edit()
                .putStringSet(KIDS_ADDED, added)
                .putStringSet(KIDS_REMOVED, removed)
                .apply();
    }

    static boolean kidsVisible(SharedPreferences preferences, String key, Collection<String> rubrics) {
        // Outside kids mode every item is visible.
        return !kids(preferences) || kidsIncludes(preferences, key, rubrics);
    }

    static boolean isAdult(String rubric) {
        String value = rubric.trim();
        // Matches on the id of the trimmed value, so either of two ids counts as adult.
        return Rubrics.id(value).equals("adults")
                || Rubrics.id(value).equals("for-adults");
    }

    static boolean allowedTopic(SharedPreferences preferences, String rubric, boolean kidsPolicy) {
        // With the kids policy on, the rubric at index 0 is always allowed alongside the kids
        // topics. Otherwise the normal rubric selection decides.
        if (kidsPolicy && kids(preferences))
            return CatalogScope.rubrics(preferences).index(rubric) == 0 || kidsTopics(preferences).contains(rubric);
        return allowed(preferences, rubric);
    }

    static String stamp(SharedPreferences preferences) {
        return stamp(preferences, true);
    }

    static String stamp(SharedPreferences preferences, boolean includeKids) {
        String value = preferences.getInt(MODE, 0) + ":"
                + new TreeSet<>(selection(preferences)) + ":"
                + preferences.getString(DEFAULT, "") + ":"
                + preferences.getString(ENTRY, "");
        // Passing false leaves out the kids flag and the kids override sets.
        return includeKids ? value + ":" + kids(preferences) + ":" + thumbnailSelectionStamp(preferences) : value;
    }

    static void appendKids(SharedPreferences preferences, StringBuilder where, List<String> args) {
        // Applies the kids filter only when kids mode is currently stored as on.
        appendKids(preferences, where, args, kids(preferences));
    }

    static void appendKids(
            SharedPreferences preferences,
            StringBuilder where,
            List<String> args,
            boolean enabled
    ) {
        // When disabled, neither where nor args is touched.
        if (!enabled) {
            return;
        }
        Set<String> topics = kidsTopics(preferences);
        Set<String> removed = preferences.getStringSet(KIDS_REMOVED, Collections.emptySet());
        // Removed keys are written into the SQL as literals escaped with
        // DatabaseUtils.sqlEscapeString, so they add no entries to args.
        if (!removed.isEmpty()) {
            where.append(" AND key NOT IN (")
                    .append(removed.stream()
                            .map(DatabaseUtils::sqlEscapeString)
                            .collect(java.util.stream.Collectors.joining(",")))
                    .append(')');
        }
        where.append(" AND key NOT IN (SELECT key FROM topics WHERE topic=?)");
        // Binds the topic=? placeholder just appended. It must be added before the topic arguments
        // so that args matches the placeholder order.
        args.add("Для взрослых");
        where.append(" AND (0=1");
        // The group opens with 0=1 so that every alternative can be prefixed with OR. With no
        // topics and no added keys, the group is false and kids mode matches nothing.
        if (!topics.isEmpty()) {
            where.append(" OR key IN (SELECT key FROM topics WHERE topic IN (");
            boolean firstTopic = true;
            for (String topic : topics) {
                if (!firstTopic) where.append(',');
                where.append('?');
                args.add(topic);
                firstTopic = false;
            }
            where.append("))");
        }
        Set<String> added = preferences.getStringSet(KIDS_ADDED, Collections.emptySet());
        // Added keys are OR'd inside the group, so they pass without a kids topic. The removed-key
        // and topic exclusions above are ANDed and still apply to them.
        if (!added.isEmpty()) {
            where.append(" OR key IN (")
                    .append(added.stream()
                            .map(DatabaseUtils::sqlEscapeString)
                            .collect(java.util.stream.Collectors.joining(",")))
                    .append(')');
        }
        where.append(')');
    }

    static void append(SharedPreferences preferences, StringBuilder where, List<String> args) {
        // Kids mode replaces the rubric filter here. appendKids supplies that filter instead.
        if (kids(preferences))
            return;
        Set<String> selected = selection(preferences);
        if (selected.isEmpty()) {
            // An empty selection in only-selected mode matches nothing. In hide mode it adds no
            // condition.
            if (onlySelected(preferences))
                where.append(" AND 0=1");
            return;
        }
        where.append(onlySelected(preferences) ? " AND key IN (" : " AND key NOT IN (");
        where.append("SELECT key FROM topics WHERE topic IN (");
        boolean first = true;
        // Binds labels rather than ids, one placeholder per label, in the same order they are
        // added to args.
        for (String rubric : selected) {
            if (!first)
                where.append(',');
            where.append('?');
            args.add(rubric);
            first = false;
        }
        where.append("))");
    }
}
