/*
 * Reduces a phone string to its ASCII digits in their original order, so "+44 20-79" yields
 * "442079"; null yields an empty string.
 */
package com.welrovan.smart.android.search.normalizer;

public class PhoneNormalizer {

    /**
     * Normalize phone number:
     * Keep only digits (0-9)
     * Remove +, spaces, -, (), etc.
     */
    public static String simplifyPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char ch = phone.charAt(i);
            if (ch >= '0' && ch <= '9') sb.append(ch);
        }
        return sb.toString();
    }
}
