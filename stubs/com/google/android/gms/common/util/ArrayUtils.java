// Stand-in for the array helper of Google Play services (play-services-basement, not available
// here). Only the membership test is used.
package com.google.android.gms.common.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * True when the array holds an element equal to value (null matches null). A null array holds
     * nothing.
     */
    public static <T> boolean contains(T[] array, T value) {
        if (array != null) {
            for (T item : array) {
                if (item == null ? value == null : item.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
