/*
 * getInputValues reads the whole body into memory and gives empty Values for a missing or blank
 * body. Otherwise it tries decode and, when that yields null, puts the body text under
 * HTTPInvokeHandler.XML_INPUT_FIELD. decode tries XMLCoder only when the IData root tag appears
 * near the start of the body, and it returns null on any failure.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the pipeline as IData XML. A body that is some other XML document is handed to
 * the service as the string "$xmldata".
 */
public class ContentHandler_XML implements ContentHandler
{
    protected static final String TXT_XML = "text/xml";

    public Values getInputValues(InputStream is, InvokeState state) throws IOException
    {
        if (is == null)
            return new Values();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // The loop stops when read returns 0 or -1.
        while ((n = is.read(b)) > 0)
            bos.write(b, 0, n);
        byte[] body = bos.toByteArray();
        // ISO-8859-1 maps each byte to one char, so a body is empty only if every byte is a space
        // or a control char.
        if (new String(body, "ISO-8859-1").trim().length() == 0)
            return new Values();
        Values v = decode(body, state);
        if (v != null)
            return v;
        v = new Values();
        // The fallback text is decoded as UTF-8.
        v.put(HTTPInvokeHandler.XML_INPUT_FIELD, new String(body, "UTF-8"));
        return v;
    }

    private Values decode(byte[] body, InvokeState state)
    {
        // Only the first 512 bytes, or fewer for a shorter body, are searched, decoded with the
        // platform's default charset.
        if (new String(body, 0, Math.min(body.length, 512)).indexOf("<" + IDataXMLCoder.ROOT) < 0)
            return null;
        try
        {
            XMLCoder coder = new XMLCoder();
            // For a service that is a BaseService with a package, that package's class loader is
            // given priority in the coder.
            if (state != null && state.getService() instanceof BaseService)
            {
                String pkg = ((BaseService) state.getService()).getPackageName();
                if (pkg != null)
                    coder.setPriorityClassLoader(ServerClassLoader.getPackageLoader(pkg));
            }
            return coder.decode(new ByteArrayInputStream(body));
        }
        catch (Exception e)
        {
            // A null result tells getInputValues to fall back to the raw text.
            return null;
        }
    }

    /** The input an IData XML document given as "$xmldata" holds; null when it holds none. */
    public Values getEmbeddedInput(String xml, InvokeState state)
    {
        if (xml == null)
            return null;
        try
        {
            return decode(xml.getBytes("UTF-8"), state);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
    {
        // A null output is written as empty Values.
        new XMLCoder(true).encode(os, out == null ? new Values() : out);
    }

    public String getContentType()
    {
        return TXT_XML;
    }
}
