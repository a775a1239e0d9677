package com.wm.app.b2b.server;

import com.wm.net.HttpOutputStream;

import java.io.IOException;

/**
 * A buffer holding a response body that is sent by flushing the buffer itself rather than by
 * copying bytes out of it.
 */
public interface IBuffer
{
    /** The stream the response is written to. */
    HttpOutputStream getOutputStream() throws IOException;

    /** The length of the body held. */
    int getContentLength();

    /** Sends what is held; with end true the body is complete. */
    void flush(boolean end) throws IOException;
}
