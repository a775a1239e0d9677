/*
 * Maps the validator's error codes to message templates. The code constants are the keys, and {0}
 * and {1} in a template are filled with arguments such as the expected and found counts.
 */
package com.wm.lang.schema.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the validator; the keys are the error codes it reports.
 */
public class ValidatorBundle extends B2BListResourceBundle
{
    public static final String MISSING = "VV-001";
    public static final String WRONG_TYPE = "VV-002";
    public static final String NULL_VALUE = "VV-003";
    public static final String BAD_CONTENT = "VV-004";
    public static final String UNDECLARED = "VV-005";
    public static final String TOO_FEW = "VV-006";
    public static final String TOO_MANY = "VV-007";
    public static final String NOT_TEXT = "VV-008";
    public static final String SCHEMA_ERROR = "VV-009";
    public static final String NO_SCHEMA = "VV-010";

    public int getFacility()
    {
        // Facility number returned for this bundle; the simulator's bundle returns a different
        // one.
        return 119;
    }

    /**
     * One row per code constant above. The SCHEMA_ERROR template is just its argument, so the
     * caller supplies the whole message text.
     */
    static final Object[][] contents = {
        { MISSING, "Missing Object" },
        { WRONG_TYPE, "Invalid data type: expected {0}" },
        { NULL_VALUE, "Null value not allowed" },
        { BAD_CONTENT, "Invalid value: {0}" },
        { UNDECLARED, "Undefined Object found" },
        { TOO_FEW, "Too few occurrences: at least {0} expected, {1} found" },
        { TOO_MANY, "Too many occurrences: at most {0} expected, {1} found" },
        { NOT_TEXT, "Element content found where text is expected" },
        { SCHEMA_ERROR, "{0}" },
        { NO_SCHEMA, "No schema found for namespace {0}" },
    };

    public Object[][] getContents()
    {
        // Returns the shared static array itself.
        return contents;
    }
}
