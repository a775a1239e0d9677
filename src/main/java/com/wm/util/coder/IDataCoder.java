/*
 * Gives every coder byte-array and file forms of the two abstract stream methods, which subclasses
 * supply; each helper here only builds or opens a stream and hands it to encode or decode.
 */
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of the coders that write an IData to a stream and read it back.
 */
public abstract class IDataCoder
{
    public abstract void encode(OutputStream os, IData data) throws IOException;

    public abstract IData decode(InputStream is) throws IOException;

    /**
     * This is the default content type for a coder with no more specific format; the XML coder
     * overrides it.
     */
    public String getContentType()
    {
        return "application/octet-stream";
    }

    public byte[] encodeToBytes(IData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        return bos.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException
    {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void writeToFile(File file, IData data) throws IOException
    {
        // The stream is opened before the try, so a failed open leaves nothing to close, while a
        // failing encode still closes the file in the finally.
        OutputStream os = new FileOutputStream(file);
        try
        {
            encode(os, data);
        }
        finally
        {
            os.close();
        }
    }

    public IData readFromFile(File file) throws IOException
    {
        InputStream is = new FileInputStream(file);
        try
        {
            return decode(is);
        }
        finally
        {
            is.close();
        }
    }

    public IData readFromFile(String file) throws IOException
    {
        return readFromFile(new File(file));
    }
}
