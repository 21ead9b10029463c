/*
 * Robolectric test that checks the generated R classes of the app and of the jp.telvelia.core
 * library against the resources the runtime actually loads. It also checks that manifest values
 * surface through the package manager and the application info.
 */
package com.allatra.fgogutentagomen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyIdOfBothRClassesResolvesToItsName() throws Exception {
        int checked = 0;
        // Both R classes are walked by reflection: each nested class, such as string or style, is
        // a resource type, and each public field in it is an id.
        for (Class<?> r : new Class<?>[]{R.class, jp.telvelia.core.R.class}) {
            for (Class<?> type : r.getClasses()) {
                for (Field field : type.getFields()) {
                    Resources resources = context.getResources();
                    int id = field.getInt(null);
                    assertEquals(field.getName(), resources.getResourceEntryName(id));
                    assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                    if (type.getSimpleName().equals("string")) {
                        // String resources must also resolve to non-empty text, so an id whose
                        // text is empty fails even when its name matches.
                        assertTrue(resources.getString(id).length() > 0);
                    }
                    checked++;
                }
            }
        }
        // The total covers both R classes together, so an id present in both is counted once per
        // class; adding or removing a field changes the total and fails the test.
        assertEquals(18, checked);
    }

    @Test
    public void manifestDeclaresThePermissionOfBothManifestClasses() throws Exception {
        // The two Manifest classes must agree on the C2D_MESSAGE name, and the package manager
        // must know a permission by that name.
        assertEquals(Manifest.permission.C2D_MESSAGE, jp.telvelia.core.Manifest.permission.C2D_MESSAGE);
        assertEquals(Manifest.permission.C2D_MESSAGE,
                context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
        // The app name and the application theme are both taken from the app's own R class.
        assertEquals("Game", context.getString(R.string.app_name));
        assertEquals(R.style.UnityThemeSelector, context.getApplicationInfo().theme);
    }
}
