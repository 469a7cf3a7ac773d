/*
 * Lets the user choose the theme mode: stored 0 is automatic, 1 is light and 2 is dark, with dark
 * as the default.
 */
package ru.melredor.shadowlantern;

import android.os.Bundle;

public final class AppearanceActivity extends ProtectedSettingsActivity {
    @Override public void onCreate(Bundle b) {  super.onCreate(b); show(); }

    private void show() {
        page("Оформление", "Сейчас · " + CinemaTheme.name(this)
                + ". Фон вокруг кадра выбирается отдельно в настройках показа.");
        for (String mode : new String[]{"Автоматически · светлая с 07:00 до 21:00",
                "Светлая", "Тёмная"}) {
            // The mode number is derived from the label text, so the labels and this mapping must
            // change together.
            int selectedMode = mode.startsWith("Авто") ? 0 : mode.equals("Светлая") ? 1 : 2;
            boolean selected = getSharedPreferences("lantern", MODE_PRIVATE).getInt("themeMode", 2) == selectedMode;
            // Saves the choice and redraws the page, so the selection mark moves to the chosen
            // mode.
            selectedOption(mode, selected, () -> {
                getSharedPreferences("lantern", MODE_PRIVATE).edit().putInt("themeMode", selectedMode).apply(); show();
            });
        }
    }
}
