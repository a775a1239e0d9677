/*
 * A SOAP fault detail entry, made either from a parsed start tag in a document or from a name,
 * both through SOAPElement.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/** An entry of a SOAP fault's detail. */
public class DetailEntry extends SOAPElement implements javax.xml.soap.DetailEntry
{
    public DetailEntry(Document doc, Token token)
    {
        super(doc, token);
    }

    public DetailEntry(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }
}
