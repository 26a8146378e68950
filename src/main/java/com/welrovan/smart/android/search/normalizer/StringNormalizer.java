package com.welrovan.smart.android.search.normalizer;

import android.icu.text.Normalizer2;
import android.os.Build;
import android.util.Pair;

import java.text.Normalizer;
import java.util.Arrays;

public class StringNormalizer {

    private static Normalizer2 _normalizer2;

    /**
     * android.icu is available from API 24 (N). Below that, java.text.Normalizer is used and
     * NORMALIZER_NFKD is null.
     */
    private final static boolean USE_ICU = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    private static final Normalizer2 NORMALIZER_NFKD = USE_ICU ? Normalizer2.getNFKDInstance() : null;

    private StringNormalizer() {
    }

    public static Normalizer2 getNormalizer2() {
        if (_normalizer2 == null) {
            _normalizer2 = Normalizer2.getNFKDInstance();
        }
        return _normalizer2;
    }

    /**
     * s must be non-null. The result has one entry per code point; "a😀" (3 chars) gives 2 entries.
     */
    public static int[] getCodePoints(String s) {
        int len = s.length();
        // Most strings have no surrogate pairs → output length == len
        int[] codes = new int[len];
        int count = 0;
        int i = 0;
        while (i < len) {
            int c = s.codePointAt(i);
            codes[count++] = c;
            i += Character.charCount(c);
        }
        // Trim only if surrogate pairs reduced the count
        return count == len ? codes : Arrays.copyOf(codes, count);
    }

    /**
     * Compute word-start flags for a precomputed array of code points.
     * {@code nameNormalized} is used to look up the preceding code point.
     */
    public static boolean[] computeWordStartFlags(String nameNormalized, int[] cps) {
        int len = cps.length;
        boolean[] flags = new boolean[len];
        if (len == 0) return flags;
        // The first position is always a word start, and empty input gives an empty array.
        flags[0] = true;
        for (int i = 1; i < len; i++) {
            int prevCp = nameNormalized.codePointBefore(i);
            int currCp = cps[i];
            flags[i] = Character.isWhitespace(prevCp)
                    || Character.isUpperCase(currCp);
        }
        return flags;
    }


    public static Pair<String, int[]> normalizeWithMap(String input) {
        // Null and empty input both give "" with an empty map.
        if (input == null || input.isEmpty()) {
            return new Pair<>("", new int[]{});
        }

        StringBuilder builder = new StringBuilder(input.length());
        IntSequenceBuilder mapBuilder = new IntSequenceBuilder(input.length());

        int origIndex = 0;
        while (origIndex < input.length()) {
            int origCodePoint = input.codePointAt(origIndex);
            String origChar = new String(Character.toChars(origCodePoint));
            // Each input code point is decomposed on its own, so every kept code point maps back to
            // the index of the input character it came from. NFKD splits "é" into "e" plus a
            // combining accent, which the loop then drops.
            String normalized = USE_ICU ? NORMALIZER_NFKD.normalize(origChar) : Normalizer.normalize(origChar, Normalizer.Form.NFKD);

            int i = 0;
            while (i < normalized.length()) {
                int codePoint = normalized.codePointAt(i);
                int type = Character.getType(codePoint);

                // Drop non-spacing marks, spacing combining marks,
                // and dash punctuation.
                if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK && type != Character.DASH_PUNCTUATION) {
                    // Example: "Café-Bar" normalizes to "cafebar" with map [0,1,2,3,5,6,7]. The
                    // dash at 4 is skipped.
                    builder.appendCodePoint(Character.toLowerCase(codePoint));
                    mapBuilder.add(origIndex);
                }
                i += Character.charCount(codePoint);
            }
            origIndex += Character.charCount(origCodePoint);
        }

        return new Pair<>(builder.toString(), mapBuilder.toArray());
    }

    /**
     * Normalization for search.
     * <p>
     * Output characteristics:
     * <p>
     * lowercase
     * Unicode NFKD normalized
     * non-spacing and spacing combining marks removed
     * dash punctuation removed
     */
    public static String normalize(String input) {

        // The position map is discarded.
        return normalizeWithMap(input).first;
    }
}
