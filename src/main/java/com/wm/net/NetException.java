/*
 * Holds an error status and its unread response stream together, so a caller catching this among
 * other IOExceptions can still check the code and read the body.
 */
package com.wm.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP request answered with an error status; the answer's body stays readable.
 */
public class NetException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int responseCode;
    /**
     * Transient, as a stream cannot be serialized; a deserialized copy holds null here.
     */
    private final transient InputStream responseStream;

    public NetException(String message, int responseCode, InputStream responseStream) {
        super(message);
        this.responseCode = responseCode;
        this.responseStream = responseStream;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public InputStream getResponseInputStream() {
        return responseStream;
    }
}
