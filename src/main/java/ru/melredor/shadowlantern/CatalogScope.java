/*
 * Gives each catalog kind its own copy of a fixed set of preference keys inside one shared
 * preference store, while every other key stays common to all kinds. The "film" kind stores those
 * keys bare and any other kind stores them under "kind." plus the key. Reads and editor writes map
 * names through key(), and getAll and change listeners map stored names back. Each scope also
 * carries a function that supplies the rubric index for its kind. The static factories unwrap an
 * existing scope before wrapping, so prefixes never stack.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Kind-scoped view over the shared preference file. */
final class CatalogScope implements SharedPreferences {
    /**
     * Only these names are kind-scoped; key() passes any other name to the source unchanged.
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
        "rubricMode", "hiddenRubrics", "shownRubrics", "defaultRubric",
        "catalogEntry", "filmKids", "filmKidsDefault", "filmKidsTopics",
        "filmKidsAdded", "filmKidsRemoved", "librarySection"));
    private final SharedPreferences source;
    private final String kind, prefix;
    private final Function<String, Rubrics.Index> rubricSource;
    private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners =
        new IdentityHashMap<>();

    private CatalogScope(SharedPreferences source, String kind,
            Function<String, Rubrics.Index> rubricSource) {
        this.source = source;
        this.kind = kind;
        // For example, kind "slides" stores "rubricMode" as "slides.rubricMode", while kind "film"
        // stores it as "rubricMode".
        this.prefix = kind.equals("film") ? "" : kind + ".";
        this.rubricSource = rubricSource;
    }

    static SharedPreferences forKind(Context context, String kind) {
        CatalogResources resources = CatalogResources.get(context);
        return new CatalogScope(
            context.getSharedPreferences("lantern", Context.MODE_PRIVATE),
            kind, resources::rubricIndex);
    }

    /** Returns the rubric index for the scope's kind, or the defaults for plain preferences. */
    static Rubrics.Index rubrics(SharedPreferences preferences) {
        // The scope's own kind is passed to its rubric function, which for forKind(Context, ...)
        // asks CatalogResources for that kind's index.
        return preferences instanceof CatalogScope
            ? ((CatalogScope) preferences).rubricSource.apply(((CatalogScope) preferences).kind)
            : Rubrics.defaults();
    }

    static SharedPreferences withRubrics(SharedPreferences preferences, String kind,
            Rubrics.Index rubrics) {
        // Wrapping the underlying store rather than the scope keeps a single prefix, for example
        // "slides.rubricMode" and never "music.slides.rubricMode".
        SharedPreferences source = preferences instanceof CatalogScope
            ? ((CatalogScope) preferences).source : preferences;
        // The function ignores the kind it is given and always returns the supplied index.
        return new CatalogScope(source, kind, ignored -> rubrics);
    }

    static SharedPreferences forKind(SharedPreferences preferences, String kind) {
        // Plain preferences get the default rubrics, but a scope passed in keeps its rubric
        // function with only the kind changed.
        Function<String, Rubrics.Index> rubricSource = ignored -> Rubrics.defaults();
        if (preferences instanceof CatalogScope) {
            CatalogScope catalog = (CatalogScope) preferences;
            rubricSource = catalog.rubricSource;
            preferences = catalog.source;
        }
        return new CatalogScope(preferences, kind, rubricSource);
    }

    static boolean slides(SharedPreferences preferences) {
        return preferences instanceof CatalogScope && ((CatalogScope) preferences).kind.equals("slides");
    }

    private String key(String key) {
        return KEYS.contains(key) ? prefix + key : key;
    }

    @Override public Map<String, ?> getAll() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            String key = entry.getKey();
            // A non-film scope skips film's bare copies so they cannot clash with its own stripped
            // names. For "slides", stored "slides.rubricMode" is returned as "rubricMode" and bare
            // "rubricMode" is dropped. Keys prefixed for other kinds pass through under their full
            // names.
            if (!prefix.isEmpty() && KEYS.contains(key)) continue;
            // With film's empty prefix, every key starts with the prefix and the substring is the
            // whole key, so the key is unchanged.
            if (key.startsWith(prefix) && KEYS.contains(key.substring(prefix.length())))
                key = key.substring(prefix.length());
            result.put(key, entry.getValue());
        }
        return result;
    }

    @Override public String getString(String key, String defValue) {
        return source.getString(key(key), defValue);
    }

    @Override public Set<String> getStringSet(String key, Set<String> defValues) {
        return source.getStringSet(key(key), defValues);
    }

    @Override public int getInt(String key, int defValue) {
        return source.getInt(key(key), defValue);
    }

    @Override public long getLong(String key, long defValue) {
        return source.getLong(key(key), defValue);
    }

    @Override public float getFloat(String key, float defValue) {
        return source.getFloat(key(key), defValue);
    }

    @Override public boolean getBoolean(String key, boolean defValue) {
        return source.getBoolean(key(key), defValue);
    }

    @Override public boolean contains(String key) {
        return source.contains(key(key));
    }

    @Override public Editor edit() {
        return new Editor() {
            // Every put and remove is staged on this one editor of the source, and nothing is
            // stored until apply or commit.
            private final Editor edit = source.edit();

            @Override public Editor putString(String key, String value) {
                edit.putString(CatalogScope.this.key(key), value);
                return this;
            }

            @Override public Editor putStringSet(String key, Set<String> values) {
                edit.putStringSet(CatalogScope.this.key(key), values);
                return this;
            }

            @Override public Editor putInt(String key, int value) {
                edit.putInt(CatalogScope.this.key(key), value);
                return this;
            }

            @Override public Editor putLong(String key, long value) {
                edit.putLong(CatalogScope.this.key(key), value);
                return this;
            }

            @Override public Editor putFloat(String key, float value) {
                edit.putFloat(CatalogScope.this.key(key), value);
                return this;
            }

            @Override public Editor putBoolean(String key, boolean value) {
                edit.putBoolean(CatalogScope.this.key(key), value);
                return this;
            }

            @Override public Editor remove(String key) {
                edit.remove(CatalogScope.this.key(key));
                return this;
            }

            // Only this kind's scoped keys are removed; shared keys and other kinds' copies stay
            // in the file.
            @Override public Editor clear() {
                for (String key : KEYS)
                    edit.remove(CatalogScope.this.key(key));
                return this;
            }

            @Override public void apply() {
                edit.apply();
            }

            @Override public boolean commit() {
                return edit.commit();
            }
        };
    }

    @Override public synchronized void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        // Listeners are matched by identity, so registering the same listener again adds no second
        // wrapper.
        if (listeners.containsKey(listener)) return;
        // The wrapper filters and renames keys the same way getAll does, and it reports this
        // scope, not the source, as the changed preferences.
        OnSharedPreferenceChangeListener shared = (preferences, key) -> {
            if (!prefix.isEmpty() && KEYS.contains(key)) return;
            listener.onSharedPreferenceChanged(this,
                key.startsWith(prefix) && KEYS.contains(key.substring(prefix.length()))
                    ? key.substring(prefix.length()) : key);
        };
        // Keeping the wrapper lets unregister hand the source the same object, and this map holds
        // it strongly, since Android's SharedPreferences keeps listeners only through weak
        // references.
        listeners.put(listener, shared);
        source.registerOnSharedPreferenceChangeListener(shared);
    }

    @Override public synchronized void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        // Removing a listener that was never registered does nothing.
        OnSharedPreferenceChangeListener shared = listeners.remove(listener);
        if (shared != null) source.unregisterOnSharedPreferenceChangeListener(shared);
    }
}
