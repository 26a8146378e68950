package com.welrovan.smart.android.search.model;

import android.util.Pair;

import com.welrovan.smart.android.search.normalizer.StringNormalizer;

abstract public class BaseModel {
    public String name = "";

    public String nameNormalized = "";

    /**
     * Maps positions in nameNormalized back to positions used by mapPosition().
     * Null when no mapping is available.
     */
    private int[] namePositionMap = null;
    public String displayName = "";
    public Integer relevance = 0;
    public String tags;
    public String displayTags = "";

    /**
     * Precomputed Unicode code points of nameNormalized, for use in
     * hot search loops. Rebuilt whenever nameNormalized changes.
     */
    public int[] nameCodePoints = null;

    /**
     * wordStartFlags[i] = true  → position i is at the START of a word
     *                              (after whitespace, or an uppercase character).
     * wordStartFlags[i] = false → it is a mid-word character.
     */
    public boolean[] wordStartFlags = null;

    private void prepareSearchMetadata(String normalized) {
        if (normalized == null) {
            nameCodePoints = null;
            wordStartFlags = null;
            return;
        }
        nameCodePoints = StringNormalizer.getCodePoints(normalized);
        wordStartFlags = new boolean[nameCodePoints.length];
        if (nameCodePoints.length == 0) return;
        wordStartFlags[0] = true;
        for (int i = 1; i < nameCodePoints.length; i++) {
            int prevCode = normalized.codePointBefore(i);
            int currCode = normalized.codePointAt(i);
            // Boundary: previous character was whitespace, OR current character is an Uppercase (camelCase)
            wordStartFlags[i] = Character.isWhitespace(prevCode) || Character.isUpperCase(currCode);
        }
    }

    public void normalize() {
        if (name == null) return;
        Pair<String, int[]> result = StringNormalizer.normalizeWithMap(name);
        nameNormalized = result.first;
        namePositionMap = result.second;
        prepareSearchMetadata(nameNormalized);
    }

    public void setName(String value) {
        if (value == null) {
            this.name = "";
            this.nameNormalized = "";
            this.namePositionMap = null;
            this.nameCodePoints = null;
            this.wordStartFlags = null;
            return;
        }

        // Stores "<" escaped as "&lt;", so "a<b" becomes "a&lt;b" (length 6). Normalization and
        // the position map are built from this escaped form.
        this.name = value.replace("<", "&lt;");

        Pair<String, int[]> result = StringNormalizer.normalizeWithMap(this.name);
        this.nameNormalized = result.first;
        this.namePositionMap = result.second;
        prepareSearchMetadata(this.nameNormalized);
    }

    /**
     * Maps a normalized string index to an index in the original string,
     * clamped to [0, name.length()].
     */
    public int mapPosition(int normIdx) {
        if (name == null) {
            return 0;
        }

        int n = name.length();
        // Clamp before indexing so a negative index never reaches the map.
        if (normIdx < 0) {
            normIdx = 0;
        }

        if (namePositionMap != null) {
            // Indices past the end of the map fall to the end of name. For example, normalizing
            // "é" gives "e" with map [0], so mapPosition(1) returns 1.
            if (normIdx < namePositionMap.length) {
                normIdx = namePositionMap[normIdx];
            } else {
                normIdx = n;
            }
        }

        // Clamp again, since map values are not bounded by name.length().
        if (normIdx < 0) {
            normIdx = 0;
        }
        if (normIdx > n) {
            normIdx = n;
        }
        return normIdx;
    }

    /**
     * Highlight region builder for normalized input coordinates.
     * Does not throw for malformed coordinates.
     */
    public void setDisplayNameHighlightRegion(int normStart, int normEnd) {
        // Requires a non-null name; length() is called before any check.
        final int n = name.length();
        int start = mapPosition(normStart);
        int end = mapPosition(normEnd);
        if (start < 0) {
            start = 0;
        }
        if (start > n) {
            start = n;
        }
        // A reversed range collapses to an empty "{}" at start rather than throwing.
        if (end < start) {
            end = start;
        }
        if (end > n) {
            end = n;
        }
        // For example, name "Camera" with start 0 and end 3 gives "{Cam}era".
        displayName = name.substring(0, start)
                + "{" + name.substring(start, end) + "}"
                + name.substring(end);
    }

    /**
     * Packed highlighter: each entry is (start << 16) | (end & 0xFFFF)
     * in normalized coordinates.
     */
    public void setDisplayNameHighlightRegionPackedX(int[] spans, int count) {
        // Spans must be in ascending, non-overlapping order and count must not exceed
        // spans.length. A span starting before the previous end makes from exceed s, and append
        // then throws.
        final int n = name.length();
        final StringBuilder sb = new StringBuilder(n + 16);
        int from = 0;
        for (int i = 0; i < count; i++) {
            int span = spans[i];
            // The unsigned shift keeps the start non-negative. Each half holds 0..65535, so (2 <<
            // 16) | 5 means start 2, end 5.
            int s = mapPosition(span >>> 16);
            int e = mapPosition(span & 0xFFFF);
            if (s < 0) s = 0;
            if (s > n) s = n;
            if (e < s) e = s;
            if (e > n) e = n;
            sb.append(name, from, s).append('{').append(name, s, e).append('}');
            from = e;
        }
        if (from < n) sb.append(name, from, n);
        displayName = sb.toString();
    }

    /**
     * Packed variant to avoid per-match array allocation in hot search path.
     * Each entry is (start << 16) | (end & 0xFFFF), same semantics as above.
     */
    public void setDisplayNameHighlightRegionPacked(int[] packedRegions, int count) {
        // A null or empty name yields an empty displayName without reading any regions.
        if (name == null || name.isEmpty()) {
            displayName = "";
            return;
        }
        final int n = name.length();
        final StringBuilder sb = new StringBuilder(n + 16);
        int from = 0;
        for (int i = 0; i < count; i++) {
            int s = mapPosition(packedRegions[i] >>> 16);
            int e = mapPosition(packedRegions[i] & 0xFFFF);
            if (s < 0) s = 0;
            if (s > n) s = n;
            if (e < s) e = s;
            if (e > n) e = n;
            sb.append(name, from, s).append('{').append(name, s, e).append('}');
            from = e;
        }
        // With count 0, displayName is the whole name with no braces.
        if (from < n) sb.append(name, from, n);
        displayName = sb.toString();
    }

    @Override
    public String toString() {
        return "name:" + name + ", relevance=" + relevance;
    }
}
