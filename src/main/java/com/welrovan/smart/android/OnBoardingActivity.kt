/*
 * Runs a four-page first-run flow (agreement, permissions, optional folder setup, then wallpaper
 * and icon-pack choice) before starting the home screen. currentStep records the page shown; the
 * showStep methods toggle container visibility, and onBackPressed walks the steps backwards.
 * Moving from step 2 to step 3 goes through animateToStep3, which plays the logo animation in
 * reverse and is deferred while isLoadingReferrerPackage is true, until onSuccessLoadingPackage
 * replays it. Permission outcomes arrive through onRequestPermissionsResult, onActivityResult and
 * onResume (via handlePostStorage); each may request again or advance. When themePackage is
 * non-empty and differs from this app's package, the exit paths hand off to ApplyThemeActivity;
 * otherwise apply stores the icon pack and open launches the home intent and finishes.
 */
package com.welrovan.smart.android

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.core.R as CoreR
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.blur.ImageUtils
import com.welrovan.smart.android.core.utils.ThemeColors
import com.welrovan.smart.android.diy.Tool
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.dytheme.utils.ProUtils
import com.welrovan.smart.android.ob.FoldersAdapter
import com.welrovan.smart.android.ob.OBUtils
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.utils.AnimateBitmap
import com.welrovan.smart.android.utils.ConsentHelper
import com.welrovan.smart.android.utils.Executors
import com.welrovan.smart.android.utils.LooperExecutor
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.utils.SplashThemeUtils
import com.welrovan.smart.android.utils.TaskWorker

/**
 * Implements PermissionUtils.IOnPermissionActivity, but its two hook methods decline every result.
 * The real handling is in the standard onRequestPermissionsResult and onActivityResult overrides
 * further down.
 */
class OnBoardingActivity : LocalizationFragmentActivity(), PermissionUtils.IOnPermissionActivity {

    /**
     * Re-entry guard for skipAll(), and onBackPressed ignores back while it is set. It is cleared
     * right away when skipping from a step other than 2, or else when the reverse logo animation
     * ends.
     */
    private var skipAll = false
    /**
     * True while a reverse logo transition (to step 3 or skip-all) is running. It blocks a second
     * transition from starting and makes onBackPressed ignore back.
     */
    private var starting = false
    /**
     * Set by the consent form callback, so later taps on start go straight to postConsent without
     * showing the form again.
     */
    private var hasConsentDone = false
    /**
     * While true, animateToStep3 shows the loader and defers instead of moving on.
     * onSuccessLoadingPackage clears it.
     */
    var isLoadingReferrerPackage: Boolean = false
    /**
     * Records that animateToStep3 was deferred, so onSuccessLoadingPackage replays it exactly once
     * and the loader is made visible only on the first deferral.
     */
    private var awaitingLoadingPackageToAnimate = false
    /**
     * Filled by the ProUtils queue callback in onCreate and by onSuccessLoadingPackage. A
     * non-empty value other than packageName sends afterStep3, animateToStep3 and
     * openApplyActivity to ApplyThemeActivity.
     */
    protected var themePackage: String? = null

    // --- Views ---
    private val welcomeContainer by lazy { findViewById<FrameLayout>(R.id.linear_welcome) }
    private val imageLogo by lazy { findViewById<ImageView>(R.id.splash_image) }
    private val header1 by lazy { findViewById<LinearLayout>(R.id.header_1) }
    private val header2 by lazy { findViewById<LinearLayout>(R.id.header_2) }
    private val centerPage1 by lazy { findViewById<LinearLayout>(R.id.center_page1) }
    private val centerPage2 by lazy { findViewById<LinearLayout>(R.id.center_page2) }
    private val footerPage1 by lazy { findViewById<LinearLayout>(R.id.lin_footer_page1) }
    private val footerPage2 by lazy { findViewById<LinearLayout>(R.id.lin_footer_page2) }
    private val page3 by lazy { findViewById<LinearLayout>(R.id.page_3) }
    private val page4 by lazy { findViewById<View>(R.id.page_4) }
    private val back by lazy { findViewById<View>(R.id.back_step) }
    private val skipFinish by lazy { findViewById<View>(R.id.btn_finish_all) }
    private val btnStart by lazy { findViewById<Button>(R.id.btn_start) }
    private val btnAllow by lazy { findViewById<Button>(R.id.btn_allow) }
    private val btnSkipPermission by lazy { findViewById<Button>(R.id.btn_skip_permission) }
    private val cbAgreement by lazy { findViewById<CheckBox>(R.id.cb_agr) }
    private val cbFolder by lazy { findViewById<CheckBox>(R.id.cb_folder) }
    private val cbLockScreen by lazy { findViewById<CheckBox>(R.id.cb_lock_screen) }
    private val loader by lazy { findViewById<View>(R.id.loading_progress_bar) }
    private val linFolderContent by lazy { findViewById<View>(R.id.lin_folder_content) }

    /**
     * One animator is shared by every transition. It runs forward once in setupListeners and in
     * reverse for step 3 and skip-all, and each caller replaces the end listener before calling
     * start().
     */
    private val animateBitmap by lazy { AnimateBitmap(this, imageLogo, 67, 35) }

    /**
     * Defaults to this app's own pack string. The icon-pack switch on step 4 flips it to
     * "system_theme", and it is the value handed to apply().
     */
    private var selectedIconPack = "com.welrovan.smart.android"
    /**
     * Ranges from 1 to 4 and matches the visible page. onBackPressed, postConsent, skipAll and
     * animateToStep3 all branch on it.
     */
    private var currentStep = 1
    /**
     * Sent as the "type" extra to ApplyThemeActivity. onSuccessLoadingPackage replaces it whenever
     * a package arrives.
     */
    private var themeType: String = "package"

    /**
     * Mirrors the step-4 wallpaper switch. When true, the finish button sets the bundled wallpaper
     * before applying the pack.
     */
    private var updateWallpaper = true

    /**
     * Set when the storage dialog has started a permission request. handlePostStorage consumes it
     * once, on the next onResume or on the storage result.
     */
    private var permissionRequested = false

    // --- Permission flags ---
    private var requested = false
    /**
     * Marks that the storage prompt came from the skip-all button, so a grant resumes skipAll
     * instead of moving to step 3. The allow and skip-permission buttons clear it.
     */
    private var requestedSkipAll = false

    /**
     * Does nothing below API 23. Continue asks PermissionUtils.onWallpaperPermission: a true
     * result marks a pending request, and a false result moves straight to step 3. Cancel closes
     * the dialog and leaves every flag as it was.
     */
    fun alertStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        AlertDialog.Builder(ContextThemeWrapper(this, CoreR.style.ConsentDialogTheme))
                .setTitle(getString(CoreR.string.permission_dialog_title) + " " + getString(CoreR.string.permission_title_storage))
                .setMessage(CoreR.string.permission_desc_storage)
                .setPositiveButton(CoreR.string.btn_continue) { _, _ ->
                    if (PermissionUtils.onWallpaperPermission(this)) {
                        // The outcome is picked up later in handlePostStorage, from onResume or
                        // from the storage branch of onRequestPermissionsResult.
                        permissionRequested = true
                        // Unchecking the lock-screen box makes later hasPermissions and
                        // requestPermission calls use the no-lock permission set.
                        cbLockScreen.isChecked = false
                    } else {
                        animateToStep3()
                    }
                }
                .setNegativeButton(CoreR.string.btn_cancel, null)
                .create()
                .show()
    }

    override fun onResume() {
        super.onResume()
        // Finishes a storage request started from the dialog once the system permission screen
        // returns control.
        handlePostStorage()
    }

    override fun onRequestPermissionsResultHandle(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray): Boolean {
        return false
    }

    override fun onActivityResultHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Runs only once per pending request because the flag is cleared first. For example, if the
     * storage result path calls this and onResume follows, the second call returns early. Denied
     * storage leaves the user on the current page. A grant resumes skipAll when it started there,
     * and otherwise moves to step 3.
     */
    private fun handlePostStorage() {
        if (!permissionRequested) return

        permissionRequested = false
        // From here on, permission helpers get requested = true, which is the mode used after a
        // first request.
        requested = true

        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (!granted) return

        if (requestedSkipAll) {
            requestedSkipAll = false
            skipAll()
        } else {
            animateToStep3()
        }
    }

    private fun initDark() {
        try {
            val config = this.resources.configuration
            // Masks uiMode down to its night bits, so only an explicit night-yes configuration
            // counts as dark.
            val isDark = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val sh = applicationContext.getSharedPreferences("_theme", Context.MODE_PRIVATE)
            // commit() writes synchronously, so the flag is stored before the theme and layout are
            // set up. Any failure is swallowed and startup continues.
            sh.edit().putBoolean("dark", isDark).commit()
        } catch (ignored: Exception) {
        }
    }

    // --- Lifecycle ---

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setTheme and super.onCreate so the stored dark flag reflects the launch
        // configuration.
        initDark()
        // The splash theme must be set before super.onCreate and setContentView to take effect for
        // this window.
        setTheme(CoreR.style.SplashTheme)
        super.onCreate(savedInstanceState)
        AppSettings.initInstance(this.applicationContext)
        setContentView(R.layout.activity_onboarding)
        // The callback stores the queued package even when it is null or empty. Only a non-empty
        // result sets the icon pack, and it sets it to this app's own packageName rather than the
        // queued value.
        ProUtils.getQueuePackage(this) { packs: String? ->
            this.themePackage = packs
            if (packs.isNullOrEmpty()) return@getQueuePackage
            AppSettings.get().setIconPack(packageName)
        }
        TaskWorker.scheduleFirstRun(applicationContext)
        setupViews()
        setupListeners()
        // Onboarding always starts on the welcome page, whatever state was saved.
        showStep1()
    }

    private fun setupViews() {
        // LinkMovementMethod makes the links in the agreement text tappable. Turning off
        // long-click and focus keeps the text from being selected or focused.
        findViewById<TextView>(R.id.textview_agreement).apply {
            isLongClickable = false
            isFocusable = false
            isFocusableInTouchMode = false
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun setupListeners() {
        // The first forward run ends on a fixed logo frame. animateToStep3 and skipAll later swap
        // this listener for their own.
        animateBitmap.setOnAnimationEndListener(object : AnimateBitmap.OnAnimationEndListener {
            override fun onAnimationEnd() {
                imageLogo.setImageResource(CoreR.drawable.animation_logo_67)
            }
        })
        animateBitmap.start()
        findViewById<View>(R.id.btn_permission_read).setOnClickListener {
            // The read-more dialog's onNext calls start(), which takes the same path as tapping
            // the skip-permission button.
            PermissionUtils.showReadMoreDialog(this, object : PermissionUtils.SplashCallback {
                override fun onNext() {
                    start()
                }
            })
        }
        back.setOnClickListener { onBackPressed() }
        btnStart.setOnClickListener { onLaunch() }
        // Clears requestedSkipAll so a storage grant that follows leads to step 3. The button
        // advances directly when everything is already granted and requests permissions otherwise.
        btnAllow.setOnClickListener {
            requestedSkipAll = false
            if (hasPermissions()) {
                animateToStep3()
            } else {
                requestPermission()
            }
        }
        skipFinish.setOnClickListener {
            // Skipping turns off the lock screen, so only the storage permission can hold the user
            // back.
            if (cbLockScreen.isChecked) cbLockScreen.isChecked = false
            // The range M..<TIRAMISU covers API 23 through 32, the only levels where this screen
            // asks for READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..<Build.VERSION_CODES.TIRAMISU &&
                    !PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Set before the dialog so handlePostStorage resumes skipAll after a grant.
                requestedSkipAll = true
                alertStoragePermission()
                return@setOnClickListener
            }
            skipAll()
        }
        btnSkipPermission.setOnClickListener {
            requestedSkipAll = false
            if (cbLockScreen.isChecked) cbLockScreen.isChecked = false
            // S_V2 is API 32, so this is the complement of the 23–32 storage range. For example,
            // API 33 goes straight to step 3, while API 30 without storage shows the dialog first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                animateToStep3()
            } else if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                alertStoragePermission()
            } else {
                animateToStep3()
            }
        }
    }

    private fun onLaunch() {
        // Nothing proceeds until the agreement box is checked; otherwise the user only sees a
        // toast.
        if (!cbAgreement.isChecked) {
            Toast.makeText(this, CoreR.string.ob_toast_agreement, Toast.LENGTH_SHORT).show()
            return
        }
        SplashThemeUtils.onInit(this)
        // The consent form runs at most once per activity instance. Its callback sets
        // hasConsentDone and then continues with postConsent.
        if (hasConsentDone) postConsent() else ConsentHelper.initConsentForm(this) { _ -> hasConsentDone = true; postConsent() }
    }

    private fun postConsent() {
        // There are three outcomes. If permissions are already held, the flow goes to step 3. If
        // the user is already on step 2, which means start was tapped there, it requests
        // permissions. Otherwise, which means the tap came from step 1, it only shows the
        // permission page.
        if (hasPermissions()) animateToStep3()
        else if (currentStep == 2) requestPermission()
        else showStep2()
    }

    // --- Permission ---

    private fun hasPermissions(): Boolean {
        // The lock-screen box decides which permission set counts. The requested flag is passed so
        // the helpers can behave differently after a first request.
        return if (cbLockScreen.isChecked) PermissionUtils.hasAllPermission(this, requested)
        else PermissionUtils.hasAllPermissionNoLock(this, requested)
    }

    fun requestPermission() {
        if (cbLockScreen.isChecked) {
            // In lock mode, normal permissions are requested first. The skip fallback is passed
            // only after an earlier request (requested is true), so a first refusal has no
            // fallback.
            if (!PermissionUtils.hasAllPermissionEnabled(this, requested)) {
                PermissionUtils.requestAllNormalPermissions(
                        this, requested,
                        if (requested) Runnable { btnSkipPermission.performClick() } else null
                )
            } else {
                // Once the normal permissions are enabled, the alert covers the remaining special
                // permissions, and its callback takes the skip-permission path.
                PermissionUtils.openOtherPermissionAlert(
                        activity = this
                ) {
                    btnSkipPermission.performClick()
                }
            }
        } else {
            PermissionUtils.onApplyAllPermissionRequestNoLock(
                    this, requested, if (!needStorage()) Runnable { btnSkipPermission.performClick() } else null
            )
        }
        // Set after the call, so the first requestPermission sees false and every later one sees
        // true.
        requested = true
    }

    // --- Steps ---

    private fun showStep1() {
        currentStep = 1
        // Back and skip-all are hidden on the first page; there is nothing to go back to or skip
        // yet.
        skipFinish.visibility = View.GONE
        back.visibility = View.GONE
        welcomeContainer.visibility = View.VISIBLE
        header1.visibility = View.VISIBLE
        header2.visibility = View.GONE
        centerPage1.visibility = View.VISIBLE
        centerPage2.visibility = View.GONE
        footerPage1.visibility = View.VISIBLE
        footerPage2.visibility = View.GONE
        page3.visibility = View.GONE
        page4.visibility = View.GONE
    }

    private fun showStep2() {
        currentStep = 2
        back.visibility = View.VISIBLE
        skipFinish.visibility = View.VISIBLE
        welcomeContainer.visibility = View.VISIBLE
        header1.visibility = View.GONE
        header2.visibility = View.VISIBLE
        centerPage1.visibility = View.GONE
        centerPage2.visibility = View.VISIBLE
        footerPage1.visibility = View.GONE
        footerPage2.visibility = View.VISIBLE
        // Resets the alpha because animateToStep3 fades footerPage2 to 0, and going back from step
        // 3 would otherwise show an invisible footer.
        footerPage2.alpha = 1f
        page3.visibility = View.GONE
        page4.visibility = View.GONE
    }

    private fun inflateViewStub(viewStub: ViewStub?): Boolean {
        // A stub that still has a parent has not been inflated; inflate() replaces it in the
        // hierarchy. A null stub (for example, once the id no longer resolves after inflation)
        // also yields false, so this returns true only on the first inflation.
        return if (viewStub?.parent != null) {
            Log.d("ViewStub", "Inflated the ViewStub")
            viewStub.inflate()
            true
        } else {
            Log.d("ViewStub", "ViewStub is already inflated.")
            false
        }
    }

    private fun preStep3() {
        val isShown = inflateViewStub(findViewById(R.id.vs_page3))
        // Setup runs only on the first inflation, so going back to step 3 keeps the existing
        // folder list and listener.
        if (!isShown) return
        linFolderContent.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the folder area's layout space when the box is
        // unchecked.
        cbFolder.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) {
                if (linFolderContent.visibility != View.VISIBLE) linFolderContent.visibility = View.VISIBLE
                findViewById<View>(R.id.lin_folder).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.lin_folder).visibility = View.INVISIBLE
                linFolderContent.visibility = View.INVISIBLE
            }
        }
        val folderList = findViewById<RecyclerView>(R.id.folderList)
        val foldersAdapter = FoldersAdapter()
        // The grid starts with 4 columns and is corrected once the device column count is known.
        val gridLayoutManager = GridLayoutManager(this@OnBoardingActivity, 4)
        folderList.layoutManager = gridLayoutManager
        folderList.adapter = foldersAdapter
        // The column count and the app list load on the IO thread. The result is applied on the
        // main thread only if the activity is not finishing or destroyed.
        AppExecutors.executeOnIoThread {
            val deviceCol = DeviceProfile.getDesktopColumns(this)
            val appsList = OBUtils.getAllApps(this)
            AppExecutors.executeOnMainThread {
                if (!this.isFinishing && !this.isDestroyed) {
                    loader.visibility = View.GONE
                    // With 5 device columns, the span becomes 5 and setApps receives 15; with 4
                    // columns, no relayout is needed and setApps receives 12.
                    if (deviceCol != 4) {
                        gridLayoutManager.spanCount = deviceCol
                        gridLayoutManager.requestLayout()
                    }
                    foldersAdapter.setApps(appsList, deviceCol * 3)
                }
            }
        }
    }

    private fun showStep3() {
        // The welcome container holds pages 1 and 2, so hiding it and showing page3 switches the
        // whole screen.
        currentStep = 3
        welcomeContainer.visibility = View.GONE
        page3.visibility = View.VISIBLE
        page4.visibility = View.GONE
        skipFinish.visibility = View.VISIBLE
        loader.visibility = View.GONE
        imageLogo.setImageResource(CoreR.drawable.animation_logo_67)
        // The click listener is set again on each call and replaces the previous one, so repeat
        // visits do not stack handlers.
        findViewById<View>(R.id.btn_add_apps).setOnClickListener {
            afterStep3()
        }
    }

    private fun afterStep3() {
        val sh = getSharedPreferences("smart_folder", Context.MODE_PRIVATE)
        sh.edit().apply {
            // Stored inverted: a checked folder box writes false and an unchecked one writes true
            // under "folder_loaded_5".
            putBoolean("folder_loaded_5", !cbFolder.isChecked)
            apply()
        }
        // A pending theme package takes priority over step 4: the user is sent to
        // ApplyThemeActivity and this activity finishes.
        if (!themePackage.isNullOrEmpty() && themePackage != packageName) {
            startActivity(
                    Intent(this, ApplyThemeActivity::class.java)
                            .putExtra("package", themePackage)
                            .putExtra("type", themeType)
            )
            finish()
            return
        }
        // Step 4 appears only with the default icon pack, when the intro flag is not dismissed and
        // CustomIconUtils allows wallpapers. Otherwise the launcher opens directly.
        if (shouldShowIntroScreen() && CustomIconUtils.isWallpaperAllowed(this)) {
            showStep4()
            return
        }
        open()
    }

    private fun showStep4() {
        // Visibility and currentStep are set before the inflation check, so returning to step 4
        // still shows the page.
        page4.visibility = View.VISIBLE
        page3.visibility = View.GONE
        skipFinish.visibility = View.GONE

        val isShown = inflateViewStub(findViewById(R.id.vs_page4))
        loader.visibility = View.GONE
        currentStep = 4

        // The finish listener and theme previews are wired only on the first inflation.
        if (!isShown) return

        findViewById<View>(R.id.btn_finish_wallpaper).apply {
            setOnClickListener {
                // The loader stays visible until open() finishes this activity.
                loader.visibility = View.VISIBLE
                if (updateWallpaper) {
                    AppExecutors.executeOnIoThread {
                        // Icon colours reset and the pack is applied only after the wallpaper id
                        // callback fires. If setting the wallpaper throws, the callback still
                        // runs.
                        updateWallpaper { // callback
                            ThemeColors.resetColorsDefault(applicationContext)
                            apply(selectedIconPack)
                        }
                    }
                } else {
                    // With the wallpaper switch off, the pack is applied on the IO thread and the
                    // wallpaper is left untouched.
                    AppExecutors.executeOnIoThread { apply(selectedIconPack) }
                }
            }
        }

        setupThemeOptions()
    }

    // --- Back ---

    override fun onBackPressed() {
        // Ignore back while the referral package is loading or a transition is running
        if (isLoadingReferrerPackage || starting || skipAll) return

        // Each step goes back one page; for example, step 4 goes to showStep3, which does not run
        // preStep3 again. Step 1 falls through to the default back behaviour.
        when (currentStep) {
            2 -> showStep1()
            3 -> showStep2()
            4 -> showStep3()
            else -> super.onBackPressed()
        }
    }

    // --- Permission results ---

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are handled only when PermissionUtils.onRequestPermissionsResult returns true
        // for this request.
        if (PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            // The storage request's result is routed through handlePostStorage rather than the
            // general permission chain.
            if (PermissionUtils.REQUEST_STORAGE == requestCode) {
                if (ContextCompat.checkSelfPermission(
                                this, Manifest.permission.READ_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED) {
                    // A denied storage result stops here, leaving the user on the current page.
                    handlePostStorage()
                }
                return
            }
            // In lock mode, the remaining normal permissions are requested again with a skip
            // fallback, or, once those are enabled, the special-permission alert opens with an
            // empty callback.
            requested = true
            if (cbLockScreen.isChecked) {
                if (!PermissionUtils.hasAllPermissionEnabled(this, true)) {
                    PermissionUtils.requestAllNormalPermissions(
                            this,
                            true
                    ) { btnSkipPermission.performClick() }
                } else {
                    PermissionUtils.openOtherPermissionAlert(
                            activity = this
                    ) {}
                }
            } else if (!PermissionUtils.hasAllPermissionNoLock(this, true)) {
                requested = true
                // In no-lock mode, permissions are requested again while any is missing, and the
                // flow advances to step 3 once all are granted.
                PermissionUtils.onApplyAllPermissionRequestNoLock(
                        this,
                        true,
                        if (!needStorage()) Runnable { btnSkipPermission.performClick() } else null
                )
            } else {
                animateToStep3()
            }
        }
    }

    // --- Skip ---

    private fun skipAll() {
        // Repeated taps while a skip is in progress return at once.
        if (skipAll) return
        skipAll = true

        // From steps 1, 3 or 4, skip-all clears the flag and opens the apply path with no
        // animation.
        if (currentStep != 2) {
            skipAll = false
            openApplyActivity()
            return
        }

        if (starting) return
        starting = true

        // Fades the skip button and reverses the logo. The real exit waits for the animation end
        // listener below.
        skipFinish.animate().alpha(0f).setDuration(300L).start()
        animateBitmap.setReversing(true)

        animateBitmap.setOnAnimationEndListener(object : AnimateBitmap.OnAnimationEndListener {
            override fun onAnimationEnd() {
                imageLogo.setImageResource(CoreR.drawable.animation_logo_1)
                starting = false
                skipAll = false  // reset flag after animation completes
                // Alpha goes back to 1 while the button stays INVISIBLE, so the next showStep2 or
                // showStep3 makes it visible at full opacity.
                skipFinish.alpha = 1f
                skipFinish.visibility = View.INVISIBLE
                openApplyActivity()
            }
        })
        animateBitmap.start()
    }

    // --- Animation to Step 3 ---

    private fun animateToStep3() {
        // While the referral package is loading, the loader appears only on the first deferral and
        // awaitingLoadingPackageToAnimate is set, so onSuccessLoadingPackage can call this again.
        if (isLoadingReferrerPackage) {
            println("Waiting referral package")
            if (!awaitingLoadingPackageToAnimate) {
                println(" loading started")
                loader.visibility = View.VISIBLE
            }
            println("already loading started")
            awaitingLoadingPackageToAnimate = true
            return
        }

        // A pending theme package skips the folder step and hands off to ApplyThemeActivity.
        if (!themePackage.isNullOrEmpty() && themePackage != packageName) {
            startActivity(
                    Intent(this, ApplyThemeActivity::class.java)
                            .putExtra("package", themePackage)
                            .putExtra("type", themeType)
            )
            finish()
            return
        }

        // A transition already in progress wins; duplicate calls from permission callbacks return
        // here.
        if (starting) return
        starting = true

        // When already on step 3, the steps are redrawn without the logo animation.
        if (currentStep == 3) {
            starting = false
            showStep3()
            return
        }

        // The footer fades and step 3 is inflated and loaded while the logo plays in reverse, so
        // the list can be ready when showStep3 runs.
        footerPage2.animate().alpha(0f).setDuration(300L).start()
        preStep3()
        skipFinish.visibility = View.INVISIBLE
        animateBitmap.setReversing(true)

        // The lock screen is turned on only when its box is checked and
        // PermissionUtils.canDrawLock allows it.
        if (cbLockScreen.isChecked && PermissionUtils.canDrawLock(this)) {
            LockSetting.init(this.applicationContext)
            LockSetting.get().setLockScreenEnable(true)
        }

        // The page switches only when the animation ends, and starting is cleared there so back
        // works again.
        animateBitmap.setOnAnimationEndListener(object : AnimateBitmap.OnAnimationEndListener {
            override fun onAnimationEnd() {
                imageLogo.setImageResource(CoreR.drawable.animation_logo_1)
                starting = false
                showStep3()
            }
        })
        animateBitmap.start()
    }

    fun start() {
        // Gives outside callers such as the read-more dialog the same storage check and step-3
        // path as the skip-permission button.
        btnSkipPermission.performClick()
    }

    /**
     * True only on API 23–32 when checkPermission reports DISABLE. Other states, or other API
     * levels, mean no storage is needed.
     */
    private fun needStorage(): Boolean =
            Build.VERSION.SDK_INT in Build.VERSION_CODES.M..<Build.VERSION_CODES.TIRAMISU &&
                    PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PermissionUtils.PermissionState.DISABLE

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // In lock mode, while permissions are still missing, the screens are walked in a fixed
        // order: overlay, write settings, accessibility, notification.
        if (cbLockScreen.isChecked) {
            if (!PermissionUtils.hasAllPermission(this, true)) {
                // Each screen opens only when requestCode is below that screen's request constant.
                // Returning from a later screen therefore does not reopen an earlier one, which
                // relies on the numeric order of those constants.
                if (!PermissionUtils.canDraw(this) && requestCode < PermissionUtils.REQUEST_OVERLAY) {
                    PermissionUtils.startOverdraw(this)
                    return
                }
                if (!PermissionUtils.canWrite(this) && requestCode < PermissionUtils.REQUEST_WRITE) {
                    PermissionUtils.startWrite(this)
                    return
                }
                if (!AccessibilityUtils.isAccessibilityServiceEnabled(this) && requestCode < PermissionUtils.REQUEST_ACCESSIBILITY) {
                    PermissionUtils.showAccessibilityDialog(
                            activity = this,
                    ) {}
                    return
                }
                if (!PermissionUtils.hasNotification(this) && requestCode < PermissionUtils.REQUEST_NOTIFICATION) {
                    PermissionUtils.showNotificationDialog(
                            activity = this
                    ) {}
                }
                // While lock-mode permissions are still incomplete, the user stays on the current
                // page even if no screen was opened.
                return
            }
        }
        // Outside lock mode, or once everything is granted, storage is still required on API 23–32
        // before the flow moves to step 3.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..<Build.VERSION_CODES.TIRAMISU &&
                !PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            alertStoragePermission()
            return
        }
        animateToStep3()
    }

    fun onSuccessLoadingPackage(pack: String?, type: String) {
        // A null package keeps any earlier themePackage and themeType; the loading state is
        // cleared either way.
        if (pack != null) {
            Log.d("Splash", "Theme Loaded:=>$pack")
            themePackage = pack
            themeType = type
        }
        isLoadingReferrerPackage = false
        // Replays the step-3 transition only when animateToStep3 had actually been deferred.
        if (awaitingLoadingPackageToAnimate) {
            println("Referral package loading done")
            awaitingLoadingPackageToAnimate = false
            animateToStep3()
        }
    }

    // --- Apply & Open ---

    private fun openApplyActivity() {
        // The loader appears at once because apply runs on the IO thread and open() may take time.
        loader.visibility = View.VISIBLE
        if (!themePackage.isNullOrEmpty() && themePackage != packageName) {
            startActivity(
                    Intent(this, ApplyThemeActivity::class.java)
                            .putExtra("package", themePackage)
                            .putExtra("type", themeType)
            )
            finish()
            return
        }
        AppExecutors.executeOnIoThread { apply(selectedIconPack) }
    }

    private fun apply(themePackName: String) {
        // The first-launch flag is read before anything writes to settings; open() later sets it
        // to false.
        val isFirstLaunch = AppSettings.get(this).isAppFirstLaunch()
        AppSettings.get().setIconPack(themePackName)

        if (isFirstLaunch) {
            // On first launch, the LauncherAppState instance is obtained and the current pack is
            // recorded. The pack is then applied on a new "launcher-loader" looper thread, and
            // open() is posted to the UI thread from the apply callback.
            LauncherAppState.getInstance(this.applicationContext)
            CustomIconUtils.setCurrentPack(this.applicationContext, themePackName, "package")
            LooperExecutor(Executors.createAndStartNewLooper("launcher-loader"))
                    .execute {
                        CustomIconUtils.applyIconPack(
                                this.applicationContext
                        ) { runOnUiThread { open() } }
                    }
        } else {
            // Later launches skip pack application and only open the home screen on the main
            // thread.
            AppExecutors.executeOnMainThread { open() }
        }
    }

    private fun shouldShowIntroScreen(): Boolean {
        // The intro flag is read from the launcher's shared preferences under
        // INTRO_SCREEN_DISMISSED and defaults to not dismissed.
        return isDefaultTheme() &&
                !getSharedPreferences(
                        LauncherAppState.getSharedPreferencesKey(),
                        Context.MODE_PRIVATE
                )
                        .getBoolean(INTRO_SCREEN_DISMISSED, false)
    }

    private fun isDefaultTheme(): Boolean {
        val pack = AppSettings.get().getIconPack()
        // A missing icon pack, or the app's own package, counts as the default theme.
        return pack.isNullOrEmpty() || (pack == packageName)
    }

    private fun open() {
        AppSettings.get().setAppFirstLaunch(false)
        // CLEAR_TASK combined with NEW_TASK starts the home activity in a fresh task, clearing
        // this onboarding task.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // First, the HOME intent is resolved within this package only. If that throws, the
            // explicit Launcher component is tried instead. finish() runs in every case.
            intent.setPackage(packageName)
            if (!this.isFinishing) startActivity(intent)
        } catch (e: Exception) {
            // Fallback
            try {
                intent.component = ComponentName(
                        applicationContext,
                        Launcher::class.java
                )
                if (!this.isFinishing) startActivity(intent)
            } catch (ignored: Exception) {
            }
        } finally {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Sets the bundled wallpaper bitmap, suggests dimensions from
     * WallpapersActivity.getDefaultWallpaperSize, updates the lock colour, then registers the
     * wallpaper id and calls callback when that completes.
     */
    private fun updateWallpaper(callback: () -> Unit) {
        try {
            val wallpaperSize = WallpapersActivity.getDefaultWallpaperSize(
                    this.resources, windowManager
            )
            val wallpaperResId = CoreR.drawable.single_wallpaper
            // The blur-in-progress flag is raised before the wallpaper changes.
            ImageUtils.isWallpaperBlurInProgress = true
            val manager = WallpaperManager.getInstance(this)
            val bitmap = BitmapFactory.decodeResource(this.resources, wallpaperResId)
            manager.setBitmap(bitmap)
            manager.suggestDesiredDimensions(wallpaperSize.x, wallpaperSize.y)

            CustomIconUtils.setLockColor(bitmap)
            ImageUtils.setWallpaperId(this, bitmap) { callback.invoke() }
        } catch (e: Exception) {
            e.printStackTrace()
            // On any exception, the stack trace is printed and callback still runs, so the icon
            // pack is applied even without the new wallpaper.
            callback.invoke()
        }
    }

    private fun setupThemeOptions() {
        val wallpaperPreview = findViewById<ImageView>(R.id.wallpaper_1)
        // 1. Access the container to calculate available height
        val container = findViewById<ViewGroup>(R.id.theme_container)
        // post() waits until the container has been laid out, so its height is real when the
        // preview is sized.
        container.post {
            val density = resources.displayMetrics.density
            // 2. Calculate Height: container height minus 58dp
            val diff = 58 * density
            // For example, a 1000 px container at density 2 gives a 116 px margin and 884 px of
            // height, and 884 / 1.7222 ≈ 513 px of width.
            var finalAvailableHeight = container.height - diff

            if (finalAvailableHeight <= 0) {
                // An unmeasured or too-small container falls back to 65% of the screen height.
                finalAvailableHeight = (resources.displayMetrics.heightPixels * 0.65f)
            }
            // 3. Apply Settings (Ratio & Corners)
            val cornerRadius = 8 * density

            // Height-to-width ratio of the preview
            val aspectRatio = 1.7222222f
            val finalAvailableWidth = (finalAvailableHeight / aspectRatio).toInt()
            val height = finalAvailableHeight.toInt()

            // Apply exact pixel dimensions to ImageView
            val layoutParams = wallpaperPreview.layoutParams
            layoutParams.width = finalAvailableWidth
            layoutParams.height = height
            wallpaperPreview.layoutParams = layoutParams
            wallpaperPreview.requestLayout() // Force refresh

            // 4. Generate Drawables
            val wallpaperSize = Point(finalAvailableWidth, height)
            // The icon preview heights keep their own width ratios. With a width of 513,
            // 1164·513/720 ≈ 829 px and 815·513/504 ≈ 829 px.
            val wallpaperIconSize = Point(finalAvailableWidth, (1164f * finalAvailableWidth / 720f).toInt())
            val wallpaperIconSize1 = Point(finalAvailableWidth, (815f * finalAvailableWidth / 504f).toInt())

            // System wallpaper
            val systemWallpaper = getSystemWallpaper(this)
            var defaultWallpaper: Drawable? = null
            // defaultWallpaper stays null when no system wallpaper can be read, which selects the
            // fallback layering below.
            if (systemWallpaper != null) defaultWallpaper = getWallpaperByBitmap(
                    systemWallpaper, wallpaperIconSize,
                    cornerRadius
            )

            // Theme 1 wallpaper
            val theme1Wallpaper = getWallpaperByResId(
                    R.drawable.single_wallpaper, wallpaperSize,
                    cornerRadius
            )
            val theme1IconWallpaper = getWallpaperByResId(
                    R.drawable.default_cover1, wallpaperSize,
                    cornerRadius
            )
            val theme2Wallpaper = getWallpaperByResId(
                    R.drawable.default_cover_transparent,
                    wallpaperIconSize, cornerRadius
            )
            val theme2IconWallpaper = getWallpaperByResId(
                    R.drawable.system_cover_wall, wallpaperIconSize1,
                    cornerRadius
            )
            val theme3Wallpaper = getWallpaperByResId(
                    R.drawable.system_cover_transparent,
                    wallpaperIconSize, cornerRadius
            )

            // With a system wallpaper, the previews layer the transparent cover over the user's
            // wallpaper. Without one, opaque icon covers are used.
            val systemWallpaperAvailable = defaultWallpaper != null

            // 5. Apply the default preview
            wallpaperPreview.background = theme1Wallpaper
            wallpaperPreview.setImageDrawable(theme2Wallpaper)


            findViewById<SwitchCompat>(R.id.cb_change_wallpaper)
                    .setOnCheckedChangeListener { _, isChecked ->
                        updateWallpaper = isChecked

                        // The current icon-pack choice decides the foreground. For example,
                        // switching the wallpaper off with a system wallpaper available shows the
                        // user's wallpaper behind theme2Wallpaper or theme3Wallpaper.
                        val theme2Selected = selectedIconPack == "system_theme"
                        if (systemWallpaperAvailable) {
                            wallpaperPreview.background = if (!updateWallpaper) defaultWallpaper else theme1Wallpaper
                            wallpaperPreview.setImageDrawable(if (!theme2Selected) theme2Wallpaper else theme3Wallpaper)
                        } else {
                            wallpaperPreview.background = if (!updateWallpaper) null else theme1Wallpaper
                            wallpaperPreview.setImageDrawable(if (!theme2Selected) theme1IconWallpaper else theme2IconWallpaper)
                        }
                    }
            findViewById<SwitchCompat>(R.id.cb_change_iconpack)
                    .setOnCheckedChangeListener { _, isChecked ->
                        selectedIconPack = if (!isChecked) "system_theme" else "com.welrovan.smart.android"
                        // Both switches redraw the whole preview from updateWallpaper and
                        // selectedIconPack, so the order in which they are toggled does not
                        // matter.
                        if (systemWallpaperAvailable) {
                            wallpaperPreview.background = if (!updateWallpaper) defaultWallpaper else theme1Wallpaper
                            wallpaperPreview.setImageDrawable(if (isChecked) theme2Wallpaper else theme3Wallpaper)
                        } else {
                            wallpaperPreview.background = if (!updateWallpaper) null else theme1Wallpaper
                            wallpaperPreview.setImageDrawable(if (isChecked) theme1IconWallpaper else theme2IconWallpaper)
                        }
                    }
        }
    }

    private fun getWallpaperByResId(resId: Int, size: Point, borderRadius: Float): Drawable {
        // 1. Decode the resource
        var bitmap = BitmapFactory.decodeResource(this.resources, resId)
        // 2. Crop/Center logic
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, size.x, size.y)
        // 3. Round corners
        val drawable = RoundedBitmapDrawableFactory.create(this.resources, bitmap)
        drawable.cornerRadius = borderRadius
        return drawable
    }

    // Helper for the user's wallpaper

    private fun getWallpaperByBitmap(bitmap: Bitmap, size: Point, borderRadius: Float): Drawable {
        // Same crop and corner rounding as getWallpaperByResId, applied to a bitmap that is
        // already decoded.
        val resizedBitmap = ThumbnailUtils.extractThumbnail(bitmap, size.x, size.y)
        val drawable = RoundedBitmapDrawableFactory.create(this.resources, resizedBitmap)
        drawable.cornerRadius = borderRadius
        return drawable
    }

    /**
     * Retrieves the current system wallpaper as a Bitmap.
     * Falls back to the built-in wallpaper on Android 13+ or when storage permission is missing.
     * Returns null if no wallpaper can be fetched.
     */
    private fun getSystemWallpaper(context: Context): Bitmap? {
        try {
            val wallpaperManager = WallpaperManager.getInstance(context)

            // Check permission for Android 6.0 (Marshmallow) to 12 (Snow Cone)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Below API 23, the permission counts as granted. With permission, the current
                // wallpaper is returned, or null, without falling back to the built-in one.
                val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        ContextCompat.checkSelfPermission(
                                context, Manifest.permission.READ_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED

                if (hasPermission) {
                    // Use getDrawable for API < 33
                    val drawable = wallpaperManager.drawable
                    return if (drawable != null) {
                        Tool.drawableToBitmap(drawable)
                    } else null
                }
            }
            // Otherwise use getBuiltInDrawable
            val builtInDrawable = wallpaperManager.builtInDrawable
            return if (builtInDrawable != null) {
                Tool.drawableToBitmap(builtInDrawable)
            } else null
        } catch (e: Exception) {
            return null
        }
    }

    // Debug output is disabled
    private fun println(message: String) {}

    companion object {
        /**
         * Key of the flag in the launcher's shared preferences that shouldShowIntroScreen checks
         * before step 4.
         */
        private const val INTRO_SCREEN_DISMISSED = "launcher.intro_screen_dismissed"
    }
}
