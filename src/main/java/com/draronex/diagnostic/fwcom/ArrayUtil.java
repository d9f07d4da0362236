/*
 * Null-or-empty checks for arrays and collections, plus a case-insensitive search of a string
 * array that answers false when either input is null.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Collection;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static <T> boolean isArrayNullOrEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isArrayNullOrEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean containsIgnoreCase(String[] array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (String item : array) {
            // Calling the method on value keeps null array items from throwing; a null item simply
            // does not match.
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }
}
