package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * The document/literal coder: the payload is the body's element, or the body itself when it
 * holds several (one per message part).
 */
public class AxiomDocLiteralCoder extends AxiomLiteralCoder
{
    public AxiomDocLiteralCoder()
    {
        styleAndUse = CoderConstants.STYLE_USE.document_literal;
    }

    protected OMElement getPayload(SOAPEnvelope soapEnvelope) throws AxiomCoderException
    {
        SOAPBody body = soapEnvelope.getBody();
        if (body == null)
            return null;
        Iterator it = body.getChildElements();
        if (!it.hasNext())
            return null;
        OMElement first = (OMElement) it.next();
        // One child gives that element, and two or more give the body itself. A missing body or an
        // empty one gives null.
        return it.hasNext() ? body : first;
    }
}
