/*
 * Resource bundle mapping the listener message keys "1" to "4" to texts whose {0} and {1}
 * placeholders callers fill in.
 */
package com.wm.net.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the server's listeners about the connections they take.
 */
public class ServerListenerExceptionBundle extends ListResourceBundle {

    public static final String HOSTNAME_VERIFICATION_FAILED = "1";
    public static final String PURPOSE_VERIFICATION_FAILED = "2";
    public static final String LISTENER_NOT_STARTED = "3";
    public static final String PORT_IN_USE = "4";

    /**
     * Package-visible so subclasses in this package can return the same table.
     */
    static final Object[][] contents = {
        {HOSTNAME_VERIFICATION_FAILED, "The host name of the client does not match the host name in its certificate."},
        {PURPOSE_VERIFICATION_FAILED, "The client certificate is not valid for server authentication."},
        {LISTENER_NOT_STARTED, "Listener {0} could not be started: {1}"},
        {PORT_IN_USE, "Port {0} is already in use."},
    };

    protected Object[][] getContents() {
        return contents;
    }
}
