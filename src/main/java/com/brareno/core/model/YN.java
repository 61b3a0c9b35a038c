/*
 * The two helpers convert to and from boolean, and getBoolean(null) returns false.
 */
package com.brareno.core.model;

/**
 * A yes/no flag as the API writes it ("Y" or "N").
 */
public enum YN {
    Y, N;

    public static boolean getBoolean(YN yn) {
        return yn == Y;
    }

    public static YN valueOf(boolean b) {
        return b ? Y : N;
    }
}
