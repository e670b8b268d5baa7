package com.almedor.sja_ma;

public final class Misc {

    private Misc() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean stringEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
