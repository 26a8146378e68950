/*
 * Shows the device's notifications as a swipeable list on the lock screen, inside a container
 * supplied by the INotificationController base. initList inflates the list, wires the clear-all
 * button, item taps and swipe-to-dismiss, and marks the controller attached. The service-facing
 * callbacks onItemsAdded, onRemoved and update then edit the adapter under a shared lock and
 * refresh it on the main thread. The adapter keeps the newest items first and renders each row
 * either with the app's own RemoteViews or with a standard layout. The static helpers at the end
 * judge whether a RemoteViews tree looks system-styled.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NTBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationViewController extends INotificationController {
    /**
     * Set by initList and cleared by unregister; the callbacks return early while it is false, so
     * nothing touches a detached list.
     */
    private boolean isAttached = false;
    /**
     * Static, so all instances share one lock around adapter edits.
     */
    private final static Object mLock = new Object();
    private InfoListAdapter mAdapter;
    private ListView listView;

    public NotificationViewController(Service context) {
        super(context);
    }

    /**
     * Posting waits until the clock has been laid out, so getHeight returns its real height. The
     * container's top padding then equals the clock height plus 30dp, placing the list below the
     * clock. listView is only used for its context.
     */
    void setup(ListView listView, final View clockContainer) {
        clockContainer.post(() -> {
            int h = clockContainer.getHeight();
            if (container != null)
                container.setPadding(0, h + Tool.dp2px(30, listView.getContext()), 0, 0);
        });
    }

    @Override
    protected void initList(final ScreenLock view, View mLockView) {
        if (container == null) {
            return;
        }
        // Any earlier list is removed first, so calling initList again leaves a single list.
        container.removeAllViews();
        View listLayout = LayoutInflater.from(mContext).inflate(R.layout.layout_notification, container, false);
        container.addView(listLayout);
        isAttached = true;
        ListView mListView = listLayout.findViewById(R.id.list_noti);
        this.listView = mListView;
        setup(mListView, mLockView.findViewById(R.id.clock_container));
        clearNotification = mLockView.findViewById(R.id.im_clear_all_notification);
        // Empties the local list at once, then asks the service to clear and reload, so the list
        // is rebuilt from whatever remains.
        clearNotification.setOnClickListener(view1 -> {
            onClearAll();
            if (view.getService() != null) {
                view.getService().onClearAll();
                reloadAll(view.getService());
            }
        });
        mListView.setVisibility(View.VISIBLE);

        mAdapter = new InfoListAdapter(mContext);
        mListView.setAdapter(mAdapter);

        initTouch(mListView, view.getService(), mLockView.findViewById(R.id.pager_lock));

        mListView.setOnItemClickListener((adapterView, view1, pos, l) -> {
            // Taps are ignored while the expanded controller is active.
            if (isExpandedController()) return;
            NTBean infoBean = mAdapter.getItem(pos);
            if (infoBean == null) return;
            // Only entries with a pending intent are handed to the lock view; the unlock request
            // runs either way.
            if (infoBean.getPIntent() != null) {
                view.setNotificationBean(infoBean);
            }
            if (getLsvController() != null) getLsvController().openLock(view);
        });
    }

    private void initTouch(final ListView mListView, final INotificationService service, ViewPager viewPager) {
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        try {
                            // Swipes are refused while the expanded controller is active, and an
                            // entry that is not cancelable stays put. If the lookup throws, for
                            // example on a null item, the row may be dismissed.
                            if (isExpandedController()) {
                                return false;
                            }
                            NTBean infoBean = mAdapter.getItem(position);
                            return infoBean.getCancelable();
                        } catch (Exception e) {
                            return true;
                        }
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive highest first. Each dismissed entry is only reported to
                        // the service here; this callback does not change the adapter itself.
                        for (int position : reverseSortedPositions) {
                            NTBean infoBean = mAdapter.getItem(position);
                            if (infoBean == null) continue;
                            if (service != null)
                                service.onClear(infoBean.getMId(), infoBean.getMKey(), infoBean.getPackageName());
                        }
                    }

                    @Override
                    public boolean skipTouch() {
                        return isExpandedController();
                    }
                });
        touchListener.setViewPager(viewPager);
        mListView.setOnTouchListener(touchListener);
    }

    /**
     * Clears the local list only; the click handler tells the service separately.
     */
    private void onClearAll() {
        try {
            if (!isAttached) return;
            synchronized (mLock) {
                mAdapter.clearAll();
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void update() {
        if (mAdapter == null || !isAttached) return;
        synchronized (mLock) {
            // Only the posting happens under the lock; the refresh and the visibility update run
            // later on the main thread.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                mAdapter.notifyDataSetChanged();
                invalidateItems();
            });
        }

    }

    @Override
    public void onRemoved(int id, String key, String packageName) {
        if (mAdapter == null || !isAttached) return;
        synchronized (mLock) {
            // The removal runs on the calling thread under the lock, and the redraw is posted to
            // the main thread.
            mAdapter.remove(id, packageName, key);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                mAdapter.notifyDataSetChanged();
                invalidateItems();
            });
        }
    }

    @Override
    public void onItemsAdded(List<NTBean> items, boolean clearAll) {
        if (mAdapter == null || !isAttached) return;
        try {
            synchronized (mLock) {
                // With clearAll, the list is replaced rather than merged.
                if (clearAll) mAdapter.clearAll();
                if (mAdapter == null || !isAttached) return;
                // Each item is moved to the front in turn, so the last item of the batch ends on
                // top: adding [X, Y] to [A] gives [Y, X, A]. No redraw is requested here; the rows
                // change when a later notifyDataSetChanged runs.
                for (NTBean os : items) {
                    mAdapter.add(os);
                }
            }
        } catch (Exception e) {
        }
    }

    private void invalidateItems() {
        if (!isAttached) return;
        if (mAdapter == null || container == null) return;
        // The clear-all button shows only if at least one kept entry, counting all of them and not
        // just the 50 shown, can be cancelled. An empty list hides the whole container.
        if (mAdapter.getCount() > 0) {
            container.setVisibility(View.VISIBLE);
            if (clearNotification != null)
                clearNotification.setVisibility(mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // isAttached is only cleared when initList had created an adapter; removing the adapter
        // lets the ListView drop its rows.
        if (mAdapter != null) {
            isAttached = false;
            if (listView != null)
                listView.setAdapter(null);
        }
    }

    private static class InfoListAdapter extends BaseAdapter {
        private final List<NTBean> nInfoList;
        private final LayoutInflater nInflater;
        private final Context nContext;
        /**
         * Height limit in pixels for custom RemoteViews rows, read once from resources.
         */
        private final int maxHeight;

        public InfoListAdapter(Context cxt) {
            nContext = cxt;
            nInfoList = new ArrayList<NTBean>();
            nInflater = LayoutInflater.from(cxt);
            maxHeight = cxt.getResources().getDimensionPixelSize(R.dimen.max_notification_height);
        }

        /**
         * Drops entries equal to the new one and puts it first, so the newest shows on top; for
         * example, adding A, B, C gives [C, B, A].
         */
        public void add(NTBean infoBean) {
            nInfoList.removeIf(infoBean::equals);
            nInfoList.add(0, infoBean);
        }

        public boolean isAnyCancelable() {
            boolean anyCancelable = false;
            for (NTBean iter : nInfoList) {
                if (iter.getCancelable()) {
                    anyCancelable = true;
                    break;
                }
            }
            return anyCancelable;
        }

        public void removeAt(int position) {
            nInfoList.remove(position);
            notifyDataSetChanged();
        }

        /**
         * An entry matches when its id or its key equals the given one and its package also
         * matches. Only the first match is removed, and the loop stops right after removing, so
         * iteration does not continue over the changed list. key must not be null.
         */
        public void remove(int id, String packageName, String key) {
            for (NTBean os : nInfoList) {
                if (os.getMId() == id || key.equals(os.getMKey())) {
                    if (os.getPackageName().equals(packageName)) {
                        nInfoList.remove(os);
                        break;
                    }
                }
            }
        }

        public void clearAll() {
            nInfoList.clear();
        }

        @Override
        public int getCount() {
            // Shows at most 50 rows; since new entries go to the front, with 70 entries the 50
            // newest are shown.
            return Math.min(nInfoList.size(), 50);
        }

        @Override
        public NTBean getItem(int position) {
            // Out-of-range positions return null instead of throwing, and callers check for null.
            try {
                return nInfoList.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            NTBean item = getItem(position);
            if (item == null) return position;
            // Uses the id when it is positive, otherwise the key's hash, and the position when the
            // item is missing.
            return item.getMId() > 0 ? item.getMId() : item.getMKey().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the tag, so the views are looked up only once per
            // row.
            if (convertView == null) {
                convertView = nInflater.inflate(R.layout.layout_notification_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position < nInfoList.size()) {
                // Any failure while binding is swallowed, leaving the row as it was.
                try {
                    NTBean os = nInfoList.get(position);
                    // The app's own small RemoteViews are used only when present and marked
                    // custom; every other entry gets the standard layout.
                    if (os.getViewSmall() == null || !os.isCustom()) {
                        holder.bind(os);
                    } else {
                        holder.bindRemote(nContext, maxHeight, os);
                    }
                } catch (Throwable e) {
                }
            }
            return convertView;
        }
    }

    public static class ViewHolder {
        private final ViewGroup contentView, content;
        private final TextView titleTextView;
        private final TextView contentTextView;
        private final TextView timeView, textAppName;
        private final ImageView largeIcon, appIcon;

        ViewHolder(View rootView) {
            contentView = rootView.findViewById(R.id.noti_content_view);
            content = rootView.findViewById(R.id.noti_content);
            titleTextView = rootView.findViewById(R.id.noti_title);
            contentTextView = rootView.findViewById(R.id.noti_subtitle);
            timeView = rootView.findViewById(R.id.noti_time);
            textAppName = rootView.findViewById(R.id.noti_appname);
            largeIcon = rootView.findViewById(R.id.noti_large_icon);
            appIcon = rootView.findViewById(R.id.noti_icon);

            // backgroundColor and textColor are shared colors applied to every row. The alpha
            // values are out of 255, so 150 gives about 59% opacity and 220 about 86%.
            rootView.setBackgroundColor(setAlpha(backgroundColor, 150));
            titleTextView.setTextColor(setAlpha(textColor, 220));
            contentTextView.setTextColor(setAlpha(textColor, 200));
            timeView.setTextColor(setAlpha(textColor, 180));
            textAppName.setTextColor(setAlpha(textColor, 220));
        }

        /**
         * Scales each channel by factor and caps it at 255; alpha is dropped, so the result is
         * opaque. Example: red 200 with factor 1.5 gives 300, capped to 255.
         */
        public static int adjustColor(int color, float factor) {
            int r = (int) (Color.red(color) * factor);
            int g = (int) (Color.green(color) * factor);
            int b = (int) (Color.blue(color) * factor);
            return Color.rgb(Math.min(255, r), Math.min(255, g), Math.min(255, b));
        }

        /**
         * Keeps the red, green and blue of color and replaces only its alpha.
         */
        public static int setAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        void bindRemote(Context context, int maxHeight, NTBean item) {
            contentView.removeAllViews();
            contentView.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            try {
                // apply inflates the RemoteViews into a new view tree, with contentView as parent.
                View remoteView = item.getViewSmall().apply(context, contentView);
                contentView.addView(remoteView);
                final ViewGroup.LayoutParams params = contentView.getLayoutParams();
                // The height is checked after layout: a view taller than twice maxHeight is
                // clamped to maxHeight. Example with maxHeight 100: 250 is cut to 100, while 180
                // keeps its size.
                remoteView.post(() -> {
                    if (contentView.getHeight() > maxHeight * 2) {
                        params.height = maxHeight;
                        contentView.setLayoutParams(params);
                    }
                });
                // Rows that look system-styled or have no solid background color are passed to
                // traceView.
                final int color = getBgColor(remoteView);
                if (isSystemView(remoteView) || color == 0)
                    traceView(remoteView, item);
            } catch (Exception ignored) {
            }
        }

        void bind(NTBean mStatusObject) {
            contentView.removeAllViews();
            // Hides the RemoteViews slot and shows the standard layout; bindRemote does the
            // reverse, so a recycled row shows only one of them.
            contentView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            textAppName.setText(mStatusObject.getAppName());
            titleTextView.setText(mStatusObject.getTitle());
            contentTextView.setText(mStatusObject.getContent());

            // A time of 0 or less shows no time.
            timeView.setText(mStatusObject.getTime() > 0 ? DateUtils.getRelativeTimeSpanString(mStatusObject.getTime()) : "");
            if (mStatusObject.getLargeIcon() != null) {
                largeIcon.setVisibility(View.VISIBLE);
                largeIcon.setImageDrawable(mStatusObject.getLargeIcon());
            } else {
                largeIcon.setVisibility(View.GONE);
            }
            appIcon.setImageDrawable(mStatusObject.getAppIcon());
        }
    }


    /**
     * Returns the color of a ColorDrawable background and 0 for any other or missing background,
     * which is the same value as fully transparent black.
     */
    public static int getBgColor(View v) {
        Drawable background = v.getBackground();
        if (background instanceof ColorDrawable)
            return ((ColorDrawable) background).getColor();
        return 0;
    }

    /**
     * Perceived brightness with weights that sum to 1, so a gray of value g scores g: gray 128
     * counts as dark, white at 255 does not. Alpha is ignored.
     */
    static boolean isDark(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) <= 186;
    }

    /**
     * Walks the tree depth first and stops at the first match: a TextView with dark text or the
     * framework text1 or title id, or an ImageView with the framework icon id.
     */
    public static boolean isSystemView(final View viewTree) {
        if (viewTree instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) viewTree).getChildCount(); i++) {
                if (isSystemView(((ViewGroup) viewTree).getChildAt(i))) return true;
            }
        } else if (viewTree instanceof TextView) {
            final TextView textView = (TextView) viewTree;
            if (isDark(textView.getCurrentTextColor()))
                return true;
            else if (viewTree.getId() == android.R.id.text1) {
                return true;
            } else if (viewTree.getId() == android.R.id.title) {
                return true;
            }
        } else if (viewTree instanceof ImageView) {
            if (viewTree.getId() == android.R.id.icon) {
                return true;
            }
        }
        return false;
    }

}
