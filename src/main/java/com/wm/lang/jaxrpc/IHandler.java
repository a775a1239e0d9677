package com.wm.lang.jaxrpc;

import javax.xml.namespace.QName;

/**
 * A handler the server calls on the messages of a web service, whatever the message context is
 * (the server's SOAP message context or the web service stack's).
 */
public interface IHandler
{
    /**
     * The context is typed Object so one handler can serve either kind of message context.
     */
    public boolean handleRequest(Object context);

    public boolean handleResponse(Object context);

    public boolean handleFault(Object context);

    /** The names of the headers the handler processes. */
    public QName[] getHeaders();
}
