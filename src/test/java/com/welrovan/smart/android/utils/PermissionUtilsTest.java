/*
 * Walks the notification permission through its first-run states with PermissionUtils. Before any
 * request it reads ASK and blocks hasAllPermissionNoLock. After a denial delivered for
 * REQUEST_NORMAL it reads DISABLE; the true argument then lets the check pass while false still
 * fails. Finally onApplyAllPermissionRequestNoLock with true runs the given callback.
 */
package com.welrovan.smart.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The runtime permission rules of the first run: a permission refused for good stops blocking once asked. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void refusedForGoodCountsAsSettledOnlyAfterTheRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String notifications = Manifest.permission.POST_NOTIFICATIONS;
        assertEquals(PermissionUtils.PermissionState.ASK, PermissionUtils.checkPermission(activity, notifications));
        assertFalse(PermissionUtils.hasAllPermissionNoLock(activity, true));

        // The result handler reports false when the permission was refused.
        assertFalse(PermissionUtils.onRequestPermissionsResult(activity, PermissionUtils.REQUEST_NORMAL,
                new String[]{notifications}, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(PermissionUtils.PermissionState.DISABLE, PermissionUtils.checkPermission(activity, notifications));
        // The boolean decides whether permissions refused for good count as settled: true accepts
        // DISABLE, false still requires a grant.
        assertTrue(PermissionUtils.hasAllPermissionNoLock(activity, true));
        assertFalse(PermissionUtils.hasAllPermissionNoLock(activity, false));

        final boolean[] skipped = {false};
        PermissionUtils.onApplyAllPermissionRequestNoLock(activity, true, () -> skipped[0] = true);
        assertTrue(skipped[0]);
    }
}
