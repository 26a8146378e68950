package com.welrovan.smart.android

import android.app.Activity
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.booster.WaveDrawable
import com.welrovan.smart.android.core.utils.ThemeColors
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.utils.UIHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ApplyThemeController {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _progress = MutableStateFlow(0)
    val progress: StateFlow<Int> = _progress

    private var job: Job? = null

    fun isRunning(): Boolean = job?.isActive == true

    private var waveDrawable: WaveDrawable? = null

    private var packageName: String? = null
    private var type: String? = null

    /**
     * Held weakly so the singleton does not keep a finished activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null

    /** Run on the main thread when the theme is applied; a recreated activity replaces it (attach). */
    private var onComplete: (() -> Unit)? = null

    private var counter = 0
    private var progressCount = 0

    fun start(
        activity: Activity,
        packageName: String,
        type: String,
        onComplete: () -> Unit
    ) {

        // A second call while a job is active is ignored, so its onComplete is never invoked.
        if (isRunning()) return

        val applicationContext = activity.applicationContext
        this.activityRef = WeakReference(activity)
        this.onComplete = onComplete
        this.packageName = packageName
        this.type = type

        println("packageName=> $packageName -$type ")

        counter = 0
        progressCount = 0

        waveDrawable = WaveDrawable(
            ContextCompat.getDrawable(
                applicationContext, com.welrovan.smart.android.core.R.drawable.animation_logo_67
            )
        )

        job = scope.launch {

            try {

                CustomIconUtils.setCurrentPack(applicationContext, packageName, type)
                counter = 1

                // Moves the bar from 1 to 5 in 20 ms steps, about 100 ms in all.
                if (progressCount < 5) {
                    delay(20)
                    while (true) {
                        progressCount++
                        _progress.value = progressCount
                        if (progressCount >= 5) break
                        delay(20)
                    }
                }

                ThemeUtils.get().addToQueueData(applicationContext, "")

                withActivity {
                    CustomIconUtils.applyIconPack(it) {
                        counter++
                    }
                }

                // Keeps ticking until the bar has passed 60 and the icon-pack callback has raised
                // counter to 2; if that callback never fires, this loop never ends and onComplete
                // is never called.
                while ((progressCount < 60 || counter < 2)) {
                    delay(30)
                    progressCount++
                    _progress.value = progressCount
                }

                if (packageName != "system_theme") {
                    // A downloaded theme's visuals (its wallpaper too) are read from its download folder.
                    if (type == "diy") DyThemesDatabase.getDatabase(applicationContext).dyThemesDao()
                        .getTheme(packageName)?.let { UIHelper.loadTheme(applicationContext, it) {} }
                    withActivity { current ->
                        CustomIconUtils.setCurrentWallpaper(current) {
                            counter++
                            if (packageName == applicationContext.packageName) {
                                ThemeColors.resetColorsDefault(applicationContext)
                            } else {
                                ThemeColors.resetColors(current)
                            }
                        }
                    }
                } else {
                    // system_theme sets no wallpaper, so the step is counted here to keep the
                    // final loop's counter < 3 check reachable.
                    counter++
                }

                // Runs to at least 101 and waits for counter 3, which comes from the wallpaper
                // callback or from the system_theme branch; the value can go past 100 if a
                // callback is slow.
                while (progressCount <= 100 || counter < 3) {
                    delay(30)
                    progressCount++
                    _progress.value = progressCount
                }

            } catch (_: Exception) {
                // Any failure skips straight to cleanup and completion
            }

            // The reference is dropped on both the success and the failure path before completion.
            activityRef?.clear()
            activityRef = null

            withContext(Dispatchers.Main) {
                this@ApplyThemeController.onComplete?.invoke()
                this@ApplyThemeController.onComplete = null
            }
        }

    }

    /** A recreated activity takes over from the destroyed one: the steps left run with it and it completes. */
    fun attach(activity: Activity, onComplete: () -> Unit) {
        activityRef = WeakReference(activity)
        this.onComplete = onComplete
    }

    /**
     * Runs the block with the live activity. A recreated activity attaches just after the old one
     * is destroyed, so a gone activity is waited for (up to 3 s); only then is the block skipped,
     * and the counter step its callback would add is counted here so that the waits still end.
     */
    private suspend inline fun withActivity(block: (Activity) -> Unit) {
        repeat(100) {
            activityRef?.get()?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    block(it)
                    return
                }
            }
            delay(30)
        }
        counter++
    }

    fun getDrawable() = waveDrawable

}
