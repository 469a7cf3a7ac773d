/*
 * Builds the settings-protection page, and show runs again after each PIN setup or recovery
 * callback so the options match the current state.
 */
package ru.melredor.shadowlantern;

import android.os.Bundle;

public final class SecuritySettingsActivity extends ProtectedSettingsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show();
    }

    /**
     * Changing the PIN calls configure directly. Resetting or disabling must pass recovery first.
     */
    private void show() {
        page("Защита настроек", SettingsAccess.enabled(this)
                ? "Защита включена."
                : "Настройки можно защитить от случайного изменения детьми.");
        option(SettingsAccess.enabled(this) ? "Изменить PIN настроек" : "Включить защиту настроек",
                () -> SettingsAccess.configure(this, "pin", "PIN настроек", "recovery",
                        this::show, this::show));
        if (SettingsAccess.enabled(this)) {
            option("Сбросить PIN настроек", () -> SettingsAccess.recovery(this, () -> {
                SettingsAccess.configure(this, "pin", "Новый PIN настроек", "recovery", this::show, this::show);
            }, this::show));
            option("Выключить защиту", () -> SettingsAccess.recovery(this, () -> {
                // Disabling clears every stored value in SettingsAccess preferences and then locks
                // access.
                SettingsAccess.prefs(this).edit().clear().apply();
                SettingsAccess.lock();
                show();
            }, this::show));
        }
        rows.addView(text("Вы задаёте только свой PIN настроек. Системный PIN уже задан в приложении и восстанавливает доступ, если свой PIN забыт.", 15));
    }
}
