/*
 * Maps voice origins to string ids and to display labels, and keeps the user's narration filter as
 * a string set in SharedPreferences under FILTER. IDS fixes the order in which labels are joined.
 * The empty id stands for any narration: choose treats it as "clear the filter", while other ids
 * are toggled.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class NarrationTypes {
    static final String FILTER = "filmVoiceTypes";
    static final String ARCHIVE = "archive";
    static final String MACHINE = "machine";
    static final String RECORDING = "recording";
    static final String AUTHOR = "author";
    static final String REVIEWED = "reviewed";
    static final String[] IDS = {"", ARCHIVE, AUTHOR, REVIEWED, MACHINE, RECORDING};

    static String id(VoiceOrigin origin) {
        // Any origin other than AUTHOR, REVIEWED or MACHINE maps to RECORDING; ARCHIVE is never
        // produced here.
        return origin == VoiceOrigin.AUTHOR ? AUTHOR : origin == VoiceOrigin.REVIEWED ? REVIEWED
                : origin == VoiceOrigin.MACHINE ? MACHINE : RECORDING;
    }

    static String label(String narration) {
        switch (narration) {
            case ARCHIVE: return "Оригинал";
            case AUTHOR: return VoiceOrigin.AUTHOR.label;
            case REVIEWED: return VoiceOrigin.REVIEWED.label;
            case MACHINE: return VoiceOrigin.MACHINE.label;
            case RECORDING: return VoiceOrigin.UNSPECIFIED.label;
            // The empty id and any unknown id get the "any narration" label.
            default: return "Любая озвучка";
        }
    }

    static String labels(Collection<String> narrations) {
        List<String> names = new ArrayList<>();
        // Order follows IDS rather than the collection, and unknown ids are ignored; e.g.
        // {machine, author} gives the author label, then the machine label, joined by " · ", and
        // an empty collection gives "".
        for (String id : IDS) if (!id.isEmpty() && narrations.contains(id)) names.add(label(id));
        return String.join(" · ", names);
    }

    static String labels(Context context, Collection<String> narrations) {
        List<String> names = new ArrayList<>();
        for (String id : IDS) if (!id.isEmpty() && narrations.contains(id)) {
            // Same as labels above, but each label is passed through UiTexts.text for the given
            // context.
            names.add(UiTexts.text(context, label(id)));
        }
        return String.join(" · ", names);
    }

    static Set<String> selected(SharedPreferences preferences) {
        // Copies into a mutable set, because a set returned by getStringSet must not be modified
        // in place.
        return new LinkedHashSet<>(preferences.getStringSet(FILTER, Collections.emptySet()));
    }

    static void choose(SharedPreferences preferences, String narration) {
        Set<String> selected = selected(preferences);
        // The empty id clears the filter; any other id is removed if present and added otherwise,
        // and filmWithSound is set to true in the same edit.
        if (narration.isEmpty()) selected.clear();
        else if (!selected.remove(narration)) selected.add(narration);
        preferences.edit().putStringSet(FILTER, selected)
                .putBoolean("filmWithSound", true).apply();
    }

    private NarrationTypes() {}
}
