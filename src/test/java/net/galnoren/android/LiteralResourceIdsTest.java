/*
 * Checks under Robolectric that every static int field of three id-holder classes resolves,
 * through the app's Resources, to an entry with the field's own name. It also checks the total
 * count of such fields and the text of one string.
 */
package net.galnoren.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every literal id in Resources2 and ResourceIds names the resource of the same name. */
@RunWith(RobolectricTestRunner.class)
public class LiteralResourceIdsTest {

    @Test
    public void literalIdsResolveToTheirNames() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> ids : new Class<?>[] {net.galnoren.android.tweecha2.Resources2.ViewIds.class,
                Resources2.StringIds.class, net.galnoren.android.model.ResourceIds.StringIds.class}) {
            for (Field field : ids.getDeclaredFields()) {
                // Only static int fields are ids; any other declared field is skipped and left out
                // of the count.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                    int id = field.getInt(null);
                    // The message names the class and field, so a failing id shows where it came
                    // from.
                    assertEquals(ids.getSimpleName() + "." + field.getName(), field.getName(),
                            resources.getResourceEntryName(id));
                    checked++;
                }
            }
        }
        // The count fails the test if fields are added or removed, even when every remaining id
        // resolves.
        assertEquals(894 + 48 + 48, checked);
        assertEquals("OK", resources.getString(Resources2.StringIds.label_ok));
    }
}
