/*
 * Settings page for picking the folder that media is read from, either with the app's own folder
 * picker or with the Android document tree picker. show() draws the current state and two choice
 * rows. Each choice returns through onActivityResult, which stores a plain path under mediaUsbPath
 * or a tree URI under mediaUsbTree in the lantern preferences, then invalidates DocumentPath and
 * redraws.
 */
package ru.melredor.shadowlantern;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

public final class UsbLibrarySettingsActivity extends ProtectedSettingsActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on each return to the page, so the status follows a drive attached or removed in
        // the meantime; the check skips this while rows is still null.
        if (rows != null) show();
    }

    private void show() {
        File usb = MediaShelf.usb(this);
        // Status line: with no folder it tells apart chosen-but-absent from never chosen; a
        // DocumentPath gets a generic label; otherwise the file path is shown.
        page("Флешка с произведениями", usb == null
                ? MediaShelf.configured(this) ? "Подключите выбранную флешку" : "Папка ещё не выбрана"
                : usb instanceof DocumentPath ? "Папка выбрана через Android" : usb.getPath());
        option("Выбрать флешку и папку", () -> startActivityForResult(new Intent(this, FolderPickerActivity.class)
                .putExtra("purpose", "media"), 91));
        option("Выбрать папку через Android", () -> {
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), 92);
            } catch (ActivityNotFoundException missing) {
                // Devices without a tree picker fall back to the in-app picker under request 91,
                // so the result takes the plain-path branch.
                startActivityForResult(new Intent(this, FolderPickerActivity.class)
                        .putExtra("purpose", "media"), 91);
            }
        });
        rows.addView(text("Одна папка используется во всех разделах. Здесь выбирается место чтения; место для новых загрузок задаётся отдельно в настройках хранилища.",
                15));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker leaves both the settings and the page untouched.
        if (result != RESULT_OK || data == null) return;
        SharedPreferences.Editor edit = getSharedPreferences("lantern", MODE_PRIVATE).edit();
        if (request == 91) {
            String path = data.getStringExtra("folderPath");
            // Each branch removes the other key, so only the latest kind of choice is stored.
            if (path != null) edit.putString("mediaUsbPath", path).remove("mediaUsbTree").apply();
        } else if (request == 92 && data.getData() != null) {
            try {
                // Keeps read access across restarts, and the mask limits the persisted grant to
                // the read bit the picker returned; if this throws, nothing is saved.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                edit.putString("mediaUsbTree", data.getData().toString()).remove("mediaUsbPath").apply();
            } catch (SecurityException missing) {
                Toast.makeText(this, "Android не сохранил доступ. Выберите папку через встроенный список.",
                        Toast.LENGTH_LONG).show();
            }
        }
        DocumentPath.invalidate();
        show();
    }
}
