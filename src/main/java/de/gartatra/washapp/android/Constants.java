package de.gartatra.washapp.android;

public class Constants {

    /**
     * Boxed Integer, so comparisons with == rely on the shared cached instance.
     */
    public static final Integer ONE = 1;

}
