/*
 * Fields are filled either by parsing a Content-Type header or directly from the two values; they
 * stay null for a null header or a header with no charset parameter.
 */
package com.wm.app.b2b.server;

/**
 * The content type and encoding (charset) of a request's body, read from its Content-Type.
 */
public class ContentInfo
{
    private String contentType;
    private String contentEncoding;

    /** From a Content-Type value, "text/xml; charset=UTF-8". */
    public ContentInfo(String contentTypeHeader)
    {
        if (contentTypeHeader == null)
            return;
        // For example, "text/xml; charset=\"UTF-8\"" splits into "text/xml" and "
        // charset=\"UTF-8\"", which gives the type text/xml and the encoding UTF-8 once the quotes
        // are stripped.
        String[] p = contentTypeHeader.split(";");
        contentType = p[0].trim();
        for (int i = 1; i < p.length; i++)
        {
            String param = p[i].trim();
            // The parameter name is matched regardless of case; a later charset replaces an
            // earlier one.
            if (param.toLowerCase().startsWith("charset="))
            {
                String cs = param.substring(8).trim();
                // The length test keeps a lone quote from being cut to an invalid range.
                if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1)
                    cs = cs.substring(1, cs.length() - 1);
                contentEncoding = cs;
            }
        }
    }

    public ContentInfo(String contentType, String contentEncoding)
    {
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String type)
    {
        contentType = type;
    }

    public String getContentEncoding()
    {
        return contentEncoding;
    }

    public void setContentEncoding(String encoding)
    {
        contentEncoding = encoding;
    }
}
