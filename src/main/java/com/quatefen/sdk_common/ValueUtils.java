package com.quatefen.sdk_common;

import java.util.List;

/**
 * Null-safe comparisons of values.
 */
public final class ValueUtils {

    private ValueUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equalsNullable(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Same as {@link #equalsNullable(Object, Object)}. */
    public static boolean isEqual(Object a, Object b) {
        return equalsNullable(a, b);
    }

    /** Null-safe equality of two Integers. */
    public static boolean intEquals(Integer a, Integer b) {
        return equalsNullable(a, b);
    }

    /** Equality of two texts where null and "" count as the same. */
    public static boolean equalsIgnoringEmpty(CharSequence a, CharSequence b) {
        boolean emptyA = a == null || a.length() == 0;
        boolean emptyB = b == null || b.length() == 0;
        if (emptyA || emptyB) {
            return emptyA == emptyB;
        }
        return a.toString().equals(b.toString());
    }

    /** True when value equals (null-safe) one of values. */
    public static boolean containsAny(Object value, Object... values) {
        if (values == null) {
            return false;
        }
        for (Object v : values) {
            if (equalsNullable(value, v)) {
                return true;
            }
        }
        return false;
    }

    /** Same as {@link #containsAny(Object, Object...)}. */
    public static boolean equalsAny(Object value, Object... values) {
        return containsAny(value, values);
    }

    /** True when value is one of values (null-safe). */
    public static boolean compareNullable(Object value, Object[] values) {
        return containsAny(value, values);
    }

    /** Null-safe comparison; null sorts before any value. */
    public static <T extends Comparable<? super T>> int compareNullable(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /** Element-wise equality in order; null and an empty list count as the same. */
    public static boolean listsEqual(List<?> a, List<?> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        if (sizeA != sizeB) {
            return false;
        }
        for (int i = 0; i < sizeA; i++) {
            if (!equalsNullable(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when text is non-empty and made of ASCII letters and digits only. */
    public static boolean isAlphanumericToken(CharSequence text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }
}
