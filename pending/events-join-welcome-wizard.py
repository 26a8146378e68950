# Joins WelcomeWizard to the Launcher (run from the worktree root once WelcomeWizard compiles).
p='src/main/java/com/welrovan/smart/android/Launcher.java'
s=open(p).read()
def rep(a,b):
    global s
    assert s.count(a)==1,a
    s=s.replace(a,b)
rep("""        mLoadingDone = !stopped;
        if (mLoadingDone) {
            // The notification listener sends the active notifications again: the apps get their badges.
            NotificationBadgeReceiver.requestFullRefresh(this);
        }
""","""        mLoadingDone = !stopped;
        if (mLoadingDone) {
            // The notification listener sends the active notifications again: the apps get their badges.
            NotificationBadgeReceiver.requestFullRefresh(this);
            if (!mRemindersShown) {
                // Once per start: the default-home notification (or the notification permission
                // request), then the reminder dialog the stored times call for.
                mRemindersShown = true;
                if (WelcomeWizard.showNotification(this)) {
                    WelcomeWizard.onLoadComplete(this);
                }
            }
        }
""")
rep("""        super.onNewIntent(intent);
        addPinnedShortcut(intent);
    }
""","""        super.onNewIntent(intent);
        addPinnedShortcut(intent);
        openHomeChoice(intent);
    }

    /** The default-home reminder's notification: the system's choice of the home app. */
    private void openHomeChoice(Intent intent) {
        if (intent != null && intent.getIntExtra("setDefault", 0) == 1) {
            intent.removeExtra("setDefault");
            HomeUtils.selectHome(this, Launcher.class);
        }
    }
""")
rep("""        addPinnedShortcut(getIntent());
""","""        addPinnedShortcut(getIntent());
        openHomeChoice(getIntent());
""")
rep("""        if (!mFirstResume) {
            // Rebind the page in view (the whole model when it was reset while paused).
            mModel.startLoader(false, mWorkspace.getCurrentPage());
        }
""","""        if (!mFirstResume) {
            // Rebind the page in view (the whole model when it was reset while paused).
            mModel.startLoader(false, mWorkspace.getCurrentPage());
            if (mRemindersShown) {
                // Back from the home choice: the reminder and the settings badge follow the default home.
                WelcomeWizard.onlyHomeNotification(this);
            }
        }
""")
rep("""        if (mWeatherLayout != null) mWeatherLayout.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
""","""        if (mWeatherLayout != null) mWeatherLayout.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            // the notification permission WelcomeWizard asked for: the default-home reminder follows
            WelcomeWizard.showNotification(this);
        }
""")
rep("""    private boolean mLoadingDone;
""","""    private boolean mLoadingDone;
    private boolean mRemindersShown;
""")
rep("import com.welrovan.smart.android.wizard.CleanWizard;\n","import com.welrovan.smart.android.wizard.CleanWizard;\nimport com.welrovan.smart.android.wizard.WelcomeWizard;\n")
rep("import com.welrovan.smart.android.settings.AppSettings;\n","import com.welrovan.smart.android.config.HomeUtils;\nimport com.welrovan.smart.android.settings.AppSettings;\n")
open(p,'w').write(s)
