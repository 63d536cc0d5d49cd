package com.fenvotec.space.android.utility;

public class StringMatcher {

    /**
     * Returns true if keyword appears in value, starting at the first
     * occurrence of keyword's first character.
     */
    public static boolean match(String value, String keyword) {

        // validate parameters
        if (value == null || keyword == null || keyword.length() > value.length()) {

            return false;
        }

        // an empty keyword appears in every value
        if (keyword.length() == 0) {

            return true;
        }

        // compare each character in sequence
        int i = 0;
        int j = 0;

        // Once some characters have matched, a mismatch stops the scan instead of retrying later;
        // "aab" with "ab" gives false.
        do {
            if (keyword.charAt(j) == value.charAt(i)) {

                i++;
                j++;
            } else {

                // mismatch after a partial match
                if (j > 0) {

                    break;
                } else {

                    // keep scanning for the first character
                    i++;
                }
            }
        } while ((i < value.length()) && (j < keyword.length()));

        // True only when every keyword character matched consecutively.
        if (j == keyword.length()) {

            return true;
        } else {

            return false;
        }
    }
}
