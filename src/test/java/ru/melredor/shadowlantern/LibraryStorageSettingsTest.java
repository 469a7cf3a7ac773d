/*
 * Tests that choices made on the library, USB-folder and storage settings screens are written
 * where other components read them back: MediaNavigation for the start source and the
 * online-catalogue switch, MediaShelf for the USB media folder, and CoverDownloads, StoragePolicy
 * and StorageTargets for storage. Screens are driven by their visible labels, which act as regular
 * expressions, so dots are escaped and Pattern.quote wraps file paths. FolderPickerActivity is
 * driven through three helpers. folder makes a directory on an added external volume, open walks
 * the picker from its volume list into that directory, and pick presses a labelled choice and
 * returns the intent the picker finished with.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Library and storage settings, run under the manifest's LanternApplication. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class LibraryStorageSettingsTest {

    /**
     * The same stored start source comes back from MediaNavigation.initial whether "film" or
     * "slides" is asked, and the row's label changes to show the chosen source.
     */
    @Test public void startSourceIsStoredAndReadByMediaNavigation() {
        LibrarySettingsActivity settings = Robolectric.buildActivity(LibrarySettingsActivity.class).setup().get();
        click(settings, "При входе · Последний источник");
        click(settings, "Флешка");
        assertEquals("usb", MediaNavigation.initial(settings, "film"));
        assertNotNull(find(settings, "При входе · Флешка"));

        click(settings, "При входе · Флешка");
        click(settings, "Каталог");
        assertEquals("catalog", MediaNavigation.initial(settings, "slides"));

        // Switching the online catalogue off moves a "catalog" start to the device.
        click(settings, "Онлайн-каталог · Включён");
        // Turning the catalogue off also rewrites a stored "catalog" start, so initial now answers
        // "device", and the reopened start-source list no longer offers the catalogue at all.
        click(settings, "Выключен");
        assertFalse(MediaNavigation.online(settings));
        assertEquals("device", MediaNavigation.initial(settings, "film"));
        click(settings, "При входе · На устройстве");
        assertNull(find(settings, "Каталог"));
        settings.onBackPressed();

        // The USB row does not open a list in place; it starts UsbLibrarySettingsActivity, which
        // is read from the shadow's next started activity.
        click(settings, "Флешка и папка с произведениями");
        assertEquals(UsbLibrarySettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The settings screen asks the picker for a folder with purpose "media". The picker answers
     * with a "folderPath" extra, and once the screen receives that result MediaShelf.usb returns
     * the same folder.
     */
    @Test public void usbFolderPickedForMediaIsReadByMediaShelf() {
        File films = folder("films");
        UsbLibrarySettingsActivity usb = Robolectric.buildActivity(UsbLibrarySettingsActivity.class).setup().get();
        assertNotNull(find(usb, "Папка ещё не выбрана"));
        click(usb, "Выбрать флешку и папку");
        ShadowActivity.IntentForResult request = shadowOf(usb).getNextStartedActivityForResult();
        assertEquals("media", request.intent.getStringExtra("purpose"));

        // pick runs the picker with the very intent the settings screen started, so the purpose it
        // reads is the one the screen sent.
        Intent result = pick(request.intent, films, "Использовать эту папку для просмотра");
        assertEquals(films.getPath(), result.getStringExtra("folderPath"));
        shadowOf(usb).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(films, MediaShelf.usb(usb));
        // Pattern.quote keeps characters in the path, such as dots, from being read as regex
        // syntax.
        assertNotNull(find(usb, Pattern.quote(films.getPath())));
    }

    @Test public void storageChoicesAreReadByCoverDownloadsStoragePolicyAndStorageTargets() throws Exception {
        StorageSettingsActivity storage = Robolectric.buildActivity(StorageSettingsActivity.class).setup().get();
        SharedPreferences prefs = storage.getSharedPreferences("lantern", 0);
        // Cover downloads start disabled on a fresh application, so the later "enabled" can only
        // come from the two clicks.
        assertEquals("disabled", CoverDownloads.mode());
        // The thumbnail property and its option are reached by view tag, not by label.
        storage.findViewById(android.R.id.content).findViewWithTag("settings:property:filmThumbnails").performClick();
        storage.findViewById(android.R.id.content).findViewWithTag("settings:filmThumbnails:enabled").performClick();
        assertEquals("enabled", CoverDownloads.mode());
        // The chosen option's label carries two spaces and a check mark, and the view is marked
        // selected.
        assertTrue(find(storage, "Включено  ✓").isSelected());
        // Back leaves the option list, and the property row's summary now shows the new value.
        storage.onBackPressed();
        assertNotNull(find(storage, "Сохранённые миниатюры · Включено"));

        click(storage, "Изображения и предзагрузка · .*");
        click(storage, "250 МБ");
        // "250 МБ" is stored in decimal units: 250 × 1 000 000 = 250_000_000 bytes, which the
        // summary shows back as "250.0 МБ".
        assertEquals(250_000_000L, StoragePolicy.temporary(prefs));
        assertNotNull(find(storage, "Изображения и предзагрузка · .* / 250\\.0 МБ"));

        // The built-in picker with no purpose makes the folder the storage target, after a write probe.
        File target = folder("downloads");
        click(storage, "Хранилище · Внутреннее");
        click(storage, "Выбрать папку на флешке");
        ShadowActivity.IntentForResult request = shadowOf(storage).getNextStartedActivityForResult();
        // The storage screen asks for its folder with request code 72; the result is later
        // delivered under the same request.
        assertEquals(72, request.requestCode);
        Intent result = pick(request.intent, target, "Использовать эту папку");
        assertEquals(target.getPath(), result.getStringExtra("path"));
        // StorageTargets already points at the folder before the settings screen receives the
        // result, and it holds the canonical file, so the test compares against getCanonicalFile.
        assertEquals(target.getCanonicalFile(), StorageTargets.external());
        // With true, StorageTargets.folder gives a named subfolder under the chosen target, here
        // downloads/diafilms.
        assertEquals(new File(target.getCanonicalFile(), "diafilms"), StorageTargets.folder("diafilms", true));
        shadowOf(storage).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Only after receiving the result does the storage row's summary switch to the USB drive.
        assertNotNull(find(storage, "Хранилище · Флешка"));
    }

    /**
     * The music picker is opened directly with purpose "music", without any settings screen in
     * front of it.
     */
    @Test public void musicPickerReturnsAFolderOrOneAudioFile() throws Exception {
        File music = folder("music");
        // Three files test the listing filter: one audio file, one non-audio file, and one hidden
        // audio file.
        assertTrue(new File(music, "song.mp3").createNewFile());
        assertTrue(new File(music, "notes.txt").createNewFile());
        assertTrue(new File(music, ".hidden.mp3").createNewFile());
        Intent request = new Intent(RuntimeEnvironment.getApplication(), FolderPickerActivity.class).putExtra("purpose", "music");

        Intent whole = pick(request, music, "Играть всю эту папку");
        assertEquals(music.getPath(), whole.getStringExtra("path"));
        // The default passed to getBooleanExtra is false, so true proves the picker set "folder"
        // itself.
        assertTrue(whole.getBooleanExtra("folder", false));

        // Only audio files are listed, hidden ones are not, and one file comes back as a file.
        FolderPickerActivity picker = open(request, music);
        assertNull(find(picker, "Аудиофайл · notes\\.txt"));
        assertNull(find(picker, "Аудиофайл · \\.hidden\\.mp3"));
        click(picker, "Аудиофайл · song\\.mp3");
        Intent one = shadowOf(picker).getResultIntent();
        assertEquals(new File(music, "song.mp3").getPath(), one.getStringExtra("path"));
        // Here the default is true, so false proves the picker wrote "folder" as false for a
        // single file.
        assertFalse(one.getBooleanExtra("folder", true));
        // A music pick leaves the storage target switched off, unlike the storage picker in the
        // previous test.
        assertFalse(StorageTargets.enabled());
    }

    /** A real folder on an external volume the picker lists. */
    private static File folder(String name) {
        // The volume is added on every call, and the root is taken from the first volume
        // DeviceStorage reports.
        ShadowEnvironment.addExternalDir("usb");
        File root = DeviceStorage.volumes(RuntimeEnvironment.getApplication()).get(0).root;
        File folder = new File(root, name);
        // isDirectory comes first because mkdirs returns false for a folder that already exists.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        return folder;
    }

    /** Opens the picker as requested and walks from the volume list into the folder. */
    private static FolderPickerActivity open(Intent request, File folder) {
        FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, request).setup().get();
        // The pattern matches a volume row by its suffix, whatever the volume is called.
        click(picker, ".* · открыть папки");
        click(picker, "Папка · " + folder.getName());
        return picker;
    }

    /**
     * Runs the picker into the folder, presses the choice, and requires the picker to finish with
     * RESULT_OK.
     */
    private static Intent pick(Intent request, File folder, String choose) {
        FolderPickerActivity picker = open(request, folder);
        // The optional "  ✓" lets the choice match whether or not the picker already shows it as
        // selected.
        click(picker, choose + "(  ✓)?");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }



}
