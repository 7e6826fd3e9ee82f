package com.tormedor.cheftap.constants;

/**
 * Keys for the details attached to an error shown to the user. Unlike most keys, these values have
 * no package prefix.
 */
public class ErrorKeys
{
    /** Type of error to communicate with user. */
    public final static String ERROR_TYPE = "type";

    /**
     * Sits next to ERROR_TYPE in the same error data. A reader looks it up by this exact text.
     */
    public static final String URL = "url";
}
