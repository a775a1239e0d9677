package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/** An element of a SOAP fault: its code, string, actor or detail. */
public class SOAPFaultElement extends SOAPElement implements javax.xml.soap.SOAPFaultElement
{
    public SOAPFaultElement(Document doc, Token token)
    {
        super(doc, token);
    }

    /**
     * Makes a new fault element by name rather than from a parsed start tag.
     */
    public SOAPFaultElement(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }
}
