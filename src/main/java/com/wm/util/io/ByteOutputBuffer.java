package com.wm.util.io;

/**
 * The growing in-memory byte buffer of com.wm.util, under this package's name.
 */
public class ByteOutputBuffer extends com.wm.util.ByteOutputBuffer
{
    public ByteOutputBuffer()
    {
        super();
    }

    /**
     * The size goes unchanged to the parent buffer.
     */
    public ByteOutputBuffer(int size)
    {
        super(size);
    }
}
