/*
 * Settings screen for choosing a network access mode, editing its fields, and then testing or
 * saving it. choose() lists the modes, and edit() builds a form whose fields depend on the mode.
 * check() and save() build a Profile from the form, run the network work on one background thread
 * and post the result back to the UI. The attempt counter is the shared token: each screen change,
 * new request or destroy bumps it, so a reply that arrives after the screen has moved on is
 * dropped.
 */
package ru.melredor.shadowlantern;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkSettingsActivity extends ProtectedSettingsActivity {
    /**
     * A single thread, so a check and a save never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Null while the mode list is shown; onBackPressed uses this to decide between going back to
     * the list and leaving.
     */
    private NetworkAccess.Mode editing;
    private EditText address;
    private EditText port;
    private EditText login;
    private EditText secret;
    private TextView status;
    private int attempt;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        choose();
    }

    private void choose() {
        // Bumping the token here discards any check or save still running for the form being left.
        attempt++;
        editing = null;
        page("Сеть", "");
        NetworkAccess.Profile profile = NetworkAccess.profile();
        for (NetworkAccess.Mode mode : NetworkAccess.Mode.values()) {
            // Marks the saved mode as selected; each lambda captures its own mode.
            selectedOption(mode.title, profile.mode == mode, () -> edit(mode));
        }
    }

    private void edit(NetworkAccess.Mode mode) {
        attempt++;
        editing = mode;
        // HTTP and SOCKS get address, port, login and secret fields, and LAN gets address and
        // secret. Other modes get no fields, so all four stay null and send empty strings.
        boolean proxy = mode == NetworkAccess.Mode.HTTP || mode == NetworkAccess.Mode.SOCKS;
        boolean host = mode == NetworkAccess.Mode.LAN;
        NetworkAccess.Profile current = NetworkAccess.profile();
        // Saved values fill the form only when this is the mode already saved; other modes open
        // blank rather than showing another mode's settings.
        boolean saved = current.mode == mode;
        page(mode.title, "");
        // Clears the fields of the previous form so input() cannot read them for this mode.
        address = port = login = secret = null;
        if (proxy || host) {
            address = field(host ? "Адрес домашнего сервера" : "Адрес прокси",
                    saved ? current.address : "", InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_URI);
            if (host) {
                address.setHint("http://192.168.1.10:8080");
            }
        }
        if (proxy) {
            port = field("Порт", saved ? Integer.toString(current.port) : "",
                    InputType.TYPE_CLASS_NUMBER);
            login = field("Логин прокси", saved ? current.login : "", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        if (proxy || host) {
            // Одно поле секрета служит паролем прокси и кодом доступа LAN.
            secret = field(host ? "Код доступа (если задан)" : "Пароль прокси",
                    saved ? current.secret : "", InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        option("Проверить соединение", this::check);
        option("Сохранить", this::save);
        // check() and save() write to this status line, so they depend on edit() having built it.
        status = text("", 16);
        rows.addView(status);
    }

    private EditText field(String label, String value, int type) {
        rows.addView(text(label, 16));
        EditText field = new EditText(this);
        field.setTextColor(CinemaTheme.TEXT);
        field.setSingleLine(true);
        field.setInputType(type);
        field.setText(value);
        field.setContentDescription(UiTexts.text(this, label));
        rows.addView(field);
        return field;
    }

    /**
     * A field that is not shown for this mode reads as "", so Profile.of always gets four strings.
     */
    private static String value(EditText field) {
        return field == null ? "" : field.getText().toString();
    }

    /**
     * Profile.of may throw on bad input; check() and save() show that error in the status line and
     * start no background work.
     */
    private NetworkAccess.Profile input() throws Exception {
        return NetworkAccess.Profile.of(editing, value(address), value(port), value(login), value(secret));
    }

    private void check() {
        NetworkAccess.Profile profile;
        try {
            profile = input();
        } catch (Exception failure) {
            showError(failure);
            return;
        }
        // Takes a fresh token for this request; the callbacks below compare it with the current
        // attempt before touching the screen.
        int value = ++attempt;
        status.setText(UiTexts.text(this, "Проверяем соединение…"));
        worker.execute(() -> {
            try {
                NetworkAccess.test(profile);
                runOnUiThread(() -> {
                    if (value != attempt || isDestroyed()) {
                        return;
                    }
                    status.setText(UiTexts.text(this, "Соединение работает."));
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (value != attempt || isDestroyed()) {
                        return;
                    }
                    showError(failure);
                });
            }
        });
    }

    private void save() {
        NetworkAccess.Profile profile;
        try {
            profile = input();
        } catch (Exception failure) {
            showError(failure);
            return;
        }
        int value = ++attempt;
        status.setText(UiTexts.text(this, "Сохранение…"));
        worker.execute(() -> {
            try {
                NetworkAccess.save(getApplicationContext(), profile);
                runOnUiThread(() -> {
                    // The list is shown again only if the user is still on this form. The catalog
                    // update check runs either way, because the profile has already been saved.
                    if (value == attempt && !isDestroyed()) {
                        choose();
                    }
                    CatalogUpdates.get(getApplicationContext()).check(true);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (value != attempt || isDestroyed()) {
                        return;
                    }
                    showError(failure);
                });
            }
        });
    }

    private void showError(Exception failure) {
        status.setText(UiTexts.text(this, UiMessages.failure(failure,
                "Не удалось соединиться. Проверьте адрес и данные входа.")));
    }

    @Override
    public void onBackPressed() {
        // Back from a form returns to the mode list instead of closing the screen.
        if (editing != null) {
            choose();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Bumping the token makes any callback already queued drop its result; shutdownNow
        // interrupts a running task and discards queued ones.
        attempt++;
        worker.shutdownNow();
        super.onDestroy();
    }
}
