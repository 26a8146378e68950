/*
 * Hosts the launcher's left page, which shows either a game view or a news feed and cross-fades
 * between them. onCreate has to run first: it looks up the child views, picks a news layout class,
 * restores the stored mode from the "_pref_left_mode" setting and shows that page. After that, the
 * show, hide, resume and back-press calls go to whichever of the game and news layouts matches
 * mCurrentMode. The mode, the animating flag and the two feed flags are shared by the news
 * button's click listener, the news listener's switch-to-game callback and onShow, which re-checks
 * connectivity on every show and can replace the news layout. A promotional game banner and a
 * floating game button are wired in only when the application allows it.
 */
package com.welrovan.smart.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welrovan.smart.android.Insettable;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;
import com.welrovan.smart.android.news.BaseNewsLayout;
import com.welrovan.smart.android.news.DummyNewsFeed;
import com.welrovan.smart.android.news.FloatingActionButton;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.news.model.NewsFeedConfig;
import com.welrovan.smart.android.news.trends.TrendsApiFactoryKt;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.snake.GameColor;
import com.welrovan.smart.android.snake.IGameLayout;
import com.welrovan.smart.android.weather.util.GameZopUtils;

/**
 * Implements Insettable so the host can hand over window insets, whose bottom value keeps the
 * floating buttons clear of the bottom inset.
 */
public class ContentLeftPage extends FrameLayout implements Insettable {
    /**
     * The page in front; its ordinal is what gets stored under "_pref_left_mode", and onCreate
     * maps the stored value back by comparing it with GAME's ordinal.
     */
    public enum MODE {
        GAME,
        NEWS
    }

    private ThemesLayout mThemesLayout;
    private IGameLayout gameLayout;
    private BaseNewsLayout mNewsLayout;

    private FloatingActionButton mFabToNews;

    private View gameRoot;

    private NestedScrollView scroll;
    /**
     * Starts as GAME but is overwritten in onCreate from the stored setting, and changed again by
     * the switch handlers and onShow.
     */
    private MODE mCurrentMode = MODE.GAME;
    /**
     * Empty until setInsets is called; updateLp and setNewsLayout read only its bottom edge to
     * place the news button.
     */
    private Rect inset = new Rect();

    /**
     * True while a cross-fade runs; every mode switch checks it first, because animateShowHide
     * drops a second call instead of queuing it, so a switch made mid-fade would change the mode
     * without changing the visible page.
     */
    private volatile boolean animating = false;
    /**
     * showNewsFeed decides whether a news page is offered at all (and so whether the news button
     * is visible); showListNewsFeed is written only by showNativeNewsList and selects the
     * list-style news layout.
     */
    private boolean showNewsFeed = false, showListNewsFeed = false;
    /**
     * Set only in setNewsLayout when the game banner is enabled; until then updateContent does
     * nothing.
     */
    private boolean pageLoaded = false;

    public ContentLeftPage(Context context) {
        this(context, null);
    }

    public ContentLeftPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLeftPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ContentLeftPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Only inflates the layout into this frame; the child views are looked up later in
        // onCreate, so the fields stay null until that call.
        inflate(getContext(), R.layout.layout_game_legacy, this);

    }

    /**
     * Returns false in NEWS mode and before onCreate has found the game layout.
     */
    public boolean isGamePlaying() {
        if (mCurrentMode == MODE.GAME && gameLayout != null) {
            return gameLayout.isGamePlaying();
        }
        return false;
    }

    /**
     * Passes the back press to the game layout.
     *
     * @return the game layout's result of handling the back press
     */
    public boolean handleBackPress() {
        return gameLayout.onBackPressed();

    }

    @Override
    public void setInsets(Rect insets) {
        // Keeps the given rect and reapplies margins; updateLp returns early before onCreate has
        // created the news layout and button.
        this.inset = insets;
        updateLp();
    }


    /**
     * Fades in from 0 to 1 alpha and out from 1 to 0 together over 500 ms; a call while a fade is
     * running is ignored.
     */
    private void animateShowHide(final View in, final View out) {
        if (animating) return;
        animating = true;
        // Made visible before the animator starts so the first update frame, which sets its alpha
        // to 0, is what the user sees first.
        in.setVisibility(VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            in.setAlpha(value);
            out.setAlpha(1f - value);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once hidden, the outgoing view's alpha is put back to 1 so it is not left fully
                // transparent.
                out.setAlpha(1f);
                out.setVisibility(GONE);
                animating = false;
            }
        });
        animator.start();
    }

    /**
     * With a country code and a native list enabled, the feed is offered; otherwise it needs
     * Lollipop or later, no pro install and a network. When the code is null, showNativeNewsList
     * is not called, so showListNewsFeed keeps its previous value.
     */
    private void resetNewsFeedMode() {
        String code = TrendsApiFactoryKt.getCountryCode(getContext());
        if (code != null && showNativeNewsList(getContext())) {
            showNewsFeed = true;
        } else {
            showNewsFeed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && !LauncherApplication.isProInstalled && Utilities.isNetworkAvailable(getContext());
        }
    }

    /**
     * Offline it returns false and leaves showListNewsFeed unchanged; online it reloads the feed
     * config if that reports it should, then stores and returns the config's answer for the
     * current pro state.
     */
    private boolean showNativeNewsList(Context context) {
        if (Utilities.isNetworkAvailable(context)) {
            if (NewsFeedConfig.INSTANCE.shouldReload()) {
                NewsFeedConfig.INSTANCE.init(context.getApplicationContext());
            }
            return showListNewsFeed = NewsFeedConfig.INSTANCE.enableNewsFeed(LauncherApplication.isProInstalled);
        } else return false;
    }

    /**
     * Without a network it shows a short toast instead of opening the page.
     */
    private static void openGameZop(final Activity launcher, final String url) {
        if (Utilities.isNetworkAvailable(launcher)) {
            FullNewsActivity.openGameZop(url, launcher);
        } else {
            Toast.makeText(launcher, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The order here matters: the views must be found before setNewsLayout, which reads the news
     * button's layout params, and resetNewsFeedMode must run before the layout choice, because it
     * sets showListNewsFeed.
     */
    public void onCreate(final Launcher launcher, final Runnable showFirstBar) {
        gameLayout = findViewById(R.id.game_layout);
        gameLayout.initView(launcher);
        mThemesLayout = findViewById(R.id.layout_themes);
        scroll = findViewById(R.id.scroll_page);
        gameRoot = findViewById(R.id.game_root);
        int statusHeight = ExtensionKt.getStatusBarHeight(launcher);
        mFabToNews = findViewById(R.id.fab_to_news);
        // The effect overlay is given 80% of the screen height, centered vertically; for example,
        // a 2000 px tall screen gives a 1600 px overlay.
        findViewById(R.id.overlay_effecton).
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) (0.8f * launcher.getResources().getDisplayMetrics().heightPixels), Gravity.CENTER_VERTICAL));
        findViewById(R.id.status_view).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, statusHeight));

        FrameLayout.LayoutParams lp = (LayoutParams) mFabToNews.getLayoutParams();
        // The first margin is based on Utilities.bottomInset; setNewsLayout recomputes it a few
        // lines later from this view's own inset.
        lp.bottomMargin = Utilities.bottomInset + Tool.dp2px(16, launcher);
        mFabToNews.setLayoutParams(lp);

        String code = TrendsApiFactoryKt.getCountryCode(launcher.getApplicationContext());
        resetNewsFeedMode();
        // Picks the list layout when a country code exists and the list feed is enabled, else the
        // standard news layout on Lollipop or later without pro, else the dummy feed.
        BaseNewsLayout newsLayout = code != null && showListNewsFeed ? new NewsListLayout(launcher) :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LauncherApplication.isProInstalled
                        ? new NewsLayout(launcher) : new DummyNewsFeed(launcher);
        setNewsLayout(launcher, showFirstBar, newsLayout);
        mFabToNews.setVisibility(showNewsFeed ? VISIBLE : GONE);
        mFabToNews.setImageResource(R.drawable.ic_mt_news);
        mFabToNews.setColor(Color.WHITE);
        // Acts only from GAME mode when no fade is running, and does nothing at all when pro is
        // installed.
        mFabToNews.setOnClickListener(view -> {
            if (mCurrentMode == MODE.GAME && !animating) {
                if (LauncherApplication.isProInstalled) return;
                // the game, the page being left, is hidden while it is still the current mode
                onHide(false);
                mCurrentMode = MODE.NEWS;
                // Stores the new mode so the next onCreate and onShow restore the news page.
                AppSettings.get().setInt("_pref_left_mode", mCurrentMode.ordinal());
                animateShowHide(mNewsLayout, gameRoot);
                mNewsLayout.onShow(LauncherApplication.SHOW_ADMOB(), showFirstBar);
                view.setVisibility(GONE);
            }
        });

        // With nothing stored, NEWS is the default, so a first launch opens the feed when it is
        // available.
        int defaultMode = MODE.NEWS.ordinal();
        int mode = AppSettings.get().getInt("_pref_left_mode", defaultMode);
        mCurrentMode = mode == MODE.GAME.ordinal() ? MODE.GAME : MODE.NEWS;
        // A stored NEWS is honoured only when the feed is offered; otherwise the page falls back
        // to GAME.
        if (mCurrentMode == MODE.NEWS && showNewsFeed) {
            animateShowHide(mNewsLayout, gameRoot);
            shouldShow();
            mFabToNews.setVisibility(GONE);
        } else {
            // The fallback changes only the in-memory mode and does not overwrite the stored one,
            // so a later onShow can still switch to NEWS once the feed becomes available.
            mCurrentMode = MODE.GAME;
            mFabToNews.setVisibility(showNewsFeed ? VISIBLE : GONE);
            animateShowHide(gameRoot, mNewsLayout);
            onShow(false, showFirstBar);
        }
        resetColor(launcher);
    }

    /**
     * Reads the "_left_v277" flag, which onShow sets the first time the news layout reports a
     * successful show.
     */
    private boolean shouldShow() {
        return AppSettings.get().getBool("_left_v277", false);
    }

    public void destroy() {
        if (mNewsLayout != null) mNewsLayout.destroy();
        if (gameLayout != null) gameLayout.destroy();
    }

    public boolean isFeedVisible() {
        // True only in NEWS mode when the news layout reports isTaboola; it relies on onCreate
        // having set mNewsLayout.
        return mCurrentMode == MODE.NEWS && mNewsLayout.isTaboola();
    }


    public MODE getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Skipped entirely while the effect overlay is showing.
     */
    public void onShow(boolean isShowingEffectOn, Runnable showFirstBar) {
        if (isShowingEffectOn)
            return;
        onShow(showFirstBar);
    }

    /**
     * Places the given news layout, padded below the status bar, into the news frame, creates it
     * with a listener that wires it back to this page, then positions the news button and the
     * optional game banner and button.
     */
    private void setNewsLayout(final Launcher context
            , final Runnable showFirstBar, BaseNewsLayout newsLayout) {
        mNewsLayout = newsLayout;
        int statusHeight = ExtensionKt.getStatusBarHeight(context);
        mNewsLayout.setPadding(0, statusHeight, 0, 0);
        FrameLayout layout = findViewById(R.id.frame_news_parent);
        // Clearing the frame first means a swap from resetNewsLayout leaves only the new layout in
        // it.
        layout.removeAllViews();
        layout.addView(mNewsLayout);
        // The theme is read once and captured by the listener, so isDark and getColor keep
        // answering from this pack until the layout is created again.
        ThemePack pack = ThemeFactory.get(context).getTheme();
        mNewsLayout.create(context, new IOnNewsLayoutListener() {
            @Override
            public void onSwithToGameClicked() {
                // The reverse of the news button's click: switch only from NEWS with no fade
                // running, store GAME, fade the game back in, then run the normal show path.
                if (mCurrentMode == MODE.NEWS && !animating) {
                    mCurrentMode = MODE.GAME;
                    mFabToNews.setVisibility(VISIBLE);
                    mNewsLayout.onHide();
                    AppSettings.get().setInt("_pref_left_mode", mCurrentMode.ordinal());
                    animateShowHide(gameRoot, mNewsLayout);
                    onShow(false, showFirstBar);
                }
            }

            @Override
            public boolean isProInstalled() {
                // Reports true below Lollipop as well as when pro is installed.
                return LauncherApplication.isProInstalled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            }

            @Override
            public void onSearchClicked() {
                context.onSearchClick(null);
            }

            @Override
            public void onSearchSetting() {
                Utilities.startActivitySafely(context, new Intent(context, SettingsActivity.class)
                        .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search));
            }

            @Override
            public String adUnitId() {
                return "ca-app-pub-0000000000000000/0000000000";
            }

            @Override
            public boolean isDark() {
                return !pack.isLight();
            }

            @Override
            public GameColor getColor() {
                return pack.getGameColor();
            }
        });

        View banner = findViewById(R.id.gamaezop_banner);
        FrameLayout.LayoutParams lp = (LayoutParams) mFabToNews.getLayoutParams();
        // The news button sits 16dp above the current bottom inset.
        lp.bottomMargin = inset.bottom + Tool.dp2px(16, context);
        mFabToNews.setLayoutParams(lp);
        // Banner branch: the page banner opens the game page, and when the feed is offered the
        // news layout also gets a floating game button.
        if (LauncherApplication.showGameZop(context.getApplicationContext())) {
            findViewById(R.id.im_gamaezop_banner).setOnClickListener((v) -> {
                final Object tag = v.getTag();
                // The URL comes from the view's tag when that is a String, otherwise from the
                // default game URL; an empty URL ignores the tap.
                final String url = tag instanceof String ? tag.toString() : GameZopUtils.getAppGameUrl();
                if (!url.isEmpty()) openGameZop(context, url);
            });
            if (showNewsFeed) {
                mNewsLayout.setGameFabLayoutParam(lp);
                ImageView fabGameZop = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
                LayoutParams gameFabLp = (LayoutParams) fabGameZop.getLayoutParams();
                // The game button sits 72dp above the news button's margin, so with a zero inset
                // it ends up 88dp from the bottom.
                gameFabLp.bottomMargin = lp.bottomMargin + Tool.dp2px(72, context);
                fabGameZop.setLayoutParams(gameFabLp);
                // the tap's game page (the view's tag), also in NEWS mode where updateContent
                // never loads the icon
                GameZopUtils.loadIcon(fabGameZop);
                fabGameZop.setOnClickListener((v) -> {
                    final Object tag = v.getTag();
                    final String url = tag instanceof String ? tag.toString() : GameZopUtils.getAppGameUrl();
                    if (!url.isEmpty()) openGameZop(context, url);
                });
            }
            // Must be set before updateContent, which returns early without it; false here only
            // resets the game button's image.
            pageLoaded = true;
            updateContent(false);
        } else {
            // Without the banner, pageLoaded stays false, so later updateContent calls leave the
            // banner views alone.
            banner.setVisibility(GONE);
            if (showNewsFeed) {
                mNewsLayout.hideGameFabBanner();
                mNewsLayout.setGameFabLayoutParam(lp);
            }
            mFabToNews.setLayoutParams(lp);

        }
    }

    /**
     * Swaps the news layout only inside a Launcher and with a country code: to the list layout
     * when showListNewsFeed is set and it is not one already, else to the standard layout when
     * eligible and not already in use. In every other case the current layout stays, and the old
     * one is destroyed before its replacement is attached.
     */
    private void resetNewsLayout(final Runnable showFirstBar) {
        if (mNewsLayout != null && getContext() instanceof Launcher) {
            final Launcher launcher = (Launcher) getContext();
            String code = TrendsApiFactoryKt.getCountryCode(launcher.getApplicationContext());
            if (code == null) return;
            BaseNewsLayout layout = null;
            if (showListNewsFeed) {
                if (mNewsLayout instanceof NewsListLayout) return;
                layout = new NewsListLayout(launcher);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LauncherApplication.isProInstalled
                    && !(mNewsLayout instanceof NewsLayout)) {
                layout = new NewsLayout(launcher);
            }
            if (layout == null) return;
            mNewsLayout.destroy();
            setNewsLayout(launcher, showFirstBar, layout);
        }
    }

    /**
     * Recomputes the news button margin from the latest insets and passes it to the news layout;
     * the game button is moved only when the feed and the banner are both enabled.
     */
    private void updateLp() {
        if (mNewsLayout == null || mFabToNews == null) return;
        if (getContext() instanceof Launcher) {
            final Launcher launcher = (Launcher) getContext();
            FrameLayout.LayoutParams lp = (LayoutParams) mFabToNews.getLayoutParams();
            lp.bottomMargin = inset.bottom + Tool.dp2px(16, launcher);
            mNewsLayout.setGameFabLayoutParam(lp);
            if (showNewsFeed) {
                mNewsLayout.setGameFabLayoutParam(lp);
                if (LauncherApplication.showGameZop(launcher.getApplicationContext())) {
                    ImageView fabGameZop = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
                    LayoutParams gameFabLp = (LayoutParams) fabGameZop.getLayoutParams();
                    gameFabLp.bottomMargin = lp.bottomMargin + Tool.dp2px(72, launcher);
                    fabGameZop.setLayoutParams(gameFabLp);
                }
            }
        }
    }


    /**
     * On every page show this re-evaluates feed availability. A GAME page switches to NEWS when
     * the stored mode is NEWS and the device is online, unless a fade is running: the stored
     * mode is written on the IO thread, so right after a switch it may still name the page left.
     * A NEWS page drops back to GAME when offline.
     */
    private void onShow(final Runnable showFirstBar) {
        // Showing the page ends the effect overlay and restores the normal content.
        if (findViewById(R.id.overlay_effecton).getVisibility() == VISIBLE) {
            findViewById(R.id.overlay_effecton).setVisibility(GONE);
            findViewById(R.id.left_fullscreen_content).setVisibility(VISIBLE);
        }
        // Flags are refreshed on every show, because connectivity and feed config can change while
        // the page is hidden.
        resetNewsFeedMode();
        if (mCurrentMode == MODE.GAME && showNewsFeed && !animating && AppSettings.get().getInt("_pref_left_mode"
                , MODE.NEWS.ordinal()) == MODE.NEWS.ordinal() && Utilities.isNetworkAvailable(getContext())) {

            mCurrentMode = MODE.NEWS;
            // The replacement happens before the fade, because setNewsLayout reassigns mNewsLayout
            // and the fade must target the new layout.
            resetNewsLayout(showFirstBar);
            animateShowHide(mNewsLayout, gameRoot);
            mNewsLayout.onShow(LauncherApplication.SHOW_ADMOB(), showFirstBar);
            mFabToNews.setVisibility(GONE);
            if (gameLayout != null) {
                gameLayout.onHide();
            }
        } else {
            if (mCurrentMode == MODE.NEWS) {
                // Offline, a NEWS page fades back to the game and continues through the game show
                // path below.
                if (!Utilities.isNetworkAvailable(getContext())) {
                    mCurrentMode = MODE.GAME;
                    animateShowHide(gameRoot, mNewsLayout);
                } else {
                    resetNewsLayout(showFirstBar);
                    // When the news layout reports a successful show, this method returns here, so
                    // the game layout's onShow, showFirstBar and the banner refresh do not run.
                    if (mNewsLayout != null && mNewsLayout.onShow(LauncherApplication.SHOW_ADMOB(), showFirstBar)) {
                        if (!shouldShow()) {
                            AppSettings.get().setBool("_left_v277", true);
                        }
                        return;
                    }
                }
            }
            // Reached in GAME mode, after an offline fallback, or when the news layout's onShow
            // returned false.
            if (gameLayout != null) {
                gameLayout.onShow();
            }
            showFirstBar.run();
            updateContent(true);

            // The news button is shown only from the game page, and only when a feed is offered.
            if (mCurrentMode == MODE.GAME) mFabToNews.setVisibility(showNewsFeed ? VISIBLE : GONE);
            if (mThemesLayout != null) mThemesLayout.reload();
        }
    }

    /**
     * With create true, shows the page banner and loads both the banner and the game button
     * images; with create false, only resets the game button to its bundled image. Both need
     * pageLoaded.
     */
    private void updateContent(boolean create) {

        if (pageLoaded) {
            ImageView gamezopBanner = findViewById(R.id.im_gamaezop_banner);
            // Looked up inside the news layout, which may not contain the button, so it can be
            // null.
            ImageView fabGamzopBanner = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
            if (create) {
                View banner = findViewById(R.id.gamaezop_banner);
                banner.setVisibility(VISIBLE);
                GameZopUtils.Banner pageBanner = GameZopUtils.loadBanner(gamezopBanner);
                loadImage(gamezopBanner, pageBanner,R.drawable.banner_large);
                if (fabGamzopBanner != null) {
                    GameZopUtils.Banner fabBanner = GameZopUtils.loadIcon(fabGamzopBanner);
                    loadImage(fabGamzopBanner, fabBanner,R.drawable.fab_gamezop);
                }
            } else {
                if (fabGamzopBanner != null) fabGamzopBanner.setImageResource(R.drawable.fab_gamezop);
            }
        }
    }

    /**
     * An empty banner URL shows the fallback drawable; a GIF banner is loaded as an animated
     * image; any exception is caught, so a banner problem never reaches the page's show path.
     */
    private void loadImage(ImageView gamezopBanner, GameZopUtils.Banner banner, int fallBack) {
        try {
            if (banner == null || gamezopBanner == null)
                return;
            if (banner.getUrl().isEmpty()) {
                gamezopBanner.setImageResource(fallBack);
            } else if (banner.getType() == GameZopUtils.TYPE.GIF) {
                Glide.with(gamezopBanner.getContext())
                        .asGif().
                        load(banner.getUrl()).apply(new RequestOptions().fallback(fallBack))
                        .into(gamezopBanner);
            } else {
                Glide.with(gamezopBanner.getContext())
                        .load(banner.getUrl()).apply(new RequestOptions().fallback(fallBack))
                        .into(gamezopBanner);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Mirrors onShow: skipped while the overlay is showing, otherwise resets the overlay and hides
     * the current page.
     */
    public void onHide(boolean isShowEffectOn) {
        if (isShowEffectOn) return;
        if (findViewById(R.id.overlay_effecton).getVisibility() == VISIBLE) {
            findViewById(R.id.overlay_effecton).setVisibility(GONE);
            findViewById(R.id.left_fullscreen_content).setVisibility(VISIBLE);
        }
        onHide();
    }

    /**
     * The overlay and the page content are always set to opposite visibilities.
     */
    public void updateEffectView(boolean isShowEffectOn) {
        findViewById(R.id.overlay_effecton).setVisibility(isShowEffectOn ? VISIBLE : GONE);
        findViewById(R.id.left_fullscreen_content).setVisibility(isShowEffectOn ? GONE : VISIBLE);
        findViewById(R.id.left_fullscreen_content).requestLayout();
    }


    /**
     * Only the layout of the current mode is told it is hidden.
     */
    public void onHide() {
        if (mCurrentMode == MODE.NEWS) mNewsLayout.onHide();
        else if (gameLayout != null) gameLayout.onHide();
    }

    /**
     * Applies the current theme's game color; does nothing before onCreate has found the game
     * layout.
     */
    public void resetColor(Launcher launcher) {
        if (gameLayout == null) return;
        ThemePack pack = ThemeFactory.get(launcher).getTheme();
        gameLayout.resetColor(launcher, pack.getGameColor());
    }

    /**
     * Only the game layout is resumed; in NEWS mode this does nothing.
     */
    public void onResume() {
        if (mCurrentMode != MODE.NEWS && gameLayout != null) gameLayout.onResume();
    }

    /**
     * Scrolls back to the top only in GAME mode and only once onCreate has found the scroll view.
     */
    public void resetScroll() {
        if (mCurrentMode != MODE.NEWS && scroll != null) {
            scroll.scrollTo(0, 0);
        }
    }
}
