/*
 * Builds and drives the lock-screen view: a three-page pager whose middle page shows the dynamic
 * content, whose page 0 hosts the pattern or passcode entry, plus a sliding control panel above
 * it. initView must run first, because it stores the context and views and wires the listeners
 * that share the isSecured, isSlideAnimating, attempt and startTime fields. Camera, calculator and
 * clock buttons store a PendingIntent on the ScreenLock, then either slide to the security page
 * when secured or call onStop directly. Wrong entries raise attempt, and the attempt checks start
 * a timed lockout through mHandler and mRunnable, which unregister cancels. The screen on and off
 * callbacks start or stop the shimmer text and DynamicHandler registration and return the pager to
 * its middle page.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.ui.ScreenLockImplAccess;
import com.welrovan.smart.android.screenlock.views.BlurringView;
import com.welrovan.smart.android.screenlock.views.ShimmerTextView;
import com.welrovan.smart.android.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.screenlock.widget.DisableViewPager;
import com.welrovan.smart.android.screenlock.widget.ParallaxPageTransformer;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.theme.widget.slidinguppanel.PanelSlideListener;
import com.welrovan.smart.android.theme.widget.slidinguppanel.PanelState;
import com.welrovan.smart.android.theme.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class LockScreenViewController {
    private DisableViewPager mPager;
    private PatternLockLayout mPatternLockLayout;
    private PasscodeLockLayout mPasscodeLockLayout;
    /**
     * Wrong entries since the last reset; initView and the end of a lockout reset it, 2 or more
     * enables "forgot", and more than 4 starts a lockout.
     */
    private int attempt = 0;
    /**
     * True only when initView installed a pattern or passcode layout; it decides whether unlock
     * actions reveal page 0 or stop the lock at once.
     */
    private boolean isSecured = false;
    /**
     * Set on every panel slide callback and cleared only on the EXPANDED or COLLAPSED state, so
     * clicks and openPasscodeLock are ignored while the panel moves.
     */
    private boolean isSlideAnimating = false;
    private Context mContext;
    private SlidingUpPanelLayout panelLayout;
    private ShimmerTextView mUnlockBar;
    private BlurringView mBlurView;
    private ImageView lockImage;
    private View mControlPanel;
    private View mDynamicView;
    private ImageView handleCp;
    private ImageView handleLock;
    private View mProtectionLayout;
    private View bottom;
    /**
     * Wall-clock start of the current lockout in milliseconds; 0 means none, and the attempt
     * checks only start a lockout while it is 0 or less, so further wrong entries cannot restart
     * it.
     */
    private long startTime = 0;
    /**
     * Uses the no-argument constructor, so it posts to the looper of the thread that constructs
     * the controller.
     */
    private final Handler mHandler = new Handler();
    // Counts down the 30 second lockout after too many wrong attempts, then re-enables input
    private final Runnable mRunnable = new Runnable() {
        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void run() {
            if(mContext != null) {
                if((System.currentTimeMillis() - startTime) < 30000) {
                    // Integer division gives whole seconds left, e.g. 12,400 ms elapsed gives 12,
                    // so s is 18; the runnable reposts itself each second until 30,000 ms have
                    // passed.
                    final int s = (int) (30 - (System.currentTimeMillis() - startTime) / 1000);
                    final String message = mContext.getString(R.string.more_wait, s);
                    // After initView at most one of the two layouts is non-null, and the pattern
                    // layout is checked first.
                    if(mPatternLockLayout != null) mPatternLockLayout.setMessage(message);
                    else if(mPasscodeLockLayout != null) mPasscodeLockLayout.setMessage(message);
                    mHandler.postDelayed(mRunnable, 1000);
                }else {
                    attempt = 0;
                    startTime = 0;
                    if(mPatternLockLayout != null) {
                        mPatternLockLayout.setEnable(true);
                        mPatternLockLayout.updateStage(PatternLockLayout.Stage.Unlock);
                    }else if(mPasscodeLockLayout != null) {
                        mPasscodeLockLayout.setEnable(true);
                        mPasscodeLockLayout.setNewMode(PasscodeLockLayout.MODE.MODE_VERIFY);
                    }

                }
            }
        }
    };
    /**
     * Blends the control-panel handle colour in updateHandleIcon; created in initView.
     */
    private ArgbEvaluator mArgbEvaluator;
    /**
     * While true the wallpaper image stays transparent, and setImage keeps new wallpapers hidden
     * too.
     */
    private boolean isAmoled = false;

    public LockScreenViewController() {
        attempt = 0;
    }

    /**
     * Public unlock request: a secured lock slides to the entry page and an unsecured one stops
     * the lock screen.
     */
    public void openLock(ScreenLock  screenLock) {
        if(isSecured) openPasscodeLock(true);
        else screenLock.onStop(true);
    }

    /**
     * Collapsing is a side effect: a true result means the panel was open and has already been
     * told to close.
     */
    public boolean isControlPanelOpen() {
        if(panelLayout != null && panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            return true;
        }
        return false;
    }

    /**
     * Does nothing before initView has set the context or when vibration is off in settings; API
     * 26 and later use a one-shot VibrationEffect at default amplitude, older versions the legacy
     * duration call.
     */
    public void doVibration(long duration) {
        if(mContext == null) return;
        if (LockSetting.getLock().isVibrationEnabled()) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate( VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else v.vibrate(duration);
            }
        }
    }

    /**
     * Unlike isControlPanelOpen, this also reports true while the panel is still sliding, without
     * touching the panel then.
     */
    public boolean isExpanded() {
        if(isSlideAnimating) return true;
        if(panelLayout != null && panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            return true;
        }
        return false;
    }
    @SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId", "RestrictedApi", "InflateParams"})
    public ViewGroup initView(final Context context, final ScreenLock screenLock, final LockInterface lp, final INotificationController mNotificationController) {
        mContext = context;
        ServiceLayout mMainView = ServiceLayout.getView(context);
        mMainView.setClickable(true);
        if (lp == null) return mMainView;
        attempt = 0;
        startTime = 0;
        mPatternLockLayout = null;
        mPasscodeLockLayout = null;
        lockImage = mMainView.findViewById(R.id.image_lock_background);
        mProtectionLayout = mMainView.findViewById(R.id.securiy_parent);
        mBlurView = mMainView.findViewById(R.id.blurView);
        mDynamicView = mMainView.findViewById(R.id.layout_dynamic_content);
        mDynamicView.setClickable(true);
        // Tapping the content collapses an expanded panel unless it is mid-slide; the panel's
        // fade-area click is forwarded here below.
        mDynamicView.setOnClickListener(v -> {
            if (!isSlideAnimating && panelLayout != null && panelLayout.isExpanded())
                panelLayout.collapsePane();
        });
        final FrameLayout securityContainer = mMainView.findViewById(R.id.securiy_container);
        mUnlockBar = mMainView.findViewById(R.id.slide_lock_text);
        mPager = mMainView.findViewById(R.id.pager_lock);
        panelLayout = mMainView.findViewById(R.id.page1);
        panelLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDynamicView.performClick();
            }
        });
        // The adapter creates no pages: it returns the pager's existing children by index, so the
        // layout must hold three children in page order, and the empty destroyItem keeps them
        // attached.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return mPager.getChildAt(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View v, Object obj) {
                return v == obj;
            }
        });
        final boolean hasPasscode = LockSetting.getLock().isSecLockEnabled();
        // A limit of 3 keeps every page alive, and page 1, the content page, is shown first
        // without animation.
        mPager.setOffscreenPageLimit(3);
        mPager.setCurrentItem(1, false);
        mPager.setPageTransformer(true, new ParallaxPageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Returning to page 1 clears any pending app launch. Otherwise, with secure lock
                // enabled and a lock layout present, page 0 opens the entry and page 2 bounces
                // back to 1; without that, reaching either side page unlocks.
                if (position == 1) {
                    mDynamicView.setAlpha(1f);
                    mBlurView.setAlpha(0);
                    screenLock.setPendingIntent(null);
                } else if (hasPasscode && (mPasscodeLockLayout != null || mPatternLockLayout != null)) {
                    if (position == 0) {
                        openPasscodeLock(false);
                    } else mPager.setCurrentItem(1, true);
                } else screenLock.onStop(true);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // position is the page on the left of the scroll and offset runs 0 to 1; between
                // pages 0 and 1 at offset 0.25 the blur and protection alpha are 0.75 and the
                // content alpha is 0.25.
                if (position == 0) {
                    mBlurView.setAlpha(1 - offset);
                    mProtectionLayout.setAlpha(1 - offset);
                    mDynamicView.setAlpha(offset);
                } else if (position == 1) {
                    mBlurView.setAlpha(offset);
                    mDynamicView.setAlpha(1 - offset);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Mode 2 selects the pattern and mode 1 the passcode, each only when a stored recovery
        // value is non-empty; any other case leaves the lock unsecured and hands screenLock to the
        // main view as its listener.
        final int mode = LockSetting.getLock().getLockMode();
        if (mode == 2 && !LockSetting.get().getRecoveryPattern().isEmpty()) {
            isSecured = true;
            mPatternLockLayout = new PatternLockLayout(context);
            securityContainer.removeAllViews();
            securityContainer.addView(mPatternLockLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPatternLockLayout.setIOnPatternListener(LockSetting.getLock().getRecoveryPattern(), new PatternLockLayout.IOnPatternListener() {
                @Override
                public void onPatternWrong(PatternLockLayout.Stage mStage) {
                    // Vibration is limited to the Unlock stage, but every wrong pattern counts
                    // toward the lockout.
                    if(mStage == PatternLockLayout.Stage.Unlock) doVibration(100);
                    attempt++;
                    checkAttemptPattern();
                }

                @Override
                public void onForgotPattern() {
                    // The flag passed to onForgetMode is false for a pattern and true for a
                    // passcode.
                    if(screenLock instanceof ScreenLockImplAccess) ((ScreenLockImplAccess) screenLock).onForgetMode(false);
                }

                @Override
                public void onPatternSuccess(PatternLockLayout.Stage mStage, List<LockPatternView.Cell> chooseList) {
                    screenLock.onStop(true);
                }
            });
            mPatternLockLayout.setViewPager(mPager);
            mPatternLockLayout.setScreenLock(screenLock);
            mPatternLockLayout.initView(PatternLockLayout.Stage.Unlock);
            mProtectionLayout.setVisibility(View.VISIBLE);
            mPatternLockLayout.loadTheme(lp);
        }else if (mode == 1 && !LockSetting.get().getRecoveryPasscode().isEmpty()) {
            isSecured = true;
            mPasscodeLockLayout = new PasscodeLockLayout(context);
            securityContainer.removeAllViews();
            securityContainer.addView(mPasscodeLockLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPasscodeLockLayout.setScreenLock(screenLock);
            // The theme and keyboard layout are applied before the listener is set and init runs.
            mPasscodeLockLayout.loadTheme(lp, LockSetting.getLock().isRandomKeyboardEnabled());
            mPasscodeLockLayout.setListener(new PasscodeLockLayout.IPasscodeListener() {
                @Override
                public void onPasscodeWrong(PasscodeLockLayout.MODE currentMode) {
                    if(currentMode == PasscodeLockLayout.MODE.MODE_VERIFY) doVibration(100);
                    attempt++;
                    checkAttempt();
                }

                @Override
                public void onPasscodeSuccess(PasscodeLockLayout.MODE currentMode) {
                    screenLock.onStop(true);
                }

                @Override
                public void onForgotMode() {
                    if(screenLock instanceof ScreenLockImplAccess) ((ScreenLockImplAccess) screenLock).onForgetMode(true);
                }

                @Override
                public void onPasscodeCancel() {
                    // Cancelling drops any deferred app launch before returning to the content
                    // page, so the launch is not fired later.
                    screenLock.setPendingIntent(null);
                    closeLock();
                }

                @Override
                public void onPasscodeDot(PasscodeLockLayout.MODE currentMode) {
                    if(currentMode == PasscodeLockLayout.MODE.MODE_VERIFY) doVibration(50);
                }
            });
            // Starts in verify mode against the stored passcode and its stored digit count.
            mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY, LockSetting.getLock().getRecoveryPasscodeDigit(), LockSetting.getLock().getRecoveryPasscode());
            mProtectionLayout.setVisibility(View.VISIBLE);
        } else {
            isSecured = false;
            mMainView.setListener(screenLock);
        }

        // Camera click: an exception while building the intent is swallowed, so the unlock path
        // below still runs.
        View cameraButton = mMainView.findViewById(R.id.image_camera);
        cameraButton.setOnClickListener(v -> {
            try {
                Intent intent = getCameraIntent(context);
                if(intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The elapsed-realtime request code differs between clicks, giving a distinct
                    // PendingIntent each time; API 31 and later require an explicit mutability
                    // flag, so FLAG_MUTABLE is added there.
                    screenLock.setPendingIntent(PendingIntent.getActivity(context, (int) SystemClock.elapsedRealtime(), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT));
                }
            } catch (Exception ignored) {
            }
            if(isSecured) openPasscodeLock(true);
            else screenLock.onStop(true);
        });
        bottom = mMainView.findViewById(R.id.bottom);
        mControlPanel = mMainView.findViewById(R.id.control_panel);
        handleLock = mMainView.findViewById(R.id.passcode_handler_open);
        handleCp = mMainView.findViewById(R.id.control_panel_handler_open);
        // The lock handle is shown only when secure lock is enabled, and its click acts only when
        // secured and not already on page 0.
        handleLock.setVisibility(hasPasscode ? View.VISIBLE : View.INVISIBLE);
        handleLock.setOnClickListener(v -> {
            if(isSecured && mPager.getCurrentItem() != 0)
                openPasscodeLock(true);
        });
        handleCp.setOnClickListener(v -> {
            if(!isSlideAnimating && panelLayout != null){
                if(!panelLayout.isExpanded()) panelLayout.expandPane();
                else  panelLayout.collapsePane();
            }
        });
        mArgbEvaluator = new ArgbEvaluator();
        // Holds the panel colour's alpha, red, green and blue so onPanelSlide can scale the alpha
        // alone.
        final int[] colors = new int[4];
        final int defaultPanelColor = lp.getColor("lock_control_bg", -16104024);
        final int defaultHandlerColor = lp.getColor("lock_control_arrow", Color.WHITE);
        // The notification background is read from settings with the current static value as
        // default, then the notification controller is reset.
        INotificationController.backgroundColor = LockSetting.getLock().getNotificationBackgroundColor(INotificationController.backgroundColor);
        mNotificationController.reset();
        colors[0] = Color.alpha(defaultPanelColor);
        colors[1] = Color.red(defaultPanelColor);
        colors[2] = Color.green(defaultPanelColor);
        colors[3] = Color.blue(defaultPanelColor);
        panelLayout.addPanelSlideListener(new PanelSlideListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // Expanded disables paging and the camera and turns blur on; collapsed re-enables
                // both and keeps blur only away from page 1; any other state only disables paging.
                if (newState == PanelState.EXPANDED) {
                    isSlideAnimating = false;
                    mBlurView.setBlurEnabled(true);
                    mPager.setPagingEnabled(false);
                    cameraButton.setEnabled(false);
                } else if (newState == PanelState.COLLAPSED) {
                    isSlideAnimating = false;
                    mPager.setPagingEnabled(true);
                    mBlurView.setBlurEnabled(mPager.getCurrentItem() != 1);
                    cameraButton.setEnabled(true);
                } else {
                    mPager.setPagingEnabled(false);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                isSlideAnimating = true;
                final float off = 1 - slideOffset;
                // Alpha scales with the slide, e.g. panel alpha 200 at offset 0.5 gives 100.
                final int color = Color.argb((int) (colors[0] * slideOffset), colors[1], colors[2], colors[3]);
                mControlPanel.setBackgroundColor(color);
                float alphaDynamicView = off;
                // The content never fades below 0.25, e.g. offset 0.9 gives off 0.1, which is
                // raised to 0.25.
                if(alphaDynamicView < 0.25f) alphaDynamicView = 0.25f;
                updateHandleIcon(slideOffset, defaultHandlerColor);

                mBlurView.setAlpha(slideOffset);
                mDynamicView.setAlpha(alphaDynamicView);
                bottom.setAlpha(off);
            }
        });
        // Initialised before initThemes, which calls setTheme on it.
        final ControlPanelHanlder hanlder = new ControlPanelHanlder();
        hanlder.init(context, mControlPanel, mMainView, screenLock);
        initThemes(lp, mMainView, hanlder);
        Log.e("Loading", " Here we go " + Locale.getDefault());
        DynamicHandler._instance.onInit(context,mMainView, lp);
        // When no calculator or clock app is found the click does nothing; otherwise it follows
        // the same store-then-unlock path as the camera.
        mControlPanel.findViewById(R.id.btn_control_calc).setOnClickListener(v -> {
            final PendingIntent intent = ControlPanelHanlder.getCalcApp(context);
            if(intent == null) return;
            screenLock.setPendingIntent(intent);
            if(isSecured) openPasscodeLock(true);
            else screenLock.onStop(true);
        });
        mControlPanel.findViewById(R.id.btn_control_clock).setOnClickListener(v -> {
            final PendingIntent intent = ControlPanelHanlder.getCock(context);
            if(intent == null) return;
            screenLock.setPendingIntent(intent);
            if(isSecured) openPasscodeLock(true);
            else screenLock.onStop(true);
        });
        return mMainView;
    }

    /**
     * First resolves the default still-image camera handler and returns its package launch intent.
     * The image-capture attempt runs only when intent became null, after an exception or a missing
     * launch intent; that intent is returned directly when it resolves, else its default handler's
     * launch intent is tried. The theme tag intent is reached only when intent is null after both
     * attempts.
     */
    private Intent getCameraIntent(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        try{
            final PackageManager packageManager = context.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                List<ResolveInfo> appList = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                if (!appList.isEmpty()) {
                    intent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                    if(intent != null) return intent;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }
        if(intent == null){
            try{
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = context.getPackageManager();
                if(intent.resolveActivity(packageManager) != null) return intent;
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    List<ResolveInfo> appList = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                    if (!appList.isEmpty()) {
                        intent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                        if(intent != null) return intent;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                intent = null;
            }
        }
        if(intent != null) return intent;
        return ThemeProvider.getIntentByTag(context, "app_camera");
    }

    @SuppressLint("RestrictedApi")
    private void updateHandleIcon(final float off, final int defaultHandlerColor) {
        handleCp.setRotation(-(180) * off);
        final int handlerColor = (int) mArgbEvaluator.evaluate(off, 0, defaultHandlerColor);
        handleCp.setColorFilter(handlerColor, PorterDuff.Mode.SRC_ATOP);
    }

    @SuppressLint({"RestrictedApi", "CheckResult"})
    private void initThemes(final LockInterface lp, final View mMainView, final ControlPanelHanlder hanlder) {
        final  ImageView avatar = mMainView.findViewById(R.id.image_avatar1);
        final ImageView mLockPointer = mMainView.findViewById(R.id.slide_lock_bg);
        if (lp != null) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                final Bitmap mLockWallpaper = lp.getWallpaper(mContext);
                final Drawable slide_bg = lp.loadDrawable("slide_bg");
                // These static colours are written from the IO thread and shared by StateCheckBox.
                StateCheckBox.colorSelect = lp.getColor("lock_control_enable", -1);
                StateCheckBox.colorDeselect = lp.getColor("lock_control_disable", -1);
                final  File file = new File(mMainView.getContext().getFilesDir(), "_avatar.png");
                final boolean avatarEnable = file.exists();
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (mLockWallpaper != null && !mLockWallpaper.isRecycled())
                        setImage(mLockWallpaper, mMainView);

                    if (slide_bg != null && mLockPointer != null)
                        mLockPointer.setImageDrawable(slide_bg);

                    // The avatar skips the memory and disk caches, so a replaced _avatar.png file
                    // appears on the next load.
                    if(avatarEnable) Glide.with(mMainView.getContext()).asBitmap().load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(avatar);
                    else lp.setImageDrawable(avatar, "avatar", R.drawable.lock_profile_avatar);

                });
            });
            hanlder.setTheme(mControlPanel, lp);
            lp.setImageDrawable(handleCp, "arrow", R.drawable.lock_arrow_open);
            lp.setImageDrawable(handleLock, "lock", R.drawable.lock_open_lock);
        }
    }


    @SuppressLint("RestrictedApi")
    private void setImage(Bitmap bitmp, View mMainView) {
        if(bitmp == null) return;
        lockImage.setAlpha(isAmoled ? 0.0f : 1.0f);
        lockImage.setImageBitmap(bitmp);
        mBlurView.setBlurredView(bitmp);
        mBlurView.setAlpha(0);
        mBlurView.invalidate();
    }

    @SuppressLint("RestrictedApi")
    private void openPasscodeLock(final boolean forcePass) {
        if(isSlideAnimating) return;
        if(panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            mPager.setCurrentItem(0, false);
            return;
        }
        mPager.setCurrentItem(0);
        mBlurView.setBlurEnabled(true);
    }

    @SuppressLint("RestrictedApi")
    private void closeLock() {
        mPager.setCurrentItem(1);
        mBlurView.setBlurEnabled(false);
        mDynamicView.setAlpha(1);
    }

    /**
     * Example: the second wrong passcode enables "forgot", the fifth makes attempt 5, which
     * exceeds 4, and disables input for the countdown; callbacks are removed before posting so
     * only one countdown runs.
     */
    private void checkAttempt() {
        if(attempt >= 2 ) mPasscodeLockLayout.enableForgot();
        if(attempt > 4 && startTime <= 0)  {
            mPasscodeLockLayout.setEnable(false);
            startTime = System.currentTimeMillis();
            mPasscodeLockLayout.setNewMode(PasscodeLockLayout.MODE.MODE_WAIT);
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
        }
    }
    /**
     * Pattern version with the same thresholds; the Wait stage is set after the countdown is
     * posted.
     */
    private void checkAttemptPattern() {
        if(attempt >= 2 ) mPatternLockLayout.enableForgot();
        if(attempt > 4 && startTime <= 0)  {
            mPatternLockLayout.setEnable(false);
            startTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
            mPatternLockLayout.updateStage(PatternLockLayout.Stage.Wait);
        }
    }

    /**
     * Only acts once initView has set the context and the shimmer text view.
     */
    public void onScreenOn() {
        if(mUnlockBar != null && mContext != null){
            mUnlockBar.start();
            DynamicHandler._instance.register(mContext);
        }
    }

    @SuppressLint("RestrictedApi")
    public void onScreenOff() {
        if(mUnlockBar != null && mContext != null) {
            mUnlockBar.stop();
            DynamicHandler._instance.unRegister(mContext);
            closeLock();
            mPager.setPagingEnabled(true);
            if(panelLayout != null && panelLayout.isExpanded() && !isSlideAnimating) panelLayout.collapsePane();
            mBlurView.setBlurEnabled(false);
        }
    }

    /**
     * Also removes pending countdown ticks from mHandler, so no lockout tick runs after this call.
     */
    public void unregister() {
        if(mUnlockBar != null) mUnlockBar.stop();
        if(mContext != null) DynamicHandler._instance.unRegister(mContext);
        mHandler.removeCallbacks(mRunnable);

    }

    private boolean isDark(int color) {
        // Weighted brightness with 0.299, 0.587 and 0.114 weights; white gives darkness 0, so
        // false, and pure red gives 0.701, so true.
        double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        return darkness >= 0.5;
    }

    /**
     * Hides the wallpaper at once, and while isAmoled stays set, setImage keeps new wallpapers
     * hidden too.
     */
    public void onAmoledUI() {
        if(!isAmoled) isAmoled = true;
        lockImage.setAlpha(0.0f);
        DynamicHandler._instance.onAmoledUI();
    }
    /**
     * The 300 ms fade-in runs only when leaving AMOLED mode, but DynamicHandler is told of colour
     * mode on every call.
     */
    public void onColorUI() {
        if(isAmoled) {
            isAmoled = false;
            lockImage.animate().alpha(1.0f).setDuration(300).start();
        }
        DynamicHandler._instance.onColorMode();
    }
}
