/*
 * Applies a theme package, then returns to the home screen. On create it either reattaches to a
 * job already running in ApplyThemeController or picks the package to apply and starts the
 * controller. The package comes from the "package" extra, else a package queued in ProUtils, else
 * the app's own package. While started, the screen mirrors the controller's progress flow into the
 * progress bar and the controller's drawable. On completion, onThemeApplied clears the
 * first-launch flag or sends reload broadcasts, then launchHome starts this app's home activity
 * and finishes the task.
 */
package com.welrovan.smart.android

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.welrovan.smart.android.dytheme.utils.ProUtils
import com.welrovan.smart.android.dytheme.utils.isInstalled
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.wizard.DialogUtils
import kotlinx.coroutines.launch

class ApplyThemeActivity : LocalizationActivity() {

    lateinit var progressBar: ProgressBar
    /**
     * Target package to apply; getPackageName() in this class still returns the app's own package,
     * not this field.
     */
    private var packageName: String? = null
    private lateinit var iconView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        // Called with a context before super.onCreate; onThemeApplied later uses the no-argument
        // AppSettings.get().
        AppSettings.get(applicationContext)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applytheme)
        progressBar = findViewById(R.id.progress_applying)
        iconView = findViewById(R.id.im_theme_icon)
        // When a job is already running, this activity only attaches its callback and progress
        // view and skips reading the intent, so no second job starts.
        if (ApplyThemeController.isRunning()) {
            ApplyThemeController.attach(this) { onThemeApplied() }
            attachToRunningTask()
            return
        }
        // Kept as "package" when the intent has no "type" extra.
        var type = "package"
        packageName = intent.getStringExtra("package")
        intent.getStringExtra("type")?.let {
            type = it
        }

        // Both branches end in startApplyingIfNeeded; with no queued package, the app's own
        // package is used and the type is forced to "package".
        if (packageName.isNullOrEmpty()) {
            //check for a queued package and apply it
            ProUtils.getQueuePackage(applicationContext) { queuedPackage ->
                if (queuedPackage != null) {
                    packageName = queuedPackage
                } else {
                    packageName = getPackageName()
                    type = "package"
                }
                startApplyingIfNeeded(type)
            }
        } else {
            startApplyingIfNeeded(type)
        }
    }

    private fun startApplyingIfNeeded(initialType: String) {
        // With type "package", a package "x" that is not installed becomes the app's own package;
        // "system_theme" is kept even though it is not installed; other types keep packageName
        // without an install check.
        val finalPackage = when {
            initialType == "package" && packageName != null && packageName != "system_theme" && !isInstalled(
                packageName!!
            ) -> getPackageName()

            packageName != null -> packageName!!
            else -> getPackageName()
        }
        // "package" only when packageName is null, which is also when finalPackage is the app's
        // own package.
        val finalType = if (packageName == null) "package" else initialType

        // Stays true while applying; launchHome clears it before starting home and sets it again
        // if that start throws.
        Launcher.mShouldRestart = true
        DialogUtils.launchTheme(this, finalPackage)
        ApplyThemeController.start(this, finalPackage, finalType) { onThemeApplied() }
        attachToRunningTask()
    }

    private fun attachToRunningTask() {
        // Read once; when it is null, the icon is not set and only the progress bar follows
        // progress.
        val drawable = ApplyThemeController.getDrawable()
        drawable?.let {
            iconView.setImageDrawable(it)
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ApplyThemeController.progress.collect { p ->
                    progressBar.progress = p
                    drawable?.updateProgress(p)
                }
            }
        }
    }

    private fun onThemeApplied() {
        // On first launch only the flag is cleared and no broadcasts are sent; both paths then go
        // home.
        if (AppSettings.get().isAppFirstLaunch()) {
            AppSettings.get().setAppFirstLaunch(false)
        } else {
            sendBroadcast(
                Intent(
                    "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK"
                ).setPackage(getPackageName())
            )
            sendBroadcast(
                Intent(
                    "com.welrovan.smart.android.intent.action.THEME_CHANGED"
                ).setPackage(getPackageName())
            )
        }
        launchHome()
    }





    /**
     * Empty body without super, so back presses are ignored while the theme applies.
     */
    override fun onBackPressed() {
    }

    private fun launchHome() {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK together with CLEAR_TASK clears any existing task for the home activity before
        // it starts.
        home.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        Launcher.mShouldRestart = false
        // Sent on every call, including first launch.
        sendBroadcast(
            Intent(
                "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK"
            ).setPackage(getPackageName())
        )
        try {
            // Limited to this app, so only its own home activity can match.
            home.setPackage(getPackageName())
            startActivity(home)
        } catch (e: Exception) {
            Launcher.mShouldRestart = true
        } finally {

            // Runs whether or not startActivity threw, closing this activity and those below it in
            // the task with the same affinity.
            finishAffinity()
        }
    }
}
