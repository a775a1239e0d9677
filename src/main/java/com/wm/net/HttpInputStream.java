package com.wm.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input side of an HTTP connection. A header is read from it line by line (readLine); the
 * body that follows is then read as the header frames it: by Content-Length, in chunks when the
 * header says chunked, to the end of the stream for a response that says neither, and as empty
 * for a request that says neither. The stream stays open for the next message on the connection.
 */
public class HttpInputStream extends InputStream {

    private final InputStream in;
    private HttpHeader header;

    /** Body state: bytes left of a sized body or of the current chunk; -1 reads to the end. */
    private long remaining;
    private boolean chunked;
    private boolean lastChunk;
    private boolean inBody;

    private long markRemaining;
    private boolean markLastChunk;

    public HttpInputStream(InputStream in, HttpHeader header) {
        // mark and reset are passed on to this stream, so a stream that cannot mark is wrapped in
        // a BufferedInputStream.
        this.in = in.markSupported() ? in : new BufferedInputStream(in);
        this.header = header;
    }

    /** The header framing the next body; the body is read only once it has been read. */
    public void setHeader(HttpHeader header) {
        this.header = header;
        // Until startBody runs, read returns -1 and hasMoreData returns false, so bytes of the
        // next header are never taken as body.
        inBody = false;
        remaining = 0;
    }

    public HttpHeader getHeader() {
        return header;
    }

    /** A line of the header, without its CR LF; null at the end of the stream. */
    public String readLine() throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        // A bare LF also ends a line and a CR anywhere in it is dropped; each byte becomes one
        // char, so the line is read as ISO-8859-1.
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        // A last line without LF is still returned; null only when the stream ends with nothing
        // read.
        if (c < 0 && b.length() == 0) {
            return null;
        }
        return b.toString();
    }

    /** Called by the header once read: the body begins here. */
    void startBody(HttpHeader h) {
        header = h;
        inBody = true;
        lastChunk = false;
        // A chunked header is framed by its chunks even when it also has a Content-Length.
        chunked = header != null && header.isChunked();
        if (chunked) {
            remaining = 0;
            return;
        }
        String len = header == null ? null : header.getFieldValue("Content-Length");
        if (len != null && len.trim().length() > 0) {
            try {
                remaining = Long.parseLong(len.trim());
            } catch (NumberFormatException e) {
                // A Content-Length that is not a number gives an empty body.
                remaining = 0;
            }
        } else if (header != null && !header.isRequest() && header.getResponseCode() >= 200
                   && header.getResponseCode() != 204 && header.getResponseCode() != 304) {
            // a response without a length runs to the end of the connection
            remaining = -1;
        } else {
            remaining = 0;
        }
    }

    /**
     * With true, the stream can be read although no header was read from it: what follows is read
     * to the end of the connection.
     */
    public void setIgnoreHeaderReadCheck(boolean ignore) {
        // Has no effect once a body has started.
        if (ignore && !inBody) {
            inBody = true;
            chunked = false;
            remaining = -1;
        }
    }

    /** Whether the body has bytes left to read. */
    public boolean hasMoreData() throws IOException {
        if (!inBody) {
            return false;
        }
        if (chunked) {
            // Stays true between chunks, when remaining is 0, until the last chunk is read.
            return !lastChunk;
        }
        return remaining != 0;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        // The byte is returned as 0 to 255 so that it is never mistaken for -1.
        return n <= 0 ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A len of 0 or below returns 0 even with no body; otherwise no body gives -1.
        if (!inBody || len <= 0) {
            return len <= 0 ? 0 : -1;
        }
        if (chunked) {
            if (lastChunk) {
                return -1;
            }
            if (remaining == 0) {
                nextChunk();
                if (lastChunk) {
                    return -1;
                }
            }
        } else if (remaining == 0) {
            return -1;
        }
        // A sized body or chunk is never read past its end, so the next message stays in the
        // stream; e.g. 10 left and len 4096 asks for 10.
        int want = remaining < 0 ? len : (int) Math.min(len, remaining);
        int n = in.read(b, off, want);
        // The stream ending early ends the body; lastChunk also stops further chunked reads.
        if (n < 0) {
            remaining = 0;
            lastChunk = true;
            return -1;
        }
        if (remaining > 0) {
            remaining -= n;
        }
        if (chunked && remaining == 0) {
            // Read only once all of the chunk's data is in, so the next read starts at a size
            // line.
            readLine(); // the CR LF after the chunk's data
        }
        return n;
    }

    private void nextChunk() throws IOException {
        String line = readLine();
        if (line == null) {
            lastChunk = true;
            return;
        }
        // Chunk extensions after ';' are dropped; the size is hexadecimal, e.g. "1a" is 26 bytes.
        int semi = line.indexOf(';');
        String size = (semi < 0 ? line : line.substring(0, semi)).trim();
        try {
            remaining = Long.parseLong(size, 16);
        } catch (NumberFormatException e) {
            throw new IOException("Bad chunk size: " + line);
        }
        if (remaining == 0) {
            lastChunk = true;
            // trailer fields up to the empty line
            String t;
            while ((t = readLine()) != null && t.length() > 0) {
            }
        }
    }

    public int available() throws IOException {
        if (!inBody || remaining == 0) {
            return 0;
        }
        int a = in.available();
        // Never more than is left of the body.
        return remaining < 0 ? a : (int) Math.min(a, remaining);
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public synchronized void mark(int limit) {
        // Only remaining and lastChunk are saved with the mark of the underlying stream.
        markRemaining = remaining;
        markLastChunk = lastChunk;
        in.mark(limit);
    }

    public synchronized void reset() throws IOException {
        in.reset();
        remaining = markRemaining;
        lastChunk = markLastChunk;
    }

    public void close() throws IOException {
        in.close();
    }
}
