/*
 * Checks two Kotlin top-level helpers, reached through ExtensionKt, against Robolectric's package
 * manager and display metrics. Each test sets up what it needs on the application and then reads
 * the helper's answer, so the tests share no state.
 */
package com.welrovan.smart.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build's wiring: the first commit's Kotlin helpers run on Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

    /**
     * Registers a package whose ApplicationInfo carries the given flags, with the name set on both
     * objects so a lookup by name returns info with these flags.
     */
    private static void install(Context context, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void systemAppsAreToldFromUserApps() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install(context, "com.example.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install(context, "com.example.user", 0);

        // Either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is enough to count as a system app, and a
        // package that was never installed gives false instead of an exception.
        assertTrue(ExtensionKt.isSystemApp(context, "com.example.system"));
        assertTrue(ExtensionKt.isSystemApp(context, "com.example.updated"));
        assertFalse(ExtensionKt.isSystemApp(context, "com.example.user"));
        assertFalse(ExtensionKt.isSystemApp(context, "com.example.missing"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dipToPixelsRoundsToNearest() {
        Context context = RuntimeEnvironment.getApplication();
        // At xhdpi the density is 2.0, so 10.4 dp is 20.8 px and rounds to 21, while 10.2 dp is
        // 20.4 px and rounds to 20; truncating would fail the first assertion.
        assertEquals(21, ExtensionKt.dip2px(context, 10.4f));
        assertEquals(20, ExtensionKt.dip2px(context, 10.2f));
    }
}
