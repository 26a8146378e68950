/*
 * Checks that a language chosen through LanguageSetting is stored, and that after a pause and
 * resume the activity is recreated with resources in the new locale. The test runs the main looper
 * by hand until the recreation has happened.
 */
package com.akexorcist.localizationactivity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.os.Looper;

import com.akexorcist.localizationactivity.core.LanguageSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalizationFragmentActivityTest {

    public static class LocalizedActivity extends LocalizationFragmentActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        }
    }

    @Test
    public void pickedLanguageIsStoredAndAppliedOnResume() {
        // setup() runs create, start, post-create, resume and visible, so the activity is fully
        // shown before the language changes.
        ActivityController<LocalizedActivity> controller = Robolectric.buildActivity(LocalizedActivity.class).setup();
        LocalizedActivity first = controller.get();
        int searchLabel = androidx.appcompat.R.string.abc_searchview_description_search;
        // Before any choice is made, the default locale gives the English label.
        assertEquals("Search", first.getString(searchLabel));

        LanguageSetting.setLanguage(first, Locale.FRENCH);
        // The changed setting takes effect on resume; the recreation it leads to runs as work on
        // the main looper.
        controller.pause().resume();
        long deadline = System.currentTimeMillis() + 5000;
        // Idles the main looper until the controller holds a new instance, for at most 5 seconds.
        // If time runs out, assertNotSame below fails.
        while (controller.get() == first && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        LocalizedActivity recreated = controller.get();
        assertNotSame(first, recreated);
        assertEquals(Locale.FRENCH, LanguageSetting.getLanguage(recreated));
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The French label proves that the recreated activity's resources, not only its
        // configuration, use the new locale.
        assertEquals("Rechercher", recreated.getString(searchLabel));
    }
}
