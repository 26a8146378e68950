package com.welrovan.smart.android.models;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

/** Orderings of apps for the drawer. */
public class AppComparator {
    /** Sorts launcher activities by their label, as the user's locale collates it. */
    public static class ShortcutNameComparator implements Comparator<ResolveInfo> {
        private final Collator mCollator = Collator.getInstance();
        private final PackageManager mPackageManager;
        private final HashMap<Object, CharSequence> mLabelCache;

        public ShortcutNameComparator(PackageManager pm, HashMap<Object, CharSequence> labelCache) {
            mPackageManager = pm;
            mLabelCache = labelCache;
        }

        private CharSequence label(ResolveInfo info) {
            ComponentName key = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            CharSequence label = mLabelCache.get(key);
            if (label == null) {
                label = info.loadLabel(mPackageManager);
                if (label == null) label = key.getShortClassName();
                mLabelCache.put(key, label);
            }
            return label;
        }

        @Override
        public int compare(ResolveInfo a, ResolveInfo b) {
            return mCollator.compare(label(a).toString().trim(), label(b).toString().trim());
        }
    }
}
