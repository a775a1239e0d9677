package com.wm.app.b2b.server.wss;

import java.io.File;

/**
 * Constants used by Web Services engine.
 */
public class WSConstants {

    // Used to turn on MTOM Streaming
    public static String MTOM_STREAMING_ENABLE_KEY =
        "watt.server.SOAP.MTOMStreaming.enable";
    /**
     * Values are strings because they are read as server property values; the threshold is parsed
     * by callers.
     */
    public static String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";

    // Used to determine which folder/directory the cached files will be located
    // for streaming attachments
    public static String MTOM_STREAMING_CACHEDFILES_LOCATION_KEY =
        "watt.server.SOAP.MTOMStreaming.cachedFiles.location";
    /**
     * Relative path built with the platform separator, e.g. temp/mtom/cachedfiles on Unix.
     */
    public static String MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE =
        "temp" + File.separator + "mtom" + File.separator + "cachedfiles";

    // Used to determine when to start caching the attachments
    public static String MTOM_STREAMING_THRESHOLD_KEY =
        "watt.server.SOAP.MTOMStreaming.threshold";
    /**
     * Fields are public and non-final, so any code can reassign these defaults at runtime.
     */
    public static String MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE = "4000";


    // MessageContext property id of the cached files list
    public static String MTOM_STREAMING_CACHED_FILES_KEY =
        "mtomCachedFiles";

    // MessageContext property id of the attachments life cycle manager
    public static String MTOM_STREAMING_ATTACHMENTS_LIFECYCLE_MANAGER =
        "attachmentsLifecycleManager";

}
