package com.wm.app.b2b.server.saaj;

/** A SAAJ failure of the server's SOAP messages; a server SOAP fault keeps its own text. */
public class SOAPException extends javax.xml.soap.SOAPException
{
    public SOAPException(String reason)
    {
        super(reason);
    }

    public SOAPException(Throwable cause)
    {
        // A null cause gives a null message; otherwise the message is the cause's localized text.
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }
}
