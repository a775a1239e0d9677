/*
 * Defines twelve general server error codes, 5001 to 5012 as decimal strings, and pairs each with
 * a text in the table getContents returns; {0} marks the argument given with the error.
 * XrefExceptionBundle reuses "5001" to "5003" for other texts, so a key is meaningful only
 * together with its bundle.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the server's general errors: packages, compiling, listeners, threads, files.
 */
public class ServerExceptionBundle extends B2BListResourceBundle
{
    public static final String PKG_NOT_EXIST = String.valueOf(5001);
    public static final String PKG_DIR_NOT_EXIST = String.valueOf(5002);
    /**
     * Unlike its two neighbours, this code's text takes no argument, so it cannot name the package
     * or the document.
     */
    public static final String NO_VALID_ACTIVE_PKG = String.valueOf(5003);
    public static final String UNABLE_LOCATE_COMPILER = String.valueOf(5004);
    public static final String UNABLE_SAVE_FILE = String.valueOf(5005);
    public static final String REG_FACT_WITH_INVALID_KEY = String.valueOf(5006);
    public static final String REG_LISTENER_WITH_INVALID_KEY = String.valueOf(5007);
    /**
     * The only listener text with a marker: {0} is the key already taken, while the two
     * invalid-key texts name no key.
     */
    public static final String LISTENER_REGED_WITH_KEY = String.valueOf(5008);
    public static final String FAILED_UPDATE_LISTENER_CONFIG = String.valueOf(5009);
    public static final String COULD_NOT_UPDATE_CONFIG = String.valueOf(5010);
    /**
     * SRV_NO_THREAD and THREADPOOLERR1 take no arguments.
     */
    public static final String SRV_NO_THREAD = String.valueOf(5011);
    public static final String THREADPOOLERR1 = String.valueOf(5012);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 25;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs one constant with its text, in the same order as the constants.
     */
    static final Object[][] contents = {
        {PKG_NOT_EXIST, "Package {0} does not exist"},
        {PKG_DIR_NOT_EXIST, "The directory of package {0} does not exist"},
        {NO_VALID_ACTIVE_PKG, "No enabled package holds the requested document"},
        {UNABLE_LOCATE_COMPILER, "Unable to run the Java compiler"},
        {UNABLE_SAVE_FILE, "Unable to save file {0}"},
        {REG_FACT_WITH_INVALID_KEY, "Cannot register a listener factory with an invalid key"},
        {REG_LISTENER_WITH_INVALID_KEY, "Cannot register a listener with an invalid key"},
        {LISTENER_REGED_WITH_KEY, "A listener is already registered with the key {0}"},
        {FAILED_UPDATE_LISTENER_CONFIG, "Failed to update the listener configuration"},
        {COULD_NOT_UPDATE_CONFIG, "Could not update the configuration"},
        {SRV_NO_THREAD, "No server thread is available"},
        {THREADPOOLERR1, "The thread pool settings are not valid"}
    };
}
