/*
 * Supplies the flow language's message patterns to ResourceBundle lookups: each key is a numeric
 * string constant declared here, and getContents hands back the table that pairs those keys with
 * their patterns.
 */
package com.wm.lang.flow.resources;

import java.util.ListResourceBundle;

/**
 * The message texts of the flow language.
 */
public class FlowExceptionBundle extends ListResourceBundle
{
    public static final String FAILED_INPUT_VALIDATION = "2001";
    public static final String FAILED_OUTPUT_VALIDATION = "2002";
    public static final String REQUEST_TO_TERMINATE = "2003";
    public static final String TIMEOUT = "2004";
    public static final String EXIT_FAILURE = "2005";

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * A new message needs both a constant above and a row here; getContents returns this same
     * array, and {0} and {1} mark where substitutions go.
     */
    static final Object[][] contents = {
        {FAILED_INPUT_VALIDATION, "Input validation for service ''{0}'' failed: {1}"},
        {FAILED_OUTPUT_VALIDATION, "Output validation for service ''{0}'' failed: {1}"},
        {REQUEST_TO_TERMINATE, "Flow terminated on request of user {0}"},
        {TIMEOUT, "Flow step {0} timed out"},
        {EXIT_FAILURE, "Flow exited with failure: {0}"}
    };
}
