/*
 * Wraps an ICU alphabetic index and routes every call to one of two backends chosen once per
 * process: android.icu's AlphabeticIndex on API 24 and later, libcore's AlphabeticIndex below
 * that. Callers configure the mutable index with label count and label sets, then query buckets
 * directly or take an ImmutableIndexCompat snapshot that wraps the backend's own immutable index.
 * The mutable wrapper's public methods are synchronized on the instance, so configuration and
 * queries from several threads are serialized.
 */
package com.welrovan.smart.android.locale;

import android.icu.text.AlphabeticIndex;
import android.os.Build;

import java.util.Locale;

public class AlphabeticIndexCompat {

    /**
     * Evaluated once when the class loads; every method branches on it, so exactly one of the two
     * index fields below is ever non-null.
     */
    static final boolean is24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    AlphabeticIndex<Integer> indexNew;
    libcore.icu.AlphabeticIndex indexLegacy;

    /**
     * Builds only the backend matching the running API level; the other field stays null.
     */
    public AlphabeticIndexCompat(Locale locale) {
        if (is24) {
            indexNew = new AlphabeticIndex<>(locale);
        } else {
            indexLegacy = new libcore.icu.AlphabeticIndex(locale);
        }
    }

    public synchronized int getMaxLabelCount() {
        if (is24) {
            return indexNew.getMaxLabelCount();
        }
        return indexLegacy.getMaxLabelCount();
    }

    public synchronized AlphabeticIndexCompat setMaxLabelCount(int maxCount) {
        if (is24) {
            indexNew.setMaxLabelCount(maxCount);
        } else {
            indexLegacy.setMaxLabelCount(maxCount);
        }
        return this;
    }

    public synchronized AlphabeticIndexCompat addLabels(Locale locale) {
        if (is24) {
            indexNew.addLabels(locale);
        } else {
            indexLegacy.addLabels(locale);
        }
        return this;
    }

    /**
     * Only the legacy backend takes a code-point range; on API 24+ the call leaves the index
     * unchanged and still returns this for chaining.
     */
    public synchronized AlphabeticIndexCompat addLabelRange(int codePointStart, int codePointEnd) {
        if (!is24) {
            indexLegacy.addLabelRange(codePointStart, codePointEnd);
        }
        return this;
    }

    public synchronized int getBucketCount() {
        if (is24) {
            return indexNew.getBucketCount();
        }
        return indexLegacy.getBucketCount();
    }

    public synchronized int getBucketIndex(String name) {
        if (is24) {
            return indexNew.getBucketIndex(name);
        }
        return indexLegacy.getBucketIndex(name);
    }

    /**
     * On API 24+ the label comes from the full bucket label list by position, so an index outside
     * 0 to getBucketCount()-1 throws from List.get.
     */
    public synchronized String getBucketLabel(int index) {
        if (is24) {
            return indexNew.getBucketLabels().get(index);
        }
        return indexLegacy.getBucketLabel(index);
    }

    /**
     * Synchronized so the snapshot is built from the index while no other configuration call is
     * running on this instance.
     */
    public synchronized ImmutableIndexCompat getImmutableIndex() {
        return new ImmutableIndexCompat(this);
    }

    public static final class ImmutableIndexCompat {
        AlphabeticIndex.ImmutableIndex<Integer> newImmutable;
        libcore.icu.AlphabeticIndex.ImmutableIndex legacyImmutable;

        /**
         * Reads the outer instance's backend field matching is24, so the snapshot reflects labels
         * added before this call and none added after.
         */
        private ImmutableIndexCompat(AlphabeticIndexCompat indexCompat) {
            if (is24) {
                newImmutable = indexCompat.indexNew.buildImmutableIndex();
            } else {
                legacyImmutable = indexCompat.indexLegacy.getImmutableIndex();
            }
        }

        public int getBucketCount() {
            if (is24) {
                return newImmutable.getBucketCount();
            }
            return legacyImmutable.getBucketCount();
        }

        public int getBucketIndex(String name) {
            if (is24) {
                return newImmutable.getBucketIndex(name);
            }
            return legacyImmutable.getBucketIndex(name);
        }

        public String getBucketLabel(int index) {
            if (is24) {
                return newImmutable.getBucket(index).getLabel();
            }
            return legacyImmutable.getBucketLabel(index);
        }
    }
}
