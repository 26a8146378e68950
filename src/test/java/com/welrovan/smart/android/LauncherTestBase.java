/*
 * Shared JUnit setup for the home-screen tests on a 360×640 dp xhdpi screen. Before each test, the
 * application is fetched and the test apps are registered in its package manager. After each test,
 * the model's loader is stopped, so no background load carries into the next test.
 */
package com.welrovan.smart.android;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home-screen tests' common ground: the apps registered before each test, the model's loader stopped after it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LauncherTestBase {
    protected Application app;

    @Before
    public void registerApps() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
    }

    @After
    public void stopLoader() {
        TestApps.stopLoader();
    }
}
