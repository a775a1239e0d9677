package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.om.OMElement;

/** The rpc/literal coder: the payload is the operation's wrapper element, the body's first. */
public class AxiomRpcLiteralCoder extends AxiomLiteralCoder
{
    public AxiomRpcLiteralCoder()
    {
        styleAndUse = CoderConstants.STYLE_USE.rpc_literal;
    }

    protected OMElement getPayload(SOAPEnvelope soapEnvelope) throws AxiomCoderException
    {
        SOAPBody body = soapEnvelope.getBody();
        // Only the first element is taken and any further children of the body are ignored. A
        // missing or empty body gives null.
        return body == null ? null : body.getFirstElement();
    }
}
