package com.wm.app.b2b.server.soap.handler;

/** The kinds of message context a handler or SOAP service gets: the stack's or the server's own. */
public enum MessageContextType
{
    /**
     * The first constant is the web service stack's context; the second is the server's own.
     */
    AXIS2_MESSAGE_CONTEXT,
    IS_MESSAGE_CONTEXT
}
