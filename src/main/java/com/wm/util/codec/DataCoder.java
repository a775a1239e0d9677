/*
 * Converts one object to a byte array with the BinaryCodec and back; each call uses a new
 * SimpleReferenceManager, so reference numbers start afresh and nothing is shared between calls.
 */
package com.wm.util.codec;

import com.wm.io.codec.CodecException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns an object into bytes with the BinaryCodec and back.
 */
public final class DataCoder
{
    private DataCoder()
    {
    }

    public static byte[] encode(Object o) throws IOException, CodecException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new BinaryCodec().encode(o, bos, new SimpleReferenceManager());
        return bos.toByteArray();
    }

    public static Object decode(byte[] b) throws IOException, CodecException
    {
        return new BinaryCodec().decode(new ByteArrayInputStream(b), new SimpleReferenceManager());
    }
}
