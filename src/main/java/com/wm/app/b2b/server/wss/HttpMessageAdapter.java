/*
 * Adapts the server's HttpHeader to HttpCore's HttpMessage, so every field read and write goes
 * straight to the wrapped header and no copy of the fields is kept here. Each read goes through
 * headers(name), which builds new BasicHeader objects in field index order, so the arrays and
 * iterators it returns are snapshots that later writes do not change. Only the params live in the
 * adapter itself.
 */
package com.wm.app.b2b.server.wss;

import com.wm.net.HttpHeader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpMessage;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicListHeaderIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * The header part of an HTTP message as the web service stack sees it, over the server's own
 * HTTP header: the stack's reads and writes of fields go to that header.
 */
public class HttpMessageAdapter implements HttpMessage
{
    protected HttpHeader header;
    /**
     * Held only here and never passed to the wrapped header.
     */
    private HttpParams params = new BasicHttpParams();

    public HttpMessageAdapter(HttpHeader header)
    {
        this.header = header;
    }

    public ProtocolVersion getProtocolVersion()
    {
        String v = header.getVersion();
        // A version ending in "1.0", such as "HTTP/1.0", gives HTTP/1.0; any other value, and a
        // null version, gives HTTP/1.1.
        return v != null && v.endsWith("1.0") ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1;
    }

    private List<Header> headers(String name)
    {
        List<Header> l = new ArrayList<Header>();
        for (int i = 0; i < header.getNumFields(); i++)
        {
            String n = header.getFieldName(i);
            // A null name matches every field; otherwise names match ignoring case, so
            // "content-type" finds "Content-Type".
            if (name == null || name.equalsIgnoreCase(n))
                l.add(new BasicHeader(n, header.getFieldValue(i)));
        }
        return l;
    }

    /** The HTTP version of the message, as getProtocolVersion. */
    public ProtocolVersion getHttpVersion()
    {
        return getProtocolVersion();
    }

    /** Sets the status and its reason on the header. */
    public void setStatus(int code, String reason)
    {
        header.setResponse(code, reason);
    }

    public boolean containsHeader(String name)
    {
        // True when the header returns a value for the name.
        return header.getFieldValue(name) != null;
    }

    public Header[] getHeaders(String name)
    {
        return headers(name).toArray(new Header[0]);
    }

    public Header getFirstHeader(String name)
    {
        List<Header> l = headers(name);
        return l.isEmpty() ? null : l.get(0);
    }

    public Header getLastHeader(String name)
    {
        List<Header> l = headers(name);
        // First and last go by field order; both are null when no field has the name.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public Header[] getAllHeaders()
    {
        return headers(null).toArray(new Header[0]);
    }

    public void addHeader(Header h)
    {
        header.addField(h.getName(), h.getValue());
    }

    public void addHeader(String name, String value)
    {
        header.addField(name, value);
    }

    public void setHeader(Header h)
    {
        header.setField(h.getName(), h.getValue());
    }

    public void setHeader(String name, String value)
    {
        header.setField(name, value);
    }

    public void setHeaders(Header[] hs)
    {
        // Every name is cleared before anything is added, so repeated names all survive. With X=a
        // and X=b in one loop, clearing X before adding X=b would drop X=a.
        for (int i = 0; hs != null && i < hs.length; i++)
            header.clearField(hs[i].getName());
        for (int i = 0; hs != null && i < hs.length; i++)
            header.addField(hs[i].getName(), hs[i].getValue());
    }

    public void removeHeader(Header h)
    {
        // Takes a snapshot of the name's fields before clearing them all, then adds back each one
        // whose value differs. For example, X=a and X=b with X=a removed leaves only X=b. Values
        // are compared null-safely.
        List<Header> rest = headers(h.getName());
        header.clearField(h.getName());
        for (Header o : rest)
        {
            if (!(o.getValue() == null ? h.getValue() == null : o.getValue().equals(h.getValue())))
                header.addField(o.getName(), o.getValue());
        }
    }

    public void removeHeaders(String name)
    {
        header.clearField(name);
    }

    public HeaderIterator headerIterator()
    {
        // Iterates over a snapshot list, so later header changes are not seen.
        return new BasicListHeaderIterator(headers(null), null);
    }

    public HeaderIterator headerIterator(String name)
    {
        return new BasicListHeaderIterator(headers(name), null);
    }

    public HttpParams getParams()
    {
        return params;
    }

    public void setParams(HttpParams params)
    {
        this.params = params;
    }
}
