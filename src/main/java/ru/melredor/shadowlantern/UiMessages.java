/*
 * Maps narration lookup flags to one of four statuses and a Russian user note, and turns
 * exceptions into user text: a Problem passes its own message through, while any other exception
 * logs only its class name and yields the caller's fallback.
 */
package ru.melredor.shadowlantern;

import android.util.Log;

import java.io.IOException;

final class UiMessages {
	enum Narration { AVAILABLE, NONE, UNCHECKED, CHECK_FAILED }
	static Narration narration(boolean found, boolean present, boolean loaded, boolean failed) {
		if (found) return Narration.AVAILABLE;
		// Because && binds tighter than ||, this reads !present || (loaded && !failed); for
		// example present, not loaded and not failed falls through to UNCHECKED.
		if (!present || loaded && !failed) return Narration.NONE;
		return failed ? Narration.CHECK_FAILED : Narration.UNCHECKED;
	}
	static String narrationNote(Narration status) {
		switch (status) {
			case AVAILABLE:
				return "";
			case NONE:
				return "Нет озвучки";
			case UNCHECKED:
				return "Наличие озвучки не проверено";
			case CHECK_FAILED:
				return "Не удалось проверить наличие озвучки";
		}
		return "";
	}
	static final class Problem extends IOException {
		Problem(String message) { super(message); }
	}
	static String failure(Exception exception, String internal) {
		if (exception instanceof Problem) return exception.getMessage();
		Log.w("TenyOperation", exception.getClass().getSimpleName());
		return internal;
	}
	private UiMessages() {}
}
