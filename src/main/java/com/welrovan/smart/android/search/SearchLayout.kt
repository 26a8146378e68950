/*
 * Provides a full-screen search panel for a launcher activity. Each edit of the search field
 * adjusts its input type and the clear button, then asks SearchViewModel for matches; a blank
 * query shows the recent-app grid instead. Showing and hiding fade the panel, drive the keyboard,
 * the permission prompt and an ad container, and clear the field on close. initialize(launcher)
 * must run before setup(launcher), because setup calls vm, which only setupViewModelObservers
 * assigns. The pendingRefresh flag is shared by the view-model observer, the load callback,
 * onInit, updateRecords and onAppsLoaded to decide when the recent-app history is reloaded.
 */
package com.welrovan.smart.android.search

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.Insettable
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.blur.SearchBlurLayout
import com.welrovan.smart.android.news.SearchTrendingLayout
import com.welrovan.smart.android.search.ui.BlockableListView
import com.welrovan.smart.android.search.ui.BottomPullEffectView
import com.welrovan.smart.android.search.ui.KeyboardScrollHider
import com.welrovan.smart.android.search.ui.SearchResultAdapter
import com.welrovan.smart.android.search.vm.HistoryAppAdapter
import com.welrovan.smart.android.search.vm.SearchViewModel
import com.welrovan.smart.android.settings.SearchSettings
import com.welrovan.smart.android.settings.ui.SettingsActivity
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.wizard.CleanWizard
import java.util.regex.Pattern

/**
 * Serves as the permission and activity-result handler, as the KeyboardHandler that
 * KeyboardScrollHider calls, and as the touch listener of the search field.
 */
class SearchLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) :
    FrameLayout(context, attrs), Insettable, PermissionUtils.IOnPermissionActivity,
    KeyboardScrollHider.KeyboardHandler, View.OnTouchListener {
    /**
     * Created without a looper, so it posts to the thread that builds the view; it holds the
     * delayed keyboard runnables, and setVisibility clears it whenever the panel is hidden.
     */
    private val mainHandler = Handler()
    /**
     * Replaced in setupRecyclerViews by two rows of the app grid, e.g. 5 columns gives 10, and
     * passed to onEmptyHistory as the history size.
     */
    private var maxRecords = 8

    /**
     * Stays null until initialize or setup; most methods return early while it is null.
     */
    var mLauncher: Launcher? = null
    private lateinit var vm: SearchViewModel

    private lateinit var resultAdapter: SearchResultAdapter
    private lateinit var historyAdapter: HistoryAppAdapter

    private lateinit var menuButton: ImageView
    private lateinit var cancelOrSearch: View
    private lateinit var clearBtn: View
    private lateinit var clearRefreshParent: View
    private lateinit var searchField: EditText
    private lateinit var list: BlockableListView
    private lateinit var listContainer: View
    private lateinit var historyList: RecyclerView
    private lateinit var hider: KeyboardScrollHider
    /**
     * Read from SearchSettings in setup; when true, adjustInputType picks INPUT_TYPE_WORKAROUND
     * for non-phone text.
     */
    private var searchEditTextWorkaround = false
    /**
     * True only while a fade animation runs; showSearch ignores calls during that time and isOpen
     * still reports the panel as open.
     */
    private var isInTransition = false
    private lateinit var emptyView: View
    private lateinit var loaderBar: View
    private lateinit var adParent: FrameLayout
    private lateinit var trendingLayout: SearchTrendingLayout
    private lateinit var listEdgeEffect: BottomPullEffectView
    private lateinit var blurLayoutSearch: SearchBlurLayout
    private lateinit var permissionView: View


    /**
     * Views are bound here because the children exist only after inflation.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
    }

    /**
     * Pads only the blur layout, top and bottom, and leaves left and right at zero.
     */
    override fun setInsets(insets: Rect) {
        findViewById<View?>(R.id.blur_layout_search)?.setPadding(
            0, insets.top,
            0, insets.bottom
        )
    }

    /** Binds all views to the layout view */
    private fun bindViews() {
        // Each lookup uses !!, so a layout missing any of these ids throws NullPointerException on
        // inflation.
        searchField = findViewById<EditText>(R.id.edit_search_input)!!
        list = findViewById<BlockableListView>(android.R.id.list)!!
        historyList = findViewById<RecyclerView>(R.id.history_search_list)!!
        clearBtn = findViewById<View>(R.id.search_webview_clear_btn)!!
        loaderBar = findViewById<View>(R.id.loaderBar)!!
        emptyView = findViewById<View>(R.id.main_empty)!!
        trendingLayout = findViewById<SearchTrendingLayout>(R.id.search_trending)!!
        permissionView = findViewById<View>(R.id.permission)!!

        trendingLayout = findViewById<SearchTrendingLayout>(R.id.search_trending)!!
        list = findViewById<BlockableListView>(android.R.id.list)!!
        historyList = findViewById<RecyclerView>(R.id.history_search_list)!!
        listContainer =
            findViewById<View>(R.id.search_layout_result_container)!!
        menuButton =
            findViewById<ImageView>(R.id.menu_btn_search_bar)!!.also {
                it.setColorFilter(
                    Color.WHITE,
                    PorterDuff.Mode.SRC_ATOP,
                )
            }

        cancelOrSearch = findViewById<View>(R.id.search_or_cancel_button)!!

        clearRefreshParent =
            findViewById<View>(R.id.search_webview_clear_refresh_icon_container)!!
        adParent = findViewById<FrameLayout>(R.id.fan_ad_content)!!
        listEdgeEffect = findViewById<BottomPullEffectView>(R.id.listEdgeEffect)!!
        blurLayoutSearch = findViewById<SearchBlurLayout>(R.id.blur_layout_search)!!
        // Closing hides the keyboard first, then starts the animated fade-out.
        cancelOrSearch.setVisibility(VISIBLE)
        cancelOrSearch.setOnClickListener {
            hideKeyboard()
            showSearch(false, true)
        }
        // setupSearchBox later replaces this listener with one that clears the Editable; both
        // empty the field and so fire the TextWatcher.
        clearBtn.setOnClickListener { searchField.setText("") }
        // Opens the search page of SettingsActivity and does nothing before a launcher is set.
        menuButton.setOnClickListener { view: View ->
            val launcher = mLauncher ?: return@setOnClickListener
            Utilities.startActivitySafely(
                launcher,
                Intent(launcher, SettingsActivity::class.java)
                    .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search),
            )
        }


        // "Allow" asks for permissions, "don't ask" stores show_search_permission as false in
        // SearchSettings, and "later" only clears showPermission in memory, so the prompt stays
        // hidden for this view's lifetime.
        findViewById<View?>(R.id.btn_search_allow)?.also {
            it.setOnClickListener {
                requestPermisssion()
            }
        }

        findViewById<View?>(R.id.btn_search_dontask)?.also {
            it.setOnClickListener {
                SearchSettings.get().setBool("show_search_permission", false)
                permissionView.setVisibility(GONE)
            }
        }
        findViewById<View?>(R.id.btn_search_later)?.also {
            it.setOnClickListener {
                showPermission = false;
                permissionView.setVisibility(GONE)
            }
        }


    }

    /**
     * Combined with PermissionUtils.showSearch in showSearch to decide whether the prompt appears
     * when the panel opens.
     */
    private var showPermission = true

    fun requestPermisssion() {
        PermissionUtils.onSearchPermissionRequest(mLauncher ?: return)
    }

    /**
     * Reports true while no launcher is set.
     */
    fun hasPermissions(): Boolean { return PermissionUtils.hasAllSearchPermission(mLauncher ?: return true) }


    /**
     * The isInitialized guard makes this run once, so the TextWatcher and KeyboardScrollHider in
     * setupSearchBox are never added twice.
     */
    private fun setupRecyclerViews() {
        val launcher = mLauncher ?: return
        if (::historyAdapter.isInitialized) return
        trendingLayout.create()
        resultAdapter =
            SearchResultAdapter(
                this,
                launcher,
            )
        historyAdapter =
            HistoryAppAdapter(
                launcher,
            ) {
                hideKeyboard()
            }

        list.setLayoutManager(LinearLayoutManager(launcher))
        list.setAdapter(resultAdapter)
        // The history grid uses the launcher's all-apps column count.
        val columns = launcher.mGrid.allAppsNumCols
        maxRecords = columns * 2
        historyList.setLayoutManager(GridLayoutManager(launcher, columns))
        historyList.setAdapter(historyAdapter)
        setupSearchBox()
    }

    private fun setupSearchBox() {
        clearBtn.setOnClickListener { searchField.getText().clear() }
        searchField.setOnTouchListener(this)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Order matters: the input type is fixed before results are requested for the new
                // text.
                adjustInputType(s)
                showClearButton(s.length > 0)
                updateResults(s.toString())
            }

            // Deleting here fires the watcher again, so each nested pass removes one more space: "
            // ab" ends as "ab" after two deletions.
            override fun afterTextChanged(s: Editable?) {
                // No space allowed at the start of the string
                if (s != null && s.startsWith(" ")) s.delete(0, 1)
            }
        })

        // The IME action opens the first result when there is one, hides the keyboard either way,
        // and returning true consumes the action.
        searchField.setOnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
            if (resultAdapter.getItemCount() > 0) {
                resultAdapter.onClick(0, view)
            }
            hideKeyboard()
            true
        }
        list.setLongClickable(true)
        // The hider receives this view as its KeyboardHandler together with the result list and
        // the pull-effect view.
        hider = KeyboardScrollHider(this, list, listEdgeEffect)
        hider.start()
    }

    /**
     * Observers are registered once; later calls return at the guard.
     */
    private fun setupViewModelObservers() {
        val launcher = mLauncher ?: return
        if (::vm.isInitialized) return
        // Scoped to the launcher activity, so every SearchLayout of that activity shares one
        // SearchViewModel.
        vm = ViewModelProvider(launcher).get(SearchViewModel::class.java)
        // An empty recent list sets pendingRefresh, so the next blank query or onAppsLoaded
        // reloads history; the list reaches the adapter only once setupRecyclerViews has created
        // it.
        vm.recentAppList.observe(launcher, {
            if (::historyAdapter.isInitialized) {
                historyAdapter.setAll(it)
                System.out.println("recentAppList=> " + it.size + " " + pendingRefresh)
            }
            if (it.isEmpty()) pendingRefresh = true
        })
        vm.isLoading.observe(launcher) { displayLoader(it) }
    }

    /**
     * When loading stops, the hint is restored, the clear button fades in and the loader fades out
     * over 300 ms; while loading, the clear button is INVISIBLE, so it keeps its space.
     */
    private fun displayLoader(display: Boolean) {
        if (!display) {
            searchField.setHint(R.string.search_hint)
            clearBtn.setVisibility(VISIBLE)
            clearBtn.setAlpha(0f)
            clearBtn.animate().alpha(1f).setDuration(300).setListener(null)
            loaderBar
                .animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(
                    object : AnimatorListenerAdapter() {
                        // Alpha goes back to 1 so the next loading state shows the bar opaque.
                        override fun onAnimationEnd(animation: Animator) {
                            loaderBar.setVisibility(View.GONE)
                            loaderBar.setAlpha(1f)
                            clearRefreshParent.setVisibility(View.GONE)
                        }
                    })
        } else {
            clearRefreshParent.setVisibility(View.VISIBLE)
            searchField.setHint(R.string.loading_please_wait)
            clearBtn.setVisibility(View.INVISIBLE)
            loaderBar.setAlpha(1f)
            loaderBar.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Showing loads an ad into adParent; hiding drops pending keyboard posts, releases the ad and
     * empties the container. Without a launcher only the visibility changes.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        val launcher = mLauncher ?: return
        if (visibility == VISIBLE) {
            CleanWizard.loadAdnShowSearchUi(launcher, adParent)
        } else {
            mainHandler.removeCallbacksAndMessages(null)
            CleanWizard.releaseAd()
            adParent.removeAllViews()
        }
    }

    /**
     * True when the recent-app history must be reloaded on the next blank query; cleared only by
     * onEmptyHistory callbacks.
     */
    private var pendingRefresh = false

    private fun displayClearOnInput(value: String) {
        clearRefreshParent.setVisibility(if (value.isEmpty()) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Does nothing until the launcher and result adapter exist. The trimmed length picks the path,
     * so "   " is treated as blank, while searchQuery receives the untrimmed text.
     */
    private fun updateResults(s: String) {
        val activity = mLauncher ?: return
        if (!::resultAdapter.isInitialized) return
        displayClearOnInput(s)
        val len = s.trim().length
        if (len == 0) {
            println("pendingRefresh=> " + pendingRefresh)
            if (pendingRefresh) {
                // The callback sets pendingRefresh to !refresh, so a refresh reporting false
                // leaves the flag set for a later attempt.
                vm.onEmptyHistory(activity, maxRecords) { refresh ->
                    pendingRefresh = !refresh
                    itemSizeChanged(0)
                }

            } else
                itemSizeChanged(0)
        } else
            vm.searchQuery(activity, s) { result ->
                itemSizeChanged(result.size)
                // An empty result clears the adapter; otherwise the results are added and the list
                // is made visible.
                if (result.isEmpty()) {
                    resultAdapter.clear()
                } else {
                    resultAdapter.addAll(result)
                    list.setVisibility(VISIBLE)
                }
            }
    }

    /**
     * Zero hides the whole result container and shows the empty view; any other size does the
     * reverse, with the empty view INVISIBLE.
     */
    private fun itemSizeChanged(size: Int) {
        if (size == 0) {
            listContainer.setVisibility(View.GONE)
            emptyView.setVisibility(VISIBLE)
        } else {
            listContainer.setVisibility(View.VISIBLE)
            emptyView.setVisibility(INVISIBLE)
        }
    }

    /**
     * Toggles the list itself rather than its container, and hides the empty view with GONE.
     */
    private fun updateEmptyView(resultSize: Int) {
        if (resultSize == 0) {
            emptyView.setVisibility(VISIBLE)
            list.setVisibility(View.GONE)
        } else {
            emptyView.setVisibility(GONE)
            list.setVisibility(VISIBLE)
        }
    }

    /**
     * INVISIBLE keeps the button's space, so the field does not shift as text appears.
     */
    private fun showClearButton(show: Boolean) {
        clearBtn.setVisibility(if (show) VISIBLE else INVISIBLE)
    }

    /**
     * Called by onInit when the view model has not loaded; displayLoader(false) later restores the
     * hint.
     */
    private fun showLoader() {
        loaderBar.setVisibility(VISIBLE)
        searchField.hint = context.getString(R.string.loading_please_wait)
    }

    private fun hideLoader() {
        loaderBar.setVisibility(View.GONE)
        searchField.hint = context.getString(R.string.search_hint)
    }

    /**
     * Hides the keyboard from whichever view holds focus in the launcher window; with no focus
     * nothing happens, and any exception is swallowed.
     */
    override fun hideKeyboard() {
        try {
            val activity = mLauncher
            if (activity != null) {
                val inputMethod = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val currentFocus = activity.currentFocus
                if (currentFocus != null) inputMethod.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }
        } catch (ignored: Exception) {
        }
    }


    /**
     * Only request code 988 is handled. Both later branches can run in one call, so
     * onPermissionAllowed may run twice when every permission is granted and write access is held.
     */
    override fun onRequestPermissionsResultHandle(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray,
    ): Boolean {
        val mLauncher = mLauncher ?: return false
        if (requestCode == 988) {

            if (permissions?.contains(Manifest.permission.READ_CONTACTS) == true)
                PermissionUtils.hasPermission(mLauncher, Manifest.permission.READ_CONTACTS)


            if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                onPermissionAllowed(false)
            }
            if (!PermissionUtils.canWrite(mLauncher)) {
                PermissionUtils.showWriteSettingsAlert(mLauncher)
            } else if (PermissionUtils.hasAllSearchPermission(mLauncher)) {
                onPermissionAllowed(true)
            }
            return true
        }
        return false
    }

    private fun onPermissionDeclined() {

    }

    /**
     * Sets the launcher, builds the lists once and starts a full load whose callback marks history
     * stale and refreshes the blank view if the panel is open. It relies on initialize having
     * assigned vm.
     */
    fun setup(launcher: Launcher) {
        mLauncher = launcher
        setupRecyclerViews()
        vm.loadAll(launcher) {
            println("Loaded All")
            pendingRefresh = true
            if (isVisible()) updateResults("")
        }

        searchEditTextWorkaround = SearchSettings.get().isEnabledKeyboardWorkaround()
        // Null text skips the phone check, so only the workaround setting decides the type.
        adjustInputType(null) //just update
    }


    /**
     * Reloads data and hides the prompt. An open layout re-runs onInit, and when showAlertAgain
     * is set the write-settings alert can follow.
     */
    private fun onPermissionAllowed(showAlertAgain: Boolean) {
        val visible = isVisible()
        val launcher = mLauncher ?: return
        vm.checkIfReload()
        permissionView.setVisibility(GONE)

        // An open layout re-runs onInit, so results and history are refreshed.
        if (visible) onInit()
        if (!PermissionUtils.canWrite(launcher) && showAlertAgain) PermissionUtils.showWriteSettingsAlert(launcher)
    }

    /**
     * Ignored without a launcher or during a transition. Opening acts only when not already
     * visible, and assigning visibility runs the overridden setVisibility, which loads the ad.
     */
    fun showSearch(show: Boolean, animate: Boolean) {
        if (mLauncher == null || isInTransition) return

        if (show) {
            if (visibility != VISIBLE) {
                permissionView
                    .setVisibility(
                        if (PermissionUtils.showSearch(
                                mLauncher ?: return) && showPermission) VISIBLE else GONE
                    )
                visibility = VISIBLE
                if (animate) {
                    // Set before the animation starts, so repeated calls during the 300 ms fade
                    // are ignored.
                    isInTransition = true
                    val alphaAnim =
                        ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).apply { duration = 300 }
                    alphaAnim.addListener(
                        object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                // onInit and bringToFront wait for the end of the fade-in.
                                onInit()
                                bringToFront()
                                isInTransition = false
                            }
                        })
                    alphaAnim.start()
                } else {
                    alpha = 1f
                    onInit()
                    bringToFront()
                    isInTransition = false
                }
            }
        } else {
            // Closing acts only when visible; only the non-animated path resets the navigation bar
            // color.
            if (visibility != View.VISIBLE) return
            if (animate) {
                isInTransition = true
                val alphaAnim =
                    ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply { duration = 300 }
                alphaAnim.addListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // onStop must run before visibility becomes GONE, because it clears
                            // the text and releases the flashlight only while visible.
                            onStop()
                            visibility = GONE
                            isInTransition = false
                        }
                    })
                alphaAnim.start()
            } else {
                onStop()
                isInTransition = false
                updateStatusBarColor(Color.TRANSPARENT)
                visibility = GONE
            }
        }
    }

    /**
     * Uses a 300 ms animation.
     */
    private fun updateStatusBarColor(color: Int) {
        updateStatusBarColor(color, 300)
    }

    /**
     * Animates the window's navigationBarColor, only when Utilities.isLlpOrAbove is true.
     * TRANSPARENT maps to 0x01000000 on Q and above and to 0 below; any other color becomes black,
     * and ArgbEvaluator blends each channel separately.
     */
    private fun updateStatusBarColor(color: Int, duration: Int) {
        val activity = mLauncher ?: return
        if (Utilities.isLlpOrAbove()) {
            val window: Window = activity.window
            val blackAlphaColor = if (color == Color.TRANSPARENT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 0x01000000
                else 0
            } else Color.BLACK
            val colorAnimator =
                ObjectAnimator.ofInt(
                    window,
                    "navigationBarColor",
                    window.navigationBarColor,
                    blackAlphaColor)
            colorAnimator.setEvaluator(ArgbEvaluator())
            colorAnimator.duration = duration.toLong()
            colorAnimator.start()
        }
    }

    /**
     * The match must cover the whole text: "+4412" gives the phone class, while "+" or "+44 12"
     * fall through to the settings choice.
     */
    private fun adjustInputType(s: CharSequence?) {
        val type = searchField.getInputType()
        val newType: Int
        newType = if (s != null && Pattern.matches("[+]\\d+", s)) {
            // Phone keyboard when the text is '+' followed by digits
            InputType.TYPE_CLASS_PHONE
        } else if (searchEditTextWorkaround) {
            INPUT_TYPE_WORKAROUND
        } else {
            INPUT_TYPE_STANDARD
        }
        // inputType is only written when it changes, so unchanged typing does not reapply it on
        // every keystroke.
        if (type != newType) {
            searchField.inputType = newType
        }
    }

    /**
     * Counts the fade-out as open too, since isInTransition stays true until the animation ends.
     */
    fun isOpen(): Boolean {
        return getVisibility() == VISIBLE || isInTransition
    }

    // 如果搜索界面正在显示 也就是目前不是false
    fun isVisible(): Boolean {
        return getVisibility() == VISIBLE
    }

    /**
     * Re-runs onInit only while the panel is shown.
     */
    fun onResume() {
        if (isVisible()) onInit()
    }

    /**
     * Needs a launcher and bound views; it focuses the field, asks for the keyboard with
     * SHOW_IMPLICIT, shows the cancel button and swallows any exception.
     */
    override fun showKeyboard() {
        if (mLauncher == null || !::searchField.isInitialized) return
        try {
            if (isVisible()) {
                searchField.requestFocus()
                (mLauncher?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(
                    searchField,
                    InputMethodManager.SHOW_IMPLICIT,
                )
                cancelOrSearch.setVisibility(VISIBLE)
            }
        } catch (ignore: Exception) {
        }
    }


    /**
     * Refreshes trending with the ad flag, marks history stale and shows the loader if the view
     * model has not loaded, and then reruns results for the current text.
     */
    private fun onInit() {
        trendingLayout.update(LauncherApplication.LAUNCHER_SHOW_ADS())
        if (!vm.hasLoaded()) {
            pendingRefresh = true
            showLoader()
        } else vm.checkIfReload()
        updateResults(searchField.getText().toString())
        searchField.setFocusableInTouchMode(true)
        searchField.setSingleLine()
        if (SearchSettings.get().displayKeyboardOnStart()) {
            showKeyboard()
            // Besides the immediate call, the keyboard is requested again after 10, 100 and 500
            // ms; hiding the panel removes any of these posts still pending.
            mainHandler.postDelayed(displayKeyboardRunnable, 10)
            mainHandler.postDelayed(displayKeyboardRunnable, 100)
            mainHandler.postDelayed(displayKeyboardRunnable, 500)
        } else {
            hideKeyboard()
        }
    }

    /**
     * Handles request codes 994 and 997 and returns true for both, even when the permission is
     * still missing.
     */
    override fun onActivityResultHandle(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        val mLauncher = mLauncher ?: return false
        return when (requestCode) {
            994 -> {
                if (PermissionUtils.canWrite(mLauncher)) onPermissionAllowed(false)
                else onPermissionDeclined()
                true
            }
            997 -> {
                if (PermissionUtils.hasAllSearchPermission(mLauncher)) onPermissionAllowed(true)
                true
            }
            else -> false
        }
    }


    /**
     * Posted by onInit and removed by removeCallbacksAndMessages in setVisibility.
     */
    private val displayKeyboardRunnable = Runnable { showKeyboard() }

    /**
     * Releases the flashlight controller whether or not the panel is shown, ignoring any
     * exception.
     */
    fun onDestroy() {
        try {
            Log.e("SearchLayout", "onDestroy")
            mLauncher?.flashlightController?.release()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Releases the flashlight only while the panel is visible.
     */
    fun onPause() {
        if (visibility == VISIBLE) {
            mLauncher?.flashlightController?.release()
        }
    }

    /**
     * Clearing the text fires the watcher, which shows the blank-query history state for the next
     * opening.
     */
    fun onStop() {
        if (visibility == View.VISIBLE) {
            searchField.setText("")
            mLauncher?.flashlightController?.release()
        }
    }

    /**
     * While visible, history reloads now and the callback clears the flag; while hidden, the
     * reload is deferred by setting pendingRefresh.
     */
    fun updateRecords() {
        if (mLauncher == null) return
        if (isVisible()) {
            vm.onEmptyHistory(mLauncher ?: return, maxRecords) {
                pendingRefresh = false
            }
        } else
            pendingRefresh = true
    }

    /**
     * Sets the launcher and registers observers once; it must precede setup.
     */
    fun initialize(l: Launcher) {
        mLauncher = l
        setupViewModelObservers()
    }

    /**
     * Every motion event on the field, not only the first touch, asks for the keyboard.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v != null && v.id == searchField.id) showKeyboard()
        // Touches on the field are passed on, so the field still handles the cursor and selection
        // after this listener asks for the keyboard.
        return false
    }

    /**
     * Reruns results for the current text only when a history refresh is pending.
     */
    fun onAppsLoaded() {
        if (pendingRefresh)
            updateResults(searchField.getText().toString());
    }


    companion object {
        /**
         * The flags for search input in regular Android devices, it excludes the IME capital letter flags
         */
        const val INPUT_TYPE_STANDARD = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        const val TOUCH_DELAY = 120

        // Used instead of the standard flags when the keyboard workaround setting is enabled
        const val INPUT_TYPE_WORKAROUND =
            InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                    /**
                     * The text class is combined with variation and flag bits.
                     */
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }
}
