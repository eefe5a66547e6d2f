/*
 * String helpers.
 */
package com.bytedance.mira.plugin.util;

public class TextUtils {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
