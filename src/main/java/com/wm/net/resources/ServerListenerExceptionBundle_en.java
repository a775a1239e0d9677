package com.wm.net.resources;

/**
 * The English messages of the server's listeners.
 */
public class ServerListenerExceptionBundle_en extends ServerListenerExceptionBundle {

    protected Object[][] getContents() {
        // The same table as the base bundle, so English lookups give the base messages.
        return contents;
    }
}
