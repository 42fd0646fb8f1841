package de.gartatra.washapp.android;

public class Constants {

    /**
     * Boxed Integer, so comparisons with == rely on the shared cached instance.
     */
    public static final Integer ONE = 1;

    /**
     * Version of the terms (AGB) that the user accepts; a lower accepted version asks again.
     */
    public static final Integer AGB_VERSION = 1;

}
