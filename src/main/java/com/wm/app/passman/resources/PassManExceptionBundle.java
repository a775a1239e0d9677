/*
 * Supplies the password manager's message texts to Java's ResourceBundle lookup, which calls
 * getContents and matches the ids below.
 */
package com.wm.app.passman.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the password manager's exceptions, keyed by message id.
 */
public class PassManExceptionBundle extends ListResourceBundle {

    /**
     * Each id is both a key of contents and the code the password manager's exceptions carry, so a
     * new id needs a matching row below.
     */
    public static final String NO_CONFIG      = "BAP.0100.00001";
    public static final String STORE_IO       = "BAP.0100.00002";
    public static final String CRYPTO         = "BAP.0100.00003";
    public static final String BAD_MASTER     = "BAP.0100.00004";
    public static final String BAD_INTERVAL   = "BAP.0100.00005";
    public static final String NO_MASTER      = "BAP.0100.00006";
    public static final String BAD_CLASS      = "BAP.0100.00007";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * The texts contain MessageFormat-style placeholders such as {2}, which are filled in when the
     * message is formatted.
     */
    static final Object[][] contents = {
        { NO_CONFIG,    "No password manager configuration" },
        { STORE_IO,     "Cannot read or write the password store {2}" },
        { CRYPTO,       "Cannot encrypt or decrypt the password of handle {2}" },
        { BAD_MASTER,   "The master password is not correct" },
        { BAD_INTERVAL, "Invalid expiration interval (days): {2}" },
        { NO_MASTER,    "The master password cannot be obtained: {2}" },
        { BAD_CLASS,    "Cannot create password manager part {2}" },
    };
}
