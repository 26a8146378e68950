/*
 * Drives HomeUtils through both of its answers. isDefaultSet follows whether the Launcher home
 * activity is enabled. selectHome either opens the system home settings or asks for the home role.
 * The role path appears only once RoleManager reports ROLE_HOME as available, so the settings
 * intent is checked first and the role request second, both on the same activity.
 */
package com.welrovan.smart.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.settings.ui.AboutusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Whether this launcher is the default home, and how the settings ask to make it so. */
@RunWith(RobolectricTestRunner.class)
public class HomeUtilsTest {

    @Test
    public void defaultHomeFollowsTheHomeActivityAndTheRoleIsAskedOtherwise() {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric the app's own Launcher resolves as home, so the check starts out true,
        // and disabling that component turns it false.
        assertTrue(HomeUtils.isDefaultSet(app));
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, Launcher.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(HomeUtils.isDefaultSet(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomeUtils.selectHome(activity, AboutusActivity.class);
        // With no home role available, selectHome falls back to the home settings screen, started
        // without asking for a result.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        HomeUtils.selectHome(activity, AboutusActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The role is requested through startActivityForResult with REQUEST_HOME, so the caller's
        // onActivityResult can match the answer to this request.
        assertEquals(HomeUtils.REQUEST_HOME, request.requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
    }
}
