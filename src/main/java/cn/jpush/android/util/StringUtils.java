/*
 * Treats null and zero-length strings alike as empty; a string of spaces is not empty.
 */
package cn.jpush.android.util;

public final class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
