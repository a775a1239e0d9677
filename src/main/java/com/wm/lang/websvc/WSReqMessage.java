package com.wm.lang.websvc;

/** The request message of an operation: its body and the headers it declares. */
public class WSReqMessage
{
    protected WSBody body;
    protected WSHeader[] headers;

    public WSReqMessage(WSBody body, WSHeader[] headers)
    {
        this.body = body;
        // Null headers become an empty array, so callers can loop without a null check. The body
        // may still be null.
        this.headers = headers == null ? new WSHeader[0] : headers;
    }

    public WSBody getWSBody()
    {
        return body;
    }

    public WSHeader[] getWSHeaders()
    {
        return headers;
    }
}
