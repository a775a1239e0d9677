/*
 * An element of a SOAP body, made either from a parsed start tag in a document or from a name,
 * both through SOAPElement.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/** An element directly in a SOAP body. */
public class SOAPBodyElement extends SOAPElement implements javax.xml.soap.SOAPBodyElement
{
    public SOAPBodyElement(Document doc, Token token)
    {
        super(doc, token);
    }

    public SOAPBodyElement(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }
}
