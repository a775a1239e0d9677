package com.wm.net;

import com.wm.util.LocalizedIOException;

/**
 * An HTTP message that cannot be served as sent; it carries the status code the answer gets
 * (400 for a malformed request, 404 for an unknown directive, 411 for a missing length...).
 */
public class HttpFormatException extends LocalizedIOException {

    private static final long serialVersionUID = 1L;

    /**
     * The status the reply gets, e.g. 400 from HttpHeader.read for a field line without a colon.
     */
    private final int code;

    public HttpFormatException(Class bundleClass, String key, String sourceID, int code) {
        super(bundleClass, key, sourceID);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
