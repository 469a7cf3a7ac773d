/*
 * Translates UI text that arrives as built-in Russian or English source strings. Exact source text
 * is mapped back to its key, and formatted output is matched against regexes built from positional
 * format templates, then reformatted with the resolved language's template. A Snapshot holds these
 * indexes plus a 256-entry result cache; it is keyed by the uiLanguage preference and the default
 * locale and rebuilt after invalidate(). Plural, array and dictionary lookups read the same
 * snapshot.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.icu.text.PluralRules;
import android.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiTexts {
	private static final class Form {
		/**
		 * positions and types are parallel lists, one entry per placeholder in template order, and
		 * capture group n belongs to entry n − 1.
		 */
		Pattern pattern;
		List<Integer> positions = new ArrayList<>();
		List<String> types = new ArrayList<>();
		String key;
	}

	private static final class Snapshot {
		String selection;
		JSONObject values;
		Map<String, String> exact = new HashMap<>();
		List<Form> forms = new ArrayList<>();
		// Access-ordered LRU cache of translated texts
		Map<String, String> memo = new LinkedHashMap<String, String>(256, .75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
				return size() > 256;
			}
		};
	}

	/**
	 * Matches only positional %N$s and %N$d or a literal %%; any other format spec stays literal
	 * template text.
	 */
	private static final Pattern TOKEN = Pattern.compile("%([1-9][0-9]*)\\$([sd])|%%");
	private static Snapshot cached;
	/**
	 * Incremented on every rebuild and reported by dictionary() so callers can tell the strings
	 * changed.
	 */
	private static long revision;

	static synchronized void invalidate() {
		cached = null;
	}

	private static synchronized Snapshot snapshot(Context context) throws Exception {
		String selection = context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
				.getString("uiLanguage", "system") + "/" + Locale.getDefault().toLanguageTag();
		// The cached snapshot is reused while both the language preference and the system locale
		// are unchanged.
		if (cached != null && cached.selection.equals(selection)) return cached;
		var current = new Snapshot();
		current.selection = selection;
		current.values = UiLanguages.resolved(context);
		// "en" is indexed after "ru", so source text identical in both maps to the English key;
		// forms from both are kept, Russian first, and the first match wins.
		for (var identifier : new String[] { "ru", "en" }) {
			var values = UiLanguages.builtin(context, identifier).getJSONObject("strings");
			for (Iterator<String> iterator = values.keys(); iterator.hasNext(); ) {
				String key = iterator.next();
				String source = values.getString(key);
				current.exact.put(source, key);
				// Build a regex that matches formatted output of this template
				Matcher matcher = TOKEN.matcher(source);
				var form = new Form();
				form.key = key;
				// For example, "Найдено %1$d" becomes (?s)^\QНайдено \E(-?[0-9]+)$, so "Найдено 3"
				// captures 3.
				StringBuilder expression = new StringBuilder("(?s)^");
				int end = 0;
				while (matcher.find()) {
					expression.append(Pattern.quote(source.substring(end, matcher.start())));
					if (matcher.group(1) == null) expression.append("%");
					else {
						form.positions.add(Integer.parseInt(matcher.group(1)));
						form.types.add(matcher.group(2));
						// %d captures an optional minus and digits. %s is lazy, so the following
						// literal text bounds it, and stays on one line, so multi-line text falls
						// back to its lines.
						expression.append(matcher.group(2).equals("d")
								? "(-?[0-9]+)" : "([^\\n]*?)");
					}
					end = matcher.end();
				}
				// Templates without positional placeholders get no form and are reachable only
				// through exact.
				if (!form.positions.isEmpty()) {
					expression.append(Pattern.quote(source.substring(end)))
							.append('$');
					form.pattern = Pattern.compile(expression.toString());
					current.forms.add(form);
				}
			}
		}
		cached = current;
		revision++;
		return current;
	}

	static String text(Context context, String text) {
		if (text == null) return "";
		try {
			var current = snapshot(context);
			synchronized (current) {
				// The memo is access-ordered, so get() also marks the entry as recently used.
				if (current.memo.containsKey(text)) return current.memo.get(text);
				String key = current.exact.get(text), result = text;
				var values = current.values.getJSONObject("strings");
				// A known source string becomes its translation, or stays as it is when the target
				// language lacks the key.
				if (key != null) result = values.optString(key, text);
				else for (var form : current.forms) {
					var matcher = form.pattern.matcher(text);
					if (!matcher.matches()) continue;
					// The array is sized to the highest position, so positions [2, 1] give two
					// slots, and any skipped position stays null.
					var arguments = new Object[Collections.max(form.positions)];
					boolean conflict = false;
					for (int index = 0; index < form.positions.size(); index++) {
						int position = form.positions.get(index) - 1;
						Object value = form.types.get(index).equals("d")
								? Long.parseLong(matcher.group(index + 1)) : matcher.group(index + 1);
						// A repeated position must capture the same value each time
						if (arguments[position] != null && !arguments[position].equals(value)) {
							conflict = true;
							break;
						}
						arguments[position] = value;
					}
					if (!conflict) {
						// A format failure keeps the untranslated text, yet the loop still stops
						// at this first form that matched without conflict.
						try {
							result = String.format(
									Locale.forLanguageTag(current.values
											.getString("language")),
									values.optString(form.key, text), arguments);
						} catch (IllegalFormatException ignored) {}
						break;
					}
				}
				// Untranslated multi-line text is retried line by line; the recursive call takes
				// the same snapshot monitor again, which Java allows.
				if (result.equals(text) && text.contains("\n")) {
					var parts = text.split("\n", -1);
					for (int index = 0; index < parts.length; index++)
						parts[index] = text(context, parts[index]);
					result = String.join("\n", parts);
				}
				current.memo.put(text, result);
				return result;
			}
		} catch (Exception ignored) {
			// Any failure returns the input unchanged and leaves it out of the memo.
			return text;
		}
	}

	static String language(Context context) {
		try {
			return snapshot(context).values.getString("language");
		} catch (Exception ignored) {
			return UiLanguages.selected(context);
		}
	}

	static JSONObject dictionary(Context context) throws Exception {
		// Returns a copy, so the caller's added keys never reach the cached values, and adds the
		// revision and the English source strings.
		return new JSONObject(snapshot(context).values.toString()).put("revision", revision)
				.put("source_en_strings",
						UiLanguages.builtin(context, "en").getJSONObject("strings"));
	}

	static String plural(Context context, String key, int quantity, Object... arguments) {
		try {
			var values = snapshot(context).values;
			// ICU plural rules for the resolved language pick the category; a category the forms
			// lack falls back to "other".
			String category = PluralRules.forLocale(ULocale.forLanguageTag(
					values.getString("language"))).select(quantity);
			var forms = values.getJSONObject("plurals").getJSONObject(key);
			String template = forms.optString(category, forms.getString("other"));
			JSONArray literals = values.optJSONArray("literal");
			// A key listed under "literal" returns its template without formatting.
			for (int index = 0; literals != null && index < literals.length(); ++index)
				if (key.equals(literals.optString(index))) return template;
			return String.format(Locale.forLanguageTag(values.getString("language")),
					template, arguments);
		} catch (Exception ignored) {
			// When the lookup fails, only the bare number is shown.
			return Integer.toString(quantity);
		}
	}

	static String[] array(Context context, String key) {
		try {
			var values = snapshot(context).values.getJSONObject("arrays").getJSONArray(key);
			var result = new String[values.length()];
			for (int i = 0; i < result.length; i++) result[i] = values.getString(i);
			return result;
		} catch (Exception ignored) {
			return new String[0];
		}
	}
}
