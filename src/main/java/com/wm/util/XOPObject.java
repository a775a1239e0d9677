package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

/**
 * Binary content that travels as an XOP (MTOM) attachment, or inline as base64: made from the
 * base64 text of an element or from the data handler of an attachment.
 */
public class XOPObject
{
    private static final String DEFAULT_TYPE = "application/octet-stream";

    private DataHandler handler;
    private String base64;

    /** Content given as base64 text. */
    public XOPObject(String base64Content)
    {
        this.base64 = base64Content == null ? "" : base64Content.trim();
    }

    /** Content of an attachment. */
    public XOPObject(DataHandler handler)
    {
        this.handler = handler;
    }

    public String getContentType()
    {
        return handler != null && handler.getContentType() != null ? handler.getContentType() : DEFAULT_TYPE;
    }

    /** The content as a data handler (made from the base64 text when there is none). */
    public DataHandler getContentDataHandler()
    {
        if (handler == null)
            handler = new DataHandler(new ByteArrayDataSource(Base64.decode(base64.getBytes()), DEFAULT_TYPE));
        return handler;
    }

    /** The content as base64 text. */
    public String getBase64EncodedContent()
    {
        if (base64 == null)
        {
            try
            {
                InputStream in = handler.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                in.close();
                base64 = new String(Base64.encode(out.toByteArray()));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e.toString());
            }
        }
        return base64;
    }

    public String getAsBase64EncodedString()
    {
        return getBase64EncodedContent();
    }
}
