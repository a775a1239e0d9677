package com.wm.driver.data.fs;

import java.io.InputStream;

/**
 * An input stream over a byte array that can be given another array to read, so one stream
 * serves many reads.
 */
final class ByteStream extends InputStream
{
    private byte[] buf = new byte[0];
    private int pos;
    private int count;

    /**
     * The array is not copied, and reading starts again at its first byte.
     */
    void setBuffer(byte[] b)
    {
        buf = b;
        pos = 0;
        count = b.length;
    }

    public int read()
    {
        // The byte is masked to 0..255 so that a stored -1 is not taken for the end of the stream.
        return pos < count ? buf[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len)
    {
        if (pos >= count)
            return -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available()
    {
        return count - pos;
    }
}
