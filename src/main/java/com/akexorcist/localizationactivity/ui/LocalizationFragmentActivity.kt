/*
 * Routes locale handling through a lazily created LocalizationActivityDelegate. The context,
 * application context and resources this activity returns are each passed through the delegate,
 * and onCreate and onResume forward to it. onCreate registers the activity as the delegate's
 * locale listener before super.onCreate. On first creation it then locks non-tablet screens to
 * portrait unless skipOrientation says otherwise. It also keeps screen-type fields that
 * onUpdateScreenType sets, and helpers for window size and fold posture.
 */
package com.akexorcist.localizationactivity.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.welrovan.smart.android.ui.BasicActivity
import com.welrovan.smart.android.ui.WindowBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class LocalizationFragmentActivity : AppCompatActivity(), OnLocaleChangedListener {
    /**
     *
     * Delegate for handling Locale and Language.
     */
    private val localizationDelegate: LocalizationActivityDelegate by lazy {
        // Built on first access, which is attachBaseContext through delegateBaseContext, so it
        // already exists before onCreate runs.
        LocalizationActivityDelegate(this)
    }
    open fun skipOrientation() : Boolean {
        // True only on exactly API 26; onCreate then leaves requestedOrientation as it is.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O
    }
    /**
     *
     * @see android.app.Activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Zero means no custom theme, so setTheme is skipped.
        onCreate(savedInstanceState, 0)
    }

    //region Overridden Methods

    /**
     *
     * @see android.app.Activity
     */
    protected open fun onCreate(savedInstanceState: Bundle?, customThemeRes: Int) {
        localizationDelegate.addOnLocaleChangedListener(this)
        localizationDelegate.onCreate()
        if (customThemeRes != 0) {
            // Set before super.onCreate so the theme is in place before the superclass sets up the
            // window and any views.
            setTheme(customThemeRes)
        }
        super.onCreate(savedInstanceState)
        // Only on a fresh start; a restore from saved state does not set the orientation request
        // again.
        if (savedInstanceState == null) {
            if (!skipOrientation())
                requestedOrientation =
                    if (isTablet()) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun isTablet(): Boolean {
        // Masking leaves only the size class; large and xlarge count as tablet and keep any
        // orientation, while small and normal are forced to portrait.
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    /**
     * Stays -1 until onUpdateScreenType is called.
     */
    var numColumns = -1
    var isFoldable = true

    /**
     * savedInstanceState is not used here and is only passed on to overrides.
     */
    protected open fun onUpdateScreenType(column: Int, foldable: Boolean, savedInstanceState: Bundle?) {
        this.numColumns = column
        this.isFoldable = foldable
    }

   fun readWindowListener(savedInstanceState: Bundle?) {
           // repeatOnLifecycle runs the block each time the activity reaches STARTED and cancels
           // it when it falls below, so the block restarts after every stop and start; each call
           // to this method launches another such loop.
           lifecycleScope.launch(Dispatchers.Main) {
                lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    readWindowListenerBlock(this@LocalizationFragmentActivity, savedInstanceState)
                }
            }


    }
    fun isTableTopPosture(foldFeature: FoldingFeature?): Boolean {
       // A null feature gives false; otherwise both half-opened and a horizontal hinge are
       // required.
       return foldFeature != null &&
                foldFeature.state == FoldingFeature.State.HALF_OPENED &&
                        foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL
    }


    protected open fun getMultiWindowDisplaySize(): WindowBounds {
        if (BasicActivity.ATLEAST_R) {
            // On older versions the default display's size is used as a rect from the origin, and
            // the second rect is left empty.
            return WindowBounds.fromWindowMetrics(windowManager.currentWindowMetrics)
        } else {
            val display = windowManager.defaultDisplay

            val point = Point()
            display.getSize(point)
            return WindowBounds(Rect(0, 0, point.x, point.y), Rect())
        }

    }

    /**
     *
     * @see android.app.Activity
     */
    override fun onResume() {
        super.onResume()
        // The delegate's resume step runs after the superclass resume.
        localizationDelegate.onResume(this)
    }


    override fun attachBaseContext(newBase: Context) {
        // Goes through the open delegateBaseContext so subclasses can replace the wrapping of the
        // base context.
        super.attachBaseContext(delegateBaseContext(newBase))
    }

    open fun delegateBaseContext(context: Context): Context {
        return localizationDelegate.attachBaseContext(context)
    }

    /**
     *
     * @see Context
     */
    override fun getBaseContext(): Context {
        val baseContext = super.getBaseContext()
        // The base context is passed through the delegate's getApplicationContext, the same call
        // used for the application context below.
        return localizationDelegate.getApplicationContext(baseContext)
    }

    /**
     *
     * @see ContextWrapper
     */
    override fun getApplicationContext(): Context {
        val appContext = super.getApplicationContext()
        return localizationDelegate.getApplicationContext(appContext)
    }

    /**
     *
     * @see Context
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        return localizationDelegate.getResources(resources)
    }
    /**
     * Empty hooks for subclasses; registered as the delegate's listener in onCreate.
     */
    override fun onBeforeLocaleChanged() {

    }

    override fun onAfterLocaleChanged() {

    }

    //endregion
}
