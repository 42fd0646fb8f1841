package com.api.rpc.constants;

/**
 * Names of the account fields in the account JSON and in the payload.
 */
public class Keys {
    /**
     * The same names serve as keys in the account JSON and in the payload, so renaming one changes
     * both forms.
     */
    public static final String TYPE = "type";
    public static final String PRIMARY_FIRST = "primaryFirst";
    public static final String PRIMARY_SECOND = "primarySecond";
    public static final String SECONDARY_FIRST = "secondaryFirst";
    public static final String SECONDARY_SECOND = "secondarySecond";
    public static final String SECONDARY_THIRD = "secondaryThird";

    /**
     * Values of the TYPE field.
     */
    public static class Types {
        /**
         * Compared with the string stored under TYPE.
         */
        public static final String PRIMARY = "primary";
    }
}
