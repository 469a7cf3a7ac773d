/*
 * Lets the user browse storage volumes and their folders with the remote, then returns a chosen
 * folder or audio file to the caller. The "purpose" extra picks one of three modes: music, theatre
 * (also "media"), or the default storage mode. The fields root and current hold the navigation
 * state. A null current shows the volume list, and anything else shows that folder. Every action
 * changes these fields and calls show() to rebuild the page. A result is delivered through
 * setResult followed by finish.
 */
package ru.melredor.shadowlantern;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** In-app folder picker operated from the remote; no system file manager needed. */
public final class FolderPickerActivity extends ProtectedSettingsActivity {
    /**
     * Root of the volume being browsed. Folder listings and back navigation stay within it through
     * DeviceStorage.within.
     */
    private File root;
    private File current;
    /**
     * One-shot message shown at the top of the next page. Navigation clears it so it does not
     * follow the user into other folders.
     */
    private String notice = "";
    private boolean music;
    private boolean theatre;
    /**
     * Set just before opening the all-files-access settings screen, so that onResume redraws once
     * when the user comes back.
     */
    private boolean awaitingPermission;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        music = "music".equals(getIntent().getStringExtra("purpose"));
        // "media" is treated the same as "theatre".
        theatre = "theatre".equals(getIntent().getStringExtra("purpose"))
                || "media".equals(getIntent().getStringExtra("purpose"));
        // The saved position is restored only when both paths were saved; otherwise the picker
        // starts at the volume list.
        if (state != null) {
            String savedRoot = state.getString("root");
            String savedCurrent = state.getString("current");
            if (savedRoot != null && savedCurrent != null) {
                root = new File(savedRoot);
                current = new File(savedCurrent);
            }
        }
        show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null fields are not written, so a restore finds the key missing and stays at the volume
        // list.
        if (root != null) outState.putString("root", root.getPath());
        if (current != null) outState.putString("current", current.getPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (awaitingPermission) {
            // The flag is cleared before redrawing so later resumes do not redraw again.
            awaitingPermission = false;
            show();
        }
    }

    /**
     * Sets the notice and redraws whatever page is current, volume list or folder.
     */
    private void message(String text) { notice = text; show(); }

    private void show() {
        if (current == null) volumes();
        else folder();
    }

    private void permissions() {
        // API 30 and above needs all-files access; older releases use runtime permissions. In both
        // cases the option appears only while access is missing.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                option("Разрешить доступ к папкам накопителя", () -> {
                    Intent request = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    try {
                        awaitingPermission = true;
                        startActivity(request);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        } catch (ActivityNotFoundException | SecurityException ignored) {
                            // No settings screen opened, so onResume must not expect a return.
                            awaitingPermission = false;
                            message("Эта прошивка не открывает доступ ко всем папкам. "
                                    + "Для сохранения выберите папку приложения на накопителе.");
                        }
                    }
                });
            }
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 74 is the one onRequestPermissionsResult checks.
            option("Разрешить доступ к папкам накопителя", () -> requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 74));
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 74) {
            // Only the first result is read, and that is READ_EXTERNAL_STORAGE because of the
            // request order.
            notice = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                    ? "Доступ разрешён."
                    : "Без разрешения можно сохранять загрузки в папку приложения на накопителе.";
            show();
        }
    }

    private void volumes() {
        page(theatre ? "Выбор папки с произведениями"
                : music ? "Музыка на накопителе" : "Выбор накопителя",
                "Выбор папок с пульта. Системный файловый менеджер не требуется.");
        if (!notice.isEmpty()) rows.addView(text(notice, 16));
        List<DeviceStorage.Volume> devices = DeviceStorage.volumes(this);
        for (DeviceStorage.Volume device : devices) {
            option(device.label + " · открыть папки", () -> {
                current = root = device.root;
                notice = "";
                show();
            });
            // The app's own folder on the volume is offered only outside music mode and only when
            // the volume has one.
            if (!music && device.own != null) {
                option(device.label + " · папка приложения", () -> chooseOwn(device));
            }
        }
        if (devices.isEmpty()) rows.addView(text("Накопитель не найден. Подключите флешку и обновите список.", 16));
        rows.addView(text("Папка приложения подходит для обложек и скачанных лент без дополнительных разрешений. "
                + "Android удаляет её при удалении приложения.", 14));
        permissions();
        option("Обновить список накопителей", () -> { notice = ""; show(); });
    }

    private void chooseOwn(DeviceStorage.Volume device) {
        File folder = new File(device.own, "teny");
        // mkdirs returns false for a folder that already exists, so isDirectory is checked first
        // to tell "already there" apart from real failure.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            message("Не удалось создать папку на накопителе. Проверьте подключение и свободное место.");
            return;
        }
        choose(folder);
    }

    private void folder() {
        // Falls back to a generic title when the folder name is empty.
        page(current.getName().isEmpty() ? "Папка" : current.getName(), current.getPath());
        if (!notice.isEmpty()) rows.addView(text(notice, 16));
        // The folder can vanish, for example when the volume is unplugged.
        if (!current.isDirectory()) {
            rows.addView(text("Накопитель отключён или папка недоступна.", 16));
            option("К списку накопителей", () -> { current = null; root = null; show(); });
            return;
        }
        // Dot-named entries are hidden. Files are listed only in music mode, and only those
        // UserAudio.accepts. listFiles returns null when the folder cannot be read.
        File[] children = current.listFiles(file -> !file.getName().startsWith(".")
                && (file.isDirectory() || music && UserAudio.accepts(this, file.getName())));
        if (children == null) {
            rows.addView(text("Android ограничил доступ к этой папке. Можно разрешить доступ или "
                    + "использовать папку приложения на накопителе.", 16));
            permissions();
        } else {
            // The entry is marked selected when the current path equals "storagePath" in the
            // "lantern" preferences. It is never marked in music mode.
            selectedOption(theatre ? "Использовать эту папку для просмотра"
                            : music ? "Играть всю эту папку" : "Использовать эту папку",
                    !music && current.getPath().equals(getSharedPreferences("lantern", 0)
                            .getString("storagePath", "")),
                    () -> choose(current));
            option("Создать папку Teny", this::createFolder);
            // false sorts before true, so directories come first, then everything is ordered by
            // name ignoring case. For example "b/", "A.mp3", "a/" becomes "a/", "b/", "A.mp3".
            Arrays.sort(children, Comparator
                    .comparing((File file) -> !file.isDirectory())
                    .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File child : children) {
                // Children that DeviceStorage.within does not place inside root are not shown.
                if (!DeviceStorage.within(child, root)) continue;
                option((child.isDirectory() ? UiTexts.text(this, "Папка")
                        : UiTexts.text(this, "Аудиофайл")) + " · "
                        + child.getName(), () -> {
                    // Tapping a file returns it at once with folder=false.
                    if (child.isDirectory()) { current = child; notice = ""; show(); }
                    else chooseMusic(child, false);
                });
            }
            if (children.length == 0) rows.addView(text("Папка пуста.", 16));
        }
        if (!music) {
            // Offers the app folder of whichever volume's root matches the current root.
            for (DeviceStorage.Volume device : DeviceStorage.volumes(this)) {
                if (device.root.equals(root) && device.own != null) {
                    option("Использовать папку приложения на накопителе",
                            () -> chooseOwn(device));
                }
            }
        }
        // A listed but unwritable folder also gets the permission option. The null-listing case
        // already called permissions() above, so it is not repeated.
        if (children != null && !current.canWrite()) permissions();
        option("К списку накопителей", () -> { current = null; root = null; notice = ""; show(); });
    }

    private void createFolder() {
        File created = new File(current, "Teny");
        // Tries "Teny", then "Teny 2", "Teny 3" and so on, up to "Teny 999". If even that exists,
        // mkdir fails and the error message is shown.
        int number = 2;
        while (created.exists() && number < 1000) created = new File(current, "Teny " + number++);
        try {
            if (!created.mkdir()) {
                message("Не удалось создать папку. Разрешите доступ к файлам или выберите папку приложения на накопителе.");
                return;
            }
            // Opens the new folder so the "use this folder" entry applies to it straight away.
            current = created;
            notice = "Папка создана. Теперь её можно выбрать.";
            show();
        } catch (SecurityException e) {
            message("Android не разрешает создать папку здесь. Выберите папку приложения на накопителе.");
        }
    }

    private void choose(File folder) {
        if (theatre) {
            // Theatre mode needs a readable directory and returns it as "folderPath".
            if (!folder.isDirectory() || !folder.canRead()) {
                message("Папка недоступна для чтения.");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("folderPath", folder.getPath()));
            finish();
            return;
        }
        if (music) {
            chooseMusic(folder, true);
            return;
        }
        try {
            // Storage mode registers the folder through StorageTargets.selectPath. On failure the
            // picker stays open with a message.
            StorageTargets.selectPath(folder);
            setResult(RESULT_OK, new Intent().putExtra("path", folder.getPath()));
            finish();
        } catch (IOException | RuntimeException e) {
            message("Не удалось записать в эту папку. Выберите другую или папку приложения на накопителе.");
        }
    }

    private void chooseMusic(File target, boolean folder) {
        // "folder" tells the caller whether to play a whole folder or a single file.
        setResult(RESULT_OK, new Intent().putExtra("path", target.getPath())
                .putExtra("folder", folder));
        finish();
    }

    @Override
    public void onBackPressed() {
        if (current != null) {
            File parent = current.getParentFile();
            // Back returns to the volume list when at the root, at a path with no parent, or when
            // the parent lies outside root; otherwise it moves up one level.
            if (current.equals(root) || parent == null || !DeviceStorage.within(parent, root)) {
                current = null;
                root = null;
            } else {
                current = parent;
            }
            notice = "";
            show();
        } else {
            // From the volume list, back leaves the picker without a result.
            super.onBackPressed();
        }
    }
}
