/*
 * Checks how EditionState turns catalogue copy keys into playback keys and back, and how a
 * favourite is kept for an edition and for each of its copies. The second test writes a two-row
 * copies table into the active catalogue file, resolves playback keys to their edition, sets and
 * clears a favourite, and reads the "favorites" string set that expand fills in the "lantern"
 * preferences.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditionStateTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test public void copyKeysAndPlaybackKeysMapBothWays() {
        // Each pair is a copy-key source and its playback prefix: with id "42", "su" gives
        // "archive:su-42", which legacy turns back into "su:42", while "gff" takes plain
        // "archive:", so "archive:42" must read back as "gff:42".
        String[][] pairs = {{"rgdb", "neb:"}, {"su", "archive:su-"}, {"gff", "archive:"}};
        for (String[] pair : pairs) {
            String playback = EditionState.playback(pair[0], "42");
            assertEquals(pair[1] + "42", playback);
            assertEquals(pair[0] + ":42", EditionState.legacy(playback));
        }
        // A local key has no catalogue source, so legacy gives the empty string.
        assertEquals("", EditionState.legacy("local:7"));
    }

    @Test public void favouritesStayInTheFavoritesSetForEveryCopy() throws Exception {
        File catalog = CatalogFiles.active(context);
        try (SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(catalog, null)) {
            database.execSQL("CREATE TABLE copies (key TEXT, copy_key TEXT PRIMARY KEY, source TEXT, id TEXT)");
            // Both copies belong to edition-000001, so their playback keys archive:su-5 and
            // archive:9 resolve to the same edition.
            database.execSQL("INSERT INTO copies VALUES ('edition-000001', 'su:5', 'su', '5'), ('edition-000001', 'gff:9', 'gff', '9')");
        }
        assertEquals("edition-000001", EditionState.resolve(context, "archive:su-5"));
        // An unknown copy resolves to the empty string.
        assertEquals("", EditionState.resolve(context, "neb:missing"));

        EditionState.favorite(context, "edition-000001", "archive:su-5", true);
        // The edition is a favourite whichever copy asks; a copy without an edition only by its key.
        assertTrue(EditionState.favorite(context, "edition-000001", "archive:9"));
        assertFalse(EditionState.favorite(context, "", "archive:9"));

        // A newly installed catalogue spreads the favourite to all copies, as FilmLibrary reads them.
        EditionState.expand(context, catalog);
        // The expected set holds the edition key and the playback key of each of its two copies.
        Set<String> favorites = context.getSharedPreferences("lantern", 0).getStringSet("favorites", Set.of());
        assertEquals(Set.of("edition-000001", "archive:su-5", "archive:9"), favorites);

        EditionState.favorite(context, "edition-000001", "archive:su-5", false);
        assertFalse(EditionState.favorite(context, "edition-000001", "archive:su-5"));
        // After clearing through one copy, neither the edition nor the copy key alone counts as a
        // favourite.
        assertFalse(EditionState.favorite(context, "", "archive:9"));
    }
}
