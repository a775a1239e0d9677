package com.wm.util.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the exceptions of the utility classes; {0} takes the detail the caller gives.
 */
public class UtilExceptionBundle extends ListResourceBundle
{
    /**
     * These are the same numbers as TXJobExceptionBundle's keys; the bundle that is looked up
     * decides the text.
     */
    public static final String INVALID_PRIVATE_KEY = String.valueOf(9001);
    public static final String INVALID_CERTIFICATE = String.valueOf(9002);
    public static final String IO_EXCEPTION_WHILE_READING_KEY_FILE = String.valueOf(9003);

    /**
     * With no argument given, MessageFormat leaves {0} in the text as it is.
     */
    static final Object[][] contents = {
        { INVALID_PRIVATE_KEY, "The private key is not valid. {0}" },
        { INVALID_CERTIFICATE, "The certificate is not valid. {0}" },
        { IO_EXCEPTION_WHILE_READING_KEY_FILE, "Could not read the key or certificate file. {0}" },
    };

    public Object[][] getContents()
    {
        return contents;
    }
}
