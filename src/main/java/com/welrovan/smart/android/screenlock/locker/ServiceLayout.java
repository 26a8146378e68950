/*
 * Root view of the lock layout. getView inflates it, it becomes the overlay window's content, and
 * it carries the ScreenLock it belongs to.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.welrovan.smart.android.R;

/** Root view of the lock screen (layout_lock_screen); the back key does not dismiss the lock. */
public class ServiceLayout extends FrameLayout {
    private ScreenLock mListener;

    public ServiceLayout(Context context) {
        super(context);
    }

    public ServiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ServiceLayout getView(Context context) {
        // With a null parent the XML root's layout params are dropped; the window's own
        // LayoutParams size it when it is added.
        return (ServiceLayout) LayoutInflater.from(context).inflate(R.layout.layout_lock_screen, null);
    }

    /** The lock this view belongs to when it has no passcode or pattern page. */
    public void setListener(ScreenLock screenLock) {
        mListener = screenLock;
    }

    public ScreenLock getListener() {
        return mListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both the down and the up of the back key, so neither the
        // children nor the window see it. Other keys take the normal route.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }
}
