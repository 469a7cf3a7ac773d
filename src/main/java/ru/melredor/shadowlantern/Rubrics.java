/*
 * Maps between rubric ids, Russian display names and keyword stems for a fixed set of content
 * categories, and builds search filters from them. NAMES, IDS and WORDS are parallel arrays
 * sharing one index, where index 0 means all rubrics. Index extends the fixed list with rubrics
 * from JSON responses that belong to a given section, keeping insertion order so positions line up
 * with the displayed names.
 */
package ru.melredor.shadowlantern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Rubrics {
  /**
   * Entries here must line up one-to-one with IDS and WORDS.
   */
  static final String[] NAMES = {
      "Все рубрики", "Сказки", "Рассказы и повести", "Стихи и басни", "Природа и животные", "История",
      "Культура и искусство", "Учебные и познавательные", "Зима и праздники", "Литература", "Для взрослых"};
  static final String[] IDS = {"", "fairy-tales", "prose", "poetry", "nature", "history", "arts", "learning", "winter",
      "literature", "adults"};
  /**
   * Lowercase stems are matched as substrings. Literature reuses stems from tales, prose and
   * poetry, so one text can match several rubrics.
   */
  private static final String[][] WORDS = {
      {}, {"сказ", "волшеб"}, {"рассказ", "повест", "проза"}, {"стих", "басн", "поэз"},
      {"природ", "животн", "биолог", "зоолог", "растен", "ботан"}, {"истор", "войн", "древн", "революц"},
      {"культур", "искусств", "кино", "театр", "музык", "художник", "живопис", "скульптур"},
      {"учеб", "образоват", "познавател", "мастера", "наук", "физик", "хими", "математ", "географ", "техник", "астроном"},
      {"зим", "праздник", "новогод", "рождеств"}, {"литератур", "писател", "сказ", "рассказ", "повест", "стих", "басн", "поэз"},
      {"для взрослых"}};

  static final class Index {
    private final LinkedHashMap<String, String> labels = new LinkedHashMap<>();

    /**
     * Null responses and items without non-empty id and Russian title are skipped, as are items
     * whose sections array lacks the given section. A repeated id keeps its first position but
     * takes the newest label.
     */
    Index(String section, JSONObject... responses) {
      labels.put("", NAMES[0]);
      for (int i = 1; i < IDS.length; i++) labels.put(IDS[i], NAMES[i]);
      for (JSONObject response : responses) {
        JSONArray items = response == null ? null : response.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject item = items.optJSONObject(i);
          if (item == null) continue;
          JSONArray sections = item.optJSONArray("sections");
          boolean listed = false;
          for (int j = 0; sections != null && j < sections.length(); j++) if (section.equals(sections.optString(j))) listed = true;
          JSONObject titles = item.optJSONObject("titles");
          String id = item.optString("id"), label = titles == null ? "" : titles.optString("ru");
          if (listed && !id.isEmpty() && !label.isEmpty()) labels.put(id, label);
        }
      }
    }

    /**
     * The order is the built-in rubrics first, then new ids in the order they were first seen.
     */
    List<String> names() { return new ArrayList<>(labels.values()); }

    /** Maps legacy adult slugs to "adults" and rubric labels to their ids; unknown values pass through. */
    String id(String idOrName) {
      if (idOrName.equals("for-adults") || idOrName.equals("dlya-vzroslyh")) return "adults";
      if (labels.containsKey(idOrName)) return idOrName;
      for (var e : labels.entrySet()) if (e.getValue().equals(idOrName)) return e.getKey();
      return idOrName;
    }

    /**
     * Unknown input is returned unchanged.
     */
    String label(String idOrName) {
      String id = id(idOrName);
      return labels.getOrDefault(id, idOrName);
    }

    /**
     * Returns -1 for an unknown rubric and 0 for the all-rubrics entry.
     */
    int index(String sectionRubric) {
      return new ArrayList<>(labels.keySet()).indexOf(id(sectionRubric));
    }

    String name(String sectionRubric) {
      // Both the unknown case (-1) and the all case (0) give the all-rubrics name.
      return index(sectionRubric) > 0 ? label(sectionRubric) : NAMES[0];
    }
  }

  /**
   * With no responses, only the built-in rubrics are present, so the section argument has no
   * effect.
   */
  static Index defaults() { return new Index("film"); }

  /**
   * Because index returns 0 for unknown labels too, the NAMES[0] check tells the two apart.
   * "Сказки" gives "fairy-tales", while an unlisted label comes back unchanged.
   */
  static String id(String label) {
    int i = index(label);
    return i > 0 || label.equals(NAMES[0]) ? IDS[i] : label;
  }

  static String label(String id) {
    for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
    return id;
  }

  static int index(String label) {
    for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(label)) return i;
    return 0;
  }

  /**
   * An unknown id falls through to index 0, giving the all-rubrics name.
   */
  static String name(String id) { return NAMES[index(label(id))]; }

  static boolean matches(String rubric, String text) {
    int index = index(rubric);
    if (index == 0) return true;
    // Lowercasing with the Russian locale and folding ё into е lets stems match either spelling.
    String lower = text.toLowerCase(new Locale("ru")).replace('ё', 'е');
    for (String word : WORDS[index]) if (lower.contains(word)) return true;
    return false;
  }

  static String query(String rubric) {
    int index = index(rubric);
    if (index == 0) return "";
    StringBuilder builder = new StringBuilder("rubrica:(");
    for (String word : WORDS[index]) {
      // "rubrica:(" is 9 characters long, so OR goes between words only. For example, poetry
      // yields rubrica:(стих* OR басн* OR поэз*).
      if (builder.length() > 9) builder.append(" OR ");
      builder.append(word).append('*');
    }
    return builder.append(')').toString();
  }
}
