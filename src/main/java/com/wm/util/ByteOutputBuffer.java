package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A growing in-memory byte buffer that is also an OutputStream.
 */
public class ByteOutputBuffer extends ByteArrayOutputStream
{
    public ByteOutputBuffer()
    {
        // Room for 256 bytes to start with; the buffer grows as needed.
        super(256);
    }

    public ByteOutputBuffer(int size)
    {
        super(size);
    }

    /** Appends all of the bytes (without the IOException of OutputStream.write). */
    public void write(byte[] b)
    {
        // Goes to write(byte[], int, int) of ByteArrayOutputStream, which declares no IOException.
        write(b, 0, b.length);
    }

    /** Writes all of the bytes held to the stream. */
    public void writeToStream(OutputStream out) throws IOException
    {
        writeTo(out);
    }
}
