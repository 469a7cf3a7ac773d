/*
 * Builds a top-level list of four entries from the "lantern" preferences and TheatreUpdates. Three
 * entries redraw the screen as a sub-page of choices, and the fourth opens a separate activity.
 * Each choice writes its setting and then calls show() again, which re-reads every value so the
 * top-level labels reflect the change. The subpage flag is set when a sub-page is drawn and
 * cleared by show(); it decides whether back returns to the top level or leaves.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
	Library settings: the online catalogue, the startup source, the USB
	library page and automatic updates of installed productions.
 */
public final class LibrarySettingsActivity extends ProtectedSettingsActivity {
	private SharedPreferences prefs;
	/**
	 * True while a sub-page is drawn; onBackPressed reads it.
	 */
	private boolean subpage;

	@Override
	public void onCreate (Bundle state) {
		super.onCreate (state);
		prefs = getSharedPreferences ("lantern", MODE_PRIVATE);
		show ();
	}

	private void show () {
		TheatreUpdates updates = TheatreUpdates.get (this);
		// Cleared first, because every return from a sub-page goes through show().
		subpage = false;
		page ("Каталоги и источник при входе",
			"");
		/* When the online catalogue is disabled, a "catalog" startup value is
		   switched to the device source. */
		option ("Онлайн-каталог · " + (MediaNavigation.online (this) ? "Включён" : "Выключен"),
			() -> {
				subpage = true;
				page ("Онлайн-каталог",
					"При отключении остаются сохранённые произведения и флешка.");
				for (boolean on : new boolean[] {true, false})
					selectedOption (on ? "Включён" : "Выключен", MediaNavigation.online (this) == on, () -> {
						SharedPreferences.Editor editor = prefs.edit ().putBoolean (MediaNavigation.catalogueSetting (), on);
						if (!on && "catalog".equals (prefs.getString ("libraryStart", "last")))
							editor.putString ("libraryStart", "device");
						editor.apply ();
						/* Enabling starts an update when automatic updates are on. */
						if (on && updates.enabled ()) updates.start ();
						show ();
					});
			});
		String startup = prefs.getString ("libraryStart", "last");
		option ("При входе · " + ("last".equals (startup) ? "Последний источник" : MediaNavigation.sourceName (startup)),
			() -> {
				subpage = true;
				page ("Источник при входе",
					"Одинаковый выбор для диафильмов, слайдов и театра.");
				// "catalog" is offered only while the online catalogue is on, which matches the
				// switch to "device" made when the catalogue is turned off.
				String[] options = MediaNavigation.online (this)
					? new String[] {"last", "catalog", "device", "usb"}
					: new String[] {"last", "device", "usb"};
				for (String option : options)
					selectedOption ("last".equals (option) ? "Последний источник" : MediaNavigation.sourceName (option), option.equals (startup), () -> {
						prefs.edit ().putString ("libraryStart", option).apply ();
						show ();
					});
			});
		option ("Флешка и папка с произведениями",
			() -> startActivity (new Intent (this, UsbLibrarySettingsActivity.class)));
		option (updates.enabled () ? "Автообновление постановок: включено" : "Автообновление постановок: выключено",
			() -> {
				subpage = true;
				page ("Автоматически обновлять установленные постановки",
					"");
				for (boolean enabled : new boolean[] {true, false})
					selectedOption (enabled ? "Включено" : "Выключено", updates.enabled () == enabled, () -> {
						// Writes through the TheatreUpdates setter; no preference edit is made
						// here.
						updates.enabled (enabled);
						show ();
					});
			});
	}

	/** The sub-pages restore the top level instead of leaving settings. */
	@Override
	public void onBackPressed () {
		if (subpage) {
			show ();
			return;
		}
		super.onBackPressed ();
	}
}
