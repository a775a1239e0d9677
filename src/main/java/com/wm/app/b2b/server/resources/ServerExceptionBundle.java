package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the server's own exceptions: listeners, thread pool, packages and files.
 */
public class ServerExceptionBundle extends ListResourceBundle
{
    public static final String SRV_NO_THREAD = "1";
    public static final String THREADPOOLERR1 = "2";
    public static final String REG_FACT_WITH_INVALID_KEY = "3";
    public static final String REG_LISTENER_WITH_INVALID_KEY = "4";
    public static final String LISTENER_REGED_WITH_KEY = "5";
    public static final String FAILED_UPDATE_LISTENER_CONFIG = "6";
    public static final String COULD_NOT_UPDATE_CONFIG = "7";
    public static final String NO_VALID_ACTIVE_PKG = "8";
    public static final String PKG_DIR_NOT_EXIST = "9";
    public static final String PKG_NOT_EXIST = "10";
    public static final String UNABLE_LOCATE_COMPILER = "11";
    public static final String UNABLE_SAVE_FILE = "12";

    static final Object[][] contents = {
        {SRV_NO_THREAD, "No thread is available in the server thread pool to run the request."},
        {THREADPOOLERR1, "The thread pool maximum cannot be set to {0}: it must be more than 0 and not less than the minimum, {1}."},
        {REG_FACT_WITH_INVALID_KEY, "A listener factory cannot be registered without a key."},
        {REG_LISTENER_WITH_INVALID_KEY, "A listener cannot be registered without a key."},
        {LISTENER_REGED_WITH_KEY, "A listener is already registered with the key {0}."},
        {FAILED_UPDATE_LISTENER_CONFIG, "The listener configuration could not be updated."},
        {COULD_NOT_UPDATE_CONFIG, "The configuration could not be updated."},
        {NO_VALID_ACTIVE_PKG, "There is no valid active package for this request."},
        {PKG_DIR_NOT_EXIST, "The directory of package {0} does not exist."},
        {PKG_NOT_EXIST, "Package {0} does not exist."},
        {UNABLE_LOCATE_COMPILER, "Unable to locate the Java compiler."},
        {UNABLE_SAVE_FILE, "Unable to save the file {0}."},
    };

    protected Object[][] getContents()
    {
        return contents;
    }
}
