package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

/**
	Library section selection stored in preferences: the section key plus the
	kids and with-sound flags.
 */
final class LibrarySections {
	static final String KEY = "librarySection";

	static boolean destination (String section) {
		return section.equals ("all_works")
			|| section.equals ("kids")
			|| section.equals ("topics")
			|| section.equals ("with_sound");
	}

	/**
	 * Precedence: with-sound applies only to film and beats kids, kids beats a stored "topics",
	 * and any other stored value reads as "all_works".
	 */
	static String current (SharedPreferences preferences, String category) {
		if (category.equals ("film") && preferences.getBoolean ("filmWithSound", false))
			return "with_sound";
		if (CatalogPreferences.kids (preferences)) return "kids";
		if (preferences.getString (KEY, "all_works").equals ("topics")) return "topics";
		return "all_works";
	}

/**
	Apply one section at a time. The boolean keys are kept in step with the
	section key.
 */
	static void select (SharedPreferences preferences, String category, String section) {
		// Unknown sections throw, and "with_sound" is accepted only for film.
		if (!destination (section) || section.equals ("with_sound") && !category.equals ("film")) throw new IllegalArgumentException (section);
		SharedPreferences.Editor editor = preferences.edit ()
			.putString (KEY, section)
			.putBoolean ("filmKids", section.equals ("kids"));
		// filmWithSound is written only for film, so selecting for another category leaves it as
		// it was; filmKids is written for every category.
		if (category.equals ("film"))
			editor.putBoolean ("filmWithSound", section.equals ("with_sound"));
		editor.apply ();
	}

	static String label (String section) {
		if (section.equals ("kids")) return "Детские";
		if (section.equals ("topics")) return "Рубрики";
		if (section.equals ("with_sound")) return "Со звуком";
		return "Все";
	}

	private LibrarySections () {}
}
