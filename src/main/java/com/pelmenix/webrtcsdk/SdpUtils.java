/*
 * Array helpers for SDP lines; every array method returns a new array and leaves its inputs
 * unchanged, and join builds the text.
 */
package com.pelmenix.webrtcsdk;

import java.util.Arrays;

public class SdpUtils {
    /** end is exclusive. */
    public static String[] slice(String[] lines, int start, int end) {
        // An end past lines.length pads the result with nulls; a start above end throws.
        return Arrays.copyOfRange(lines, start, end);
    }

    public static String[] appendLine(String[] lines, String line) {
        // The copy grows by one slot, which line fills.
        String[] result = Arrays.copyOf(lines, lines.length + 1);
        result[lines.length] = line;
        return result;
    }

    public static String[] concat(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        // second is copied after first, so 2 and 3 lines give 5.
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** No separator after the last. */
    public static String join(String[] lines, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(lines[i]);
        }
        return text.toString();
    }
}
