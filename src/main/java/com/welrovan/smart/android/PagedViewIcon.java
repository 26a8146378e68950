/*
 * A text view that shows one launcher icon above its label, for drawer entries and for a resizable
 * preview. Content comes from one of three entry points: an AppInfo (with a fallback icon until
 * its bitmap loads), a component resolved through the package manager and loaded by the icon cache
 * asynchronously, or a resource id with a title. applyDirect stores sizes with the icon size
 * modifier divided out, and onUpdatePreview then rescales them by a percentage. A press dims the
 * view and notifies the PressedCallback, and a lock can hold the dimmed state until
 * resetDrawableState.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;

public class PagedViewIcon extends TextView {
    /**
     * Notified from drawableStateChanged each time the drawable state is refreshed while the view
     * is pressed and enabled.
     */
    public interface PressedCallback {
        void iconPressed(PagedViewIcon icon);
    }
    
    /**
     * Alpha used while pressed, and kept after release while the drawable state is locked.
     */
    public static final float PRESS_ALPHA = 0.4f;
    static final int SHADOW_LARGE_COLOUR = 0xDD000000;
    static final int SHADOW_SMALL_COLOUR = 0xCC000000;
    static final float SHADOW_LARGE_RADIUS = 4.0f;
    static final float SHADOW_SMALL_RADIUS = 1.75f;
    static final float SHADOW_Y_OFFSET = 2.0f;

    /**
     * Whether the large text shadow is applied; read from theme settings on inflate and changed by
     * setShadowsEnabled.
     */
    private boolean mShadowsEnabled = false; 
    private PressedCallback mPressedCallback;
    private boolean mLockDrawableState = false;
    /**
     * Label color to restore when text is shown again, since setTextVisibility hides text without
     * overwriting this field.
     */
    private int mTextColor;
    private boolean mIsTextVisible;
    private Bitmap mIcon;
    
    /**
     * Unscaled sizes for onUpdatePreview; applyDirect sets all three, while the component overload
     * sets only baseSize, so a preview should follow applyDirect.
     */
    private float baseSize;
    private float drawblePadding;
    private float textSize;
        

    public PagedViewIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
        public PagedViewIcon(Context context) { this(context, null); }
        public PagedViewIcon(Context context, AttributeSet attrs) { this(context, attrs, 0); }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
       
        // The layout editor has no launcher state, so the device profile text size is read only at
        // runtime.
        if (!isInEditMode())
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    LauncherAppState.getInstance(getContext()).getDynamicGrid().getDeviceProfile().allAppsIconTextSizePx);
       
        if (isInEditMode()) {
            mTextColor = getResources().getColor(R.color.apps_customize_icon_text_color);
        }
        else {
        	mTextColor = ThemeSettings.get(getContext()).getDrawerAppTextColor();
        }
        setTextColor(mTextColor);
        // Text counts as visible unless the configured color equals transparent, so a transparent
        // theme color starts the view hidden.
        mIsTextVisible = (mTextColor != getResources().getColor(android.R.color.transparent));
        
        Typeface tf = null;
        if (!isInEditMode()) {
        	tf = ThemeHelper.get().getTypeface();
        }
        
        if (tf != null)
        	setTypeface(tf);
        
        if (isInEditMode()) {
        	setText("App Name");
        }
        else {
        	
        	// A failure reading the shadow setting leaves shadows off, the field's default.
        	try {
        		mShadowsEnabled = ThemeSettings.get().isShadowPagerDrawer();
        	} catch (Exception e) {
        	}
        	
        	if (mShadowsEnabled) {
            	setShadowLayer(SHADOW_LARGE_RADIUS, 0.0f, SHADOW_Y_OFFSET, SHADOW_LARGE_COLOUR);
            }
        }
        
    }
    
    public void applyFromApplicationInfo(AppInfo info, boolean scaleUp, PressedCallback cb ) {

        LauncherAppState app = LauncherAppState.getInstance(getContext());
        final DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        mPressedCallback = cb;
        setTag(info);
        setCompoundDrawablePadding(grid.iconDrawablePaddingPx);

        // Without a bitmap, the fallback is shown and the callback stored on info swaps in the
        // real icon and title once loading finishes; until then this branch sets no title.
        if (info.iconBitmap == null) {
            // We don't have an icon, so render the fallback icon
            final Drawable d = Utilities.createIconDrawable(app.getIconCache().getFallbackDrawable(), grid.allAppsIconSizePx);
            d.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);

            setCompoundDrawables(null, d, null, null);

            // The lambda captures grid, so the bounds use the profile from this call, not the one
            // current when the icon arrives.
            info.iconLoadCallback = () -> {
                mIcon = info.iconBitmap;
                Drawable d1 = Utilities.createIconDrawable(mIcon);
                d1.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);
                setCompoundDrawables(null, d1, null, null);
                setText(info.title);
            };
        } else {
            mIcon = info.iconBitmap;
            Drawable d1 = Utilities.createIconDrawable(mIcon);
            d1.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);
            setCompoundDrawables(null, d1, null, null);
            setText(info.title);
        }

    }
    
    /**
     * The tag is set before the package lookup, so a NameNotFoundException returns with the tag in
     * place but no icon or title.
     */
    public void applyFromApplicationInfo(ComponentName componentName, PackageManager pm, final DeviceProfile grid, final IconCache iconCache) {
        setCompoundDrawablePadding(grid.iconDrawablePaddingPx);
        AppInfo info;

        info = new AppInfo(pm, componentName);

        baseSize = grid.allAppsIconSizePx;

        setTag(info);

        ResolveInfo resolveInfo;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(componentName.getPackageName(), 0);
            // Flags derived from the package info feed resolveActivity for the AppInfo's intent.
            int flags = AppInfo.initFlags(packageInfo);

            resolveInfo = pm.resolveActivity(info.intent, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // Icon and title are applied only if the cache delivered a bitmap, and the pressed
        // callback is cleared so these icons report no presses.
        iconCache.getTitleAndIconAsync(info, resolveInfo, null, () -> {
            if (info.iconBitmap != null) {

                mIcon = info.iconBitmap;
                mPressedCallback = null;

                Drawable icon = Utilities.createIconDrawable(mIcon);

                setText(info.title);
                icon.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);

                setCompoundDrawables(null, icon, null, null);
            }
        });

    }
    
    public void applyDirect(String title, int icon) {
    	Resources resources = getResources();
    	LauncherAppState app = LauncherAppState.getInstance(getContext());
        final DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();
        
        mIcon = BitmapFactory.decodeResource(resources, icon);
        mPressedCallback = null;
        
        // Sizes are stored divided by the modifier so onUpdatePreview can apply any modifier: with
        // a modifier of 1.2 and a 96 px icon, baseSize is 80, and onUpdatePreview(120) gives 96 px
        // again.
        float deltaIconSize = AppSettings.get().getIconSizeModifier();
        drawblePadding = grid.iconDrawablePaddingPx/deltaIconSize;
        baseSize = grid.allAppsIconSizePx/deltaIconSize;
        textSize = grid.allAppsIconTextSizePx/deltaIconSize;
        
        
        // Icon
        Drawable d1 = Utilities.createIconDrawable(mIcon);
        d1.setBounds(0, 0, grid.allAppsIconSizePx, grid.allAppsIconSizePx);
        setCompoundDrawables(null, d1, null, null);
        
        // Style
        setCompoundDrawablePadding(grid.iconDrawablePaddingPx);
        setText(title);
        setTextColor(Color.WHITE);
        

    }
    
    /**
     * i is a percentage: 150 gives a scale of 1.5, so a baseSize of 80 becomes 120 px bounds;
     * padding and text size scale the same way, and the int casts truncate.
     */
    public void onUpdatePreview(int i) {
	float scale = i/100f;
        
	// Icon
	Drawable icon = Utilities.createIconDrawable(mIcon);
	int base = (int) (baseSize*scale);
	icon.setBounds(0, 0, base, base);
	setCompoundDrawables(null, icon, null, null);
	       
	
	setCompoundDrawablePadding((int) (drawblePadding*scale));
	setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*scale);
	       
    }
    
    public void lockDrawableState() {
    	mLockDrawableState = true;
    }

    /**
     * The refresh is posted so drawableStateChanged runs again on a later UI pass, now unlocked,
     * and restores full alpha if the view is no longer pressed.
     */
    public void resetDrawableState() {
    	mLockDrawableState = false;
    	post(new Runnable() {
			@Override
			public void run() {
				refreshDrawableState();
			}
		});
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed() && isEnabled()) {
            setAlpha(PRESS_ALPHA);
            if (mPressedCallback != null) {
                mPressedCallback.iconPressed(this);
            }
        } else if(!mLockDrawableState){
            setAlpha(1f);
        }
    }
    
    public void setShadowsEnabled(boolean enabled) {
    	mShadowsEnabled = enabled;
    	Paint p = getPaint();
    	// Clearing first means turning shadows off removes any shadow already on the paint.
    	p.clearShadowLayer();
    	
    	if (enabled) {
    		setShadowLayer(SHADOW_LARGE_RADIUS, 0.0f, SHADOW_Y_OFFSET, SHADOW_LARGE_COLOUR);
    	}
    	invalidate();
    }

    @Override
    public void setTextColor(int color) {
        // Recording the color here lets setTextVisibility restore it after hiding.
        mTextColor = color;
        super.setTextColor(color);
    }

    public void setTextVisibility(boolean visible) {
        if (visible) {
            // super.setTextColor changes the drawn color without touching mTextColor.
            super.setTextColor(mTextColor);
        } else {
            // Shadows go off too, since the shadow would otherwise still be drawn under
            // transparent text.
            setShadowsEnabled(false);
            super.setTextColor(getResources().getColor(android.R.color.transparent));
        }
        mIsTextVisible = visible;
    }

    public boolean isTextVisible() {
        return mIsTextVisible;
    }

}
