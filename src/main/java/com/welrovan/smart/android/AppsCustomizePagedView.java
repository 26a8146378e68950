/*
 * Keeps the drawer's apps in mApps, unique by component name and sorted by trimmed title with a
 * locale collator, then by component. Every change goes through invalidatePages. It marks the
 * pages dirty and rebuilds them at once only if the view is shown; otherwise the next
 * loadAssociatedPages call rebuilds them. A rebuild throws away all pages and lays the icons out
 * row by row on CellLayout pages sized from the device profile's drawer grid.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.settings.AppSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The app drawer's pages: every app by label, a grid of icons per page. */
public class AppsCustomizePagedView extends PagedView {
    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    /**
     * Starts true, so the first load builds the pages.
     */
    private boolean mPagesDirty = true;
    private final Comparator<AppInfo> mComparator = new Comparator<AppInfo>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(AppInfo a, AppInfo b) {
            // String.valueOf turns a null title into the text "null", so it still sorts. Ties fall
            // back to the component, so two apps never compare equal.
            int result = mCollator.compare(String.valueOf(a.title).trim(), String.valueOf(b.title).trim());
            return result != 0 ? result : a.componentName.compareTo(b.componentName);
        }
    };

    public AppsCustomizePagedView(Context context) {
        this(context, null);
    }

    public AppsCustomizePagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setFromString(this, AppSettings.get(context).getPagerScreenTransition());
        }
    }

    public void setApps(ArrayList<AppInfo> list) {
        mApps.clear();
        addApps(list);
    }

    public void addApps(List<AppInfo> list) {
        for (AppInfo info : list) {
            // An app already present under its component is replaced in place, which keeps the
            // list unique.
            int index = indexOf(info);
            if (index >= 0) {
                mApps.set(index, info);
            } else {
                mApps.add(info);
            }
        }
        // Sorts the whole list after each batch, since replaced apps may carry new titles.
        Collections.sort(mApps, mComparator);
        invalidatePages();
    }

    public void updateApps(List<AppInfo> list) {
        addApps(list);
    }

    /**
     * Removes by component name rather than identity and ignores apps not in the list.
     */
    public void removeApps(List<AppInfo> list) {
        for (AppInfo info : list) {
            int index = indexOf(info);
            if (index >= 0) mApps.remove(index);
        }
        invalidatePages();
    }

    /** Removes every app of the packages. */
    public void removePackages(List<String> packageNames) {
        // Walks backwards so removals do not skip entries.
        for (int i = mApps.size() - 1; i >= 0; i--) {
            if (packageNames.contains(mApps.get(i).componentName.getPackageName())) mApps.remove(i);
        }
        invalidatePages();
    }

    public ArrayList<AppInfo> getApps() {
        return mApps;
    }

    private int indexOf(AppInfo info) {
        for (int i = 0; i < mApps.size(); i++) {
            if (mApps.get(i).componentName.equals(info.componentName)) return i;
        }
        return -1;
    }

    private void invalidatePages() {
        mPagesDirty = true;
        // A hidden drawer only marks itself dirty.
        if (getVisibility() == VISIBLE && isShown()) {
            loadAssociatedPages(getCurrentPage(), false, "invalidatePages");
        }
    }

    /** Builds the pages again when the apps changed since they were built. */
    public void loadAssociatedPages(int page, boolean immediateAndOnly, String reason) {
        // A repeat call with nothing changed in between keeps the current pages.
        if (!mPagesDirty) {
            return;
        }
        mPagesDirty = false;
        removeAllViews();
        DeviceProfile grid = LauncherAppState.getInstance(getContext()).getDynamicGrid().getDeviceProfile();
        // Cells per page. Example: 4 columns and 6 rows give 24. App index 29 then lands on the
        // second page at cellX 29%4=1 and cellY (29%24)/4=1.
        int perPage = grid.allAppsNumCols * grid.allAppsNumRows;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CellLayout pageView = null;
        for (int i = 0; i < mApps.size(); i++) {
            if (i % perPage == 0) {
                pageView = new CellLayout(getContext(), grid.allAppsNumCols, grid.allAppsNumRows);
                addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            final AppInfo info = mApps.get(i);
            PagedViewIcon icon = (PagedViewIcon) inflater.inflate(R.layout.apps_customize_application, pageView, false);
            icon.applyFromApplicationInfo(info, true, null);
            icon.setText(info.title);
            // The context is cast to Launcher, so this view must live in a Launcher activity.
            icon.setOnClickListener(v -> ((Launcher) getContext()).launchApp(info, v));
            pageView.addView(icon, new CellLayout.LayoutParams(i % grid.allAppsNumCols,
                    (i % perPage) / grid.allAppsNumCols, 1, 1));
        }
        // Keeps the requested page if it still exists, else goes to the last page. With no apps it
        // snaps to 0.
        snapToPage(Math.min(page, Math.max(0, getPageCount() - 1)));
    }

    public void reset() {
        snapToPage(0);
    }

    public View getContent() {
        return getPageAt(getCurrentPage());
    }

    public void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace) {
        // An animated opening starts transparent. The step handler fades alpha to t, and the end
        // sets full opacity.
        if (!toWorkspace) {
            setAlpha(animated ? 0f : 1f);
        }
    }

    public void onLauncherTransitionStep(Launcher l, float t) {
        setAlpha(t);
    }

    public void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace) {
        setAlpha(1f);
    }

    /** Frees the pages (memory is low); they are built again when the drawer shows. */
    public void clearAllWidgetPages() {
        // Marking the pages dirty after clearing makes the next loadAssociatedPages rebuild them.
        removeAllViews();
        mPagesDirty = true;
    }
}
