package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

/**
 * Binary content of a SOAP message that may travel as an MTOM/XOP attachment: either its base64
 * text (as read from a document), or a DataHandler on the content.
 */
public class XOPObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private String base64;
    /**
     * Only the base64 text is serialized. An object made from a DataHandler comes back from
     * deserialization with neither field set, so its content then reads as null.
     */
    private transient DataHandler handler;

    public XOPObject(String base64Content)
    {
        this.base64 = base64Content;
    }

    public XOPObject(DataHandler handler)
    {
        this.handler = handler;
    }

    /** The base64 text it was made from; null when it was made from a DataHandler. */
    public String getBase64EncodedContent()
    {
        return base64;
    }

    /** The content as base64 text, encoding the DataHandler's content when needed. */
    public String getAsBase64EncodedString() throws IOException
    {
        if (base64 != null) {
            return base64;
        }
        if (handler == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.writeTo(out);
        // Written as one line with no line breaks.
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A DataHandler on the content (the base64 text decoded, when made from it). */
    public DataHandler getContentDataHandler()
    {
        if (handler == null && base64 != null) {
            // The MIME decoder passes over line breaks in the text. The handler is kept, so later
            // calls return the same one.
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(base64);
            DataSource ds = new ByteArrayDataSource(bytes, DEFAULT_CONTENT_TYPE);
            handler = new DataHandler(ds);
        }
        return handler;
    }

    public String getContentType()
    {
        // Content made from base64 text reports DEFAULT_CONTENT_TYPE, both before and after a
        // handler is made for it.
        return handler != null ? handler.getContentType() : DEFAULT_CONTENT_TYPE;
    }

    public String toString()
    {
        try {
            // May encode the whole content. An IOException from the handler falls back to
            // Object.toString.
            return getAsBase64EncodedString();
        } catch (IOException e) {
            return super.toString();
        }
    }
}
