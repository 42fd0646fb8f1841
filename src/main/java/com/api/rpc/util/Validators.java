package com.api.rpc.util;

public class Validators {
    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(String value) {
        // A string made only of spaces is not empty here.
        return value == null || value.isEmpty();
    }
}
