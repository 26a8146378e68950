package com.welrovan.smart.android.search.normalizer;

import java.util.Arrays;

/** A growing list of ints handed back as an array. */
class IntSequenceBuilder {
    private int[] mData;
    private int mSize;

    IntSequenceBuilder(int capacity) {
        mData = new int[Math.max(1, capacity)];
    }

    void add(int value) {
        if (mSize == mData.length) {
            mData = Arrays.copyOf(mData, mSize * 2);
        }
        mData[mSize++] = value;
    }

    int[] toArray() {
        return Arrays.copyOf(mData, mSize);
    }
}
