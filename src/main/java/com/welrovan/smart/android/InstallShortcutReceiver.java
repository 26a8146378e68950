/*
 * Keeps pending shortcut intents as URI strings in a string-set preference. removeFromInstallQueue
 * parses each entry and drops those whose target package is in the list, along with any that fail
 * to parse. It writes the set back only when something was dropped.
 */
package com.welrovan.smart.android;

import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** The queue of shortcuts waiting to be placed on the workspace (intent URIs under one preference key). */
public class InstallShortcutReceiver {
    static final String APPS_PENDING_INSTALL = "apps_to_install";

    /** Drops queued shortcuts whose target belongs to one of the packages. */
    public static void removeFromInstallQueue(SharedPreferences sharedPrefs, ArrayList<String> packageNames) {
        if (packageNames.isEmpty()) {
            return;
        }
        // Edits a copy, since the set getStringSet returns must not be modified in place.
        Set<String> strings = new HashSet<>(sharedPrefs.getStringSet(APPS_PENDING_INSTALL, new HashSet<>()));
        Iterator<String> it = strings.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            try {
                Intent intent = Intent.parseUri(it.next(), 0);
                // The target is the explicit component's package, else the intent's package. An
                // intent with neither is kept.
                String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
                if (pkg != null && packageNames.contains(pkg)) {
                    it.remove();
                    changed = true;
                }
            } catch (URISyntaxException e) {
                // Entries that no longer parse are dropped as well and count as a change.
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            // apply writes in the background; nothing is written when no entry was dropped.
            sharedPrefs.edit().putStringSet(APPS_PENDING_INSTALL, strings).apply();
        }
    }
}
