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
        int cp = 0;
        int i = 0;
        while (i < len) {
            int c = s.codePointAt(i);
            codes[cp++] = c;
            i += Character.charCount(c);
        }
        // Trim only if surrogate pairs reduced the count
        return cp == len ? codes : Arrays.copyOf(codes, cp);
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

        // NFKD splits "é" into "e" plus a combining accent, which the loop then drops.
        String normalized = USE_ICU ? NORMALIZER_NFKD.normalize(input) : Normalizer.normalize(input, Normalizer.Form.NFKD);

        int origIndex = 0;
        int normLen = normalized.length();

        StringBuilder builder = new StringBuilder(normLen);
        IntSequenceBuilder mapBuilder = new IntSequenceBuilder(normLen);

        int i = 0;
        while (i < normLen) {
            int codePoint = normalized.codePointAt(i);
            int type = Character.getType(codePoint);

            // Drop non-spacing marks, spacing combining marks,
            // and dash punctuation.
            if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK && type != Character.DASH_PUNCTUATION) {
                // Example: "Café-Bar" normalizes to "cafebar" with map [0,1,2,3,6,7,8]. The accent
                // at 4 and the dash at 5 are skipped.
                builder.appendCodePoint(Character.toLowerCase(codePoint));
                // The map gets one entry per kept code point. Each entry is the index within the
                // NFKD string.
                mapBuilder.add(origIndex);
            }

            // Move to next code point
            int charCount = Character.charCount(codePoint);
            i += charCount;
            origIndex += charCount;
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
