// Stand-in for the hidden platform class libcore.icu.AlphabeticIndex (used by AlphabeticIndexCompat
// below API 24): the called members, handing on to android.icu.text.AlphabeticIndex.
package libcore.icu;

import android.icu.text.UnicodeSet;

import java.util.Locale;

public final class AlphabeticIndex {
    private final android.icu.text.AlphabeticIndex<Integer> index;

    public AlphabeticIndex(Locale locale) {
        index = new android.icu.text.AlphabeticIndex<>(locale);
    }

    public synchronized int getMaxLabelCount() {
        return index.getMaxLabelCount();
    }

    public synchronized AlphabeticIndex setMaxLabelCount(int count) {
        index.setMaxLabelCount(count);
        return this;
    }

    public synchronized AlphabeticIndex addLabels(Locale locale) {
        index.addLabels(locale);
        return this;
    }

    public synchronized AlphabeticIndex addLabelRange(int codePointStart, int codePointEnd) {
        index.addLabels(new UnicodeSet(codePointStart, codePointEnd));
        return this;
    }

    public synchronized int getBucketCount() {
        return index.getBucketCount();
    }

    public synchronized int getBucketIndex(String s) {
        return index.getBucketIndex(s);
    }

    public synchronized String getBucketLabel(int index) {
        return this.index.getBucketLabels().get(index);
    }

    public synchronized ImmutableIndex getImmutableIndex() {
        return new ImmutableIndex(index.buildImmutableIndex());
    }

    public static final class ImmutableIndex {
        private final android.icu.text.AlphabeticIndex.ImmutableIndex<Integer> index;

        private ImmutableIndex(android.icu.text.AlphabeticIndex.ImmutableIndex<Integer> index) {
            this.index = index;
        }

        public int getBucketCount() {
            return index.getBucketCount();
        }

        public int getBucketIndex(String s) {
            return index.getBucketIndex(s);
        }

        public String getBucketLabel(int index) {
            return this.index.getBucket(index).getLabel();
        }
    }
}
