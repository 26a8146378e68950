/*
 * Doubles the backing array whenever it is full; a capacity below 1 is raised to 1 so doubling
 * always grows it.
 */
package com.welrovan.smart.android.search.normalizer;

import java.util.Arrays;

/** Growable list of ints, handed out as an array of exactly the added values. */
public class IntSequenceBuilder {
    private int[] values;
    private int size = 0;

    public IntSequenceBuilder(int capacity) {
        values = new int[Math.max(capacity, 1)];
    }

    public void add(int value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int[] toArray() {
        // Returns a copy, so later adds never change an array already handed out.
        return Arrays.copyOf(values, size);
    }
}
