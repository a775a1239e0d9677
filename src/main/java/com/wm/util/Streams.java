package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: reading a stream to its end and copying one stream into another.
 */
public class Streams
{
    protected Streams()
    {
    }

    /** Everything left in the stream; the stream is not closed. */
    public static byte[] readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pipe(in, out, 4096, -1, false);
        return out.toByteArray();
    }

    /** Copies the input to its end into the output; neither is closed. */
    public static long pipe(InputStream in, OutputStream out) throws IOException
    {
        return pipe(in, out, 4096, -1, false);
    }

    /**
     * Copies at most max bytes (all when max is negative) through a buffer of bufferSize bytes,
     * flushes the output, and closes both streams when asked. Returns the bytes copied.
     */
    public static long pipe(InputStream in, OutputStream out, int bufferSize, long max, boolean close)
        throws IOException
    {
        long count = 0;
        try {
            // A zero or negative buffer size falls back to 4096 bytes, because a read of zero
            // bytes would return 0 forever and never end the loop.
            byte[] buf = new byte[bufferSize > 0 ? bufferSize : 4096];
            // A max of zero copies nothing but still flushes.
            while (max < 0 || count < max) {
                int len = buf.length;
                // The last read is shortened so no more than max bytes are taken from the input.
                // For example, max 10000 through a 4096 buffer reads 4096, 4096 and then 1808.
                if (max >= 0 && max - count < len) {
                    len = (int) (max - count);
                }
                int n = in.read(buf, 0, len);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            if (close) {
                // The nested finally closes the output even when closing the input throws.
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
        return count;
    }
}
