package com.wm.net;

import com.wm.util.Config;

/**
 * Network settings of the server.
 */
public class NetConfig {

    static final int DEFAULT_BUFFER_SIZE = 4096;

    /** The size of network buffers: watt.net.bufferSize, 4096 bytes when unset or not a number. */
    public static int getDefaultBufferSize() {
        String s = Config.getProperty("watt.net.bufferSize");
        if (s != null) {
            try {
                int n = Integer.parseInt(s.trim());
                // A value of 0 or below falls back to 4096, like one that is not a number.
                if (n > 0) {
                    return n;
                }
            } catch (NumberFormatException e) {
            }
        }
        return DEFAULT_BUFFER_SIZE;
    }
}
