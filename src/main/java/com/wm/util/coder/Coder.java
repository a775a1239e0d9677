/*
 * Declares the stream encode and decode that each coder supplies, and builds byte-array and file
 * convenience methods on top of them. A subclass therefore implements only the two stream methods
 * and may override the content type.
 */
package com.wm.util.coder;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of the coders that write Values to a stream and read them back.
 */
public abstract class Coder
{
    public abstract void encode(OutputStream os, Values data) throws IOException;

    public abstract Values decode(InputStream is) throws IOException;

    public String getContentType()
    {
        return "application/octet-stream";
    }

    public byte[] encodeToBytes(Values data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        return bos.toByteArray();
    }

    public Values decodeFromBytes(byte[] bytes) throws IOException
    {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void writeToFile(File file, Values data) throws IOException
    {
        OutputStream os = new FileOutputStream(file);
        try
        {
            // The stream is closed in the finally block even when encoding throws, so a failed
            // write does not leave the file open, though a partly written file remains.
            encode(os, data);
        }
        finally
        {
            os.close();
        }
    }

    public Values readFromFile(File file) throws IOException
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

    public Values readFromFile(String file) throws IOException
    {
        return readFromFile(new File(file));
    }
}
