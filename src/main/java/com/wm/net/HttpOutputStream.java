package com.wm.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output side of an HTTP connection. A message's header goes out before its first body byte
 * (writing the body writes the header if nobody has yet); when the header says chunked, the body
 * is sent in chunks and flush(true) ends it with the last, empty chunk.
 */
public class HttpOutputStream extends OutputStream {

    private final OutputStream out;
    private HttpHeader header;
    private boolean ended;

    /** The output of a connection; the header goes out on it whether or not it went out on another. */
    public HttpOutputStream(OutputStream out, HttpHeader header) {
        this.out = out;
        this.header = header;
        // The sent flag is cleared so the header goes out on this stream even if it went out on
        // another.
        if (header != null) {
            header.clearSent();
        }
    }

    /** The header of the next message written. */
    public void setHeader(HttpHeader header) {
        this.header = header;
        ended = false;
    }

    public HttpHeader getHeader() {
        return header;
    }

    /** Writes the header now; flushes the connection when asked to. */
    public void writeHeader(boolean flush) throws IOException {
        if (header != null) {
            header.write(this);
        }
        if (flush) {
            out.flush();
        }
    }

    /** Bytes that go out as they are, outside any chunk (the header's own bytes). */
    void writeRaw(byte[] b) throws IOException {
        out.write(b);
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // An empty write sends nothing, not even the header; a zero-size chunk would end a chunked
        // body.
        if (len <= 0) {
            return;
        }
        if (header != null && !header.isSent()) {
            header.write(this);
        }
        if (header != null && header.isChunked()) {
            // Each write is one chunk: its size in hex, CR LF, the data, CR LF; e.g. 300 bytes go
            // out after "12c\r\n".
            out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
            out.write(b, off, len);
            out.write(CRLF);
        } else {
            out.write(b, off, len);
        }
    }

    private static final byte[] CRLF = {'\r', '\n'};

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flushes the connection; with end true the message is over: a chunked body gets its last,
     * empty chunk.
     */
    public void flush(boolean end) throws IOException {
        // ended makes the closing chunk go out once per message; setHeader clears it.
        if (end && !ended && header != null && header.isChunked()) {
            // A chunked message without a body still sends its header before the closing chunk.
            if (!header.isSent()) {
                header.write(this);
            }
            ended = true;
            out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
        }
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
