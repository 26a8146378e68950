/*
 * Reports whether one Settings.Secure value is on, re-reading it whenever it or any other listed
 * setting changes. register() subscribes this single observer to every listed URI and reports the
 * state at once, and unregister() drops all those subscriptions together.
 */
package com.welrovan.smart.android.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Watches system settings and reports a key's on/off state whenever it or its dependents change. */
public interface SettingsObserver {

    void register(String keySetting, String... dependentSettings);

    void unregister();

    void onSettingChanged(boolean keySettingEnabled);

    /** An observer of Settings.Secure values; registering reports the current state at once. */
    abstract class Secure extends ContentObserver implements SettingsObserver {
        private final ContentResolver mResolver;
        private String mKeySetting;

        public Secure(ContentResolver resolver) {
            // Changes are delivered through a main-looper handler, so onSettingChanged always runs
            // on the main thread.
            super(new Handler(Looper.getMainLooper()));
            mResolver = resolver;
        }

        @Override
        public void register(String keySetting, String... dependentSettings) {
            mKeySetting = keySetting;
            mResolver.registerContentObserver(Settings.Secure.getUriFor(keySetting), false, this);
            for (String setting : dependentSettings) {
                mResolver.registerContentObserver(Settings.Secure.getUriFor(setting), false, this);
            }
            onChange(true);
        }

        @Override
        public void unregister() {
            mResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Whichever URI changed, only the key setting is read; a missing value counts as 1, so
            // an unset key reports enabled.
            onSettingChanged(Settings.Secure.getInt(mResolver, mKeySetting, 1) == 1);
        }
    }
}
