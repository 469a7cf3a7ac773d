/*
 * Checks that the ids in R are fixed to their hand-written names. Every static int field of each
 * class nested in R is looked up through the app's Resources and must resolve to
 * "ru.melredor.shadowlantern:type/field". The final count pins how many fields are checked, so
 * adding or dropping an id fails the test as well.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // LanternApplication needs CoverDownloads (catalogue-data issue)
public class ResourcesTest {
    @Test public void handWrittenIdsArePinned() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Skips non-static fields and any field whose type is not plain int, so int[]
                // fields are neither looked up nor counted.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
                int id = field.getInt(null);
                String name;
                try {
                    name = resources.getResourceName(id);
                } catch (Resources.NotFoundException missing) {
                    // An id with no resource gets the name "nothing", so the assertion below fails
                    // with its message instead of the lookup throwing.
                    name = "nothing";
                }
                assertEquals("R." + type.getSimpleName() + "." + field.getName() + " = 0x" + Integer.toHexString(id)
                                + " names " + name + " in the resource apk: fix src/main/res/values/public.xml",
                        "ru.melredor.shadowlantern:" + type.getSimpleName() + "/" + field.getName(), name);
                checked++;
            }
        }
        // The total across all of R's nested classes must be exactly 52.
        assertEquals(52, checked);
    }
}
