package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a service's input from a request body and writes its output as a response body, in one
 * content type.
 */
public interface ContentHandler
{
    /**
     * One instance serves every request of its content types, so per-request data travels in the
     * arguments and the state.
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException;

    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException;

    /** The content type of the output it writes. */
    public String getContentType();
}
