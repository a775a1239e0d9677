package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.wss.coder.AxiomDocLiteralCoder;
import com.wm.app.b2b.server.wss.coder.AxiomRpcEncCoder;
import com.wm.app.b2b.server.wss.coder.AxiomRpcLiteralCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;

/** Makes the coder of a binding's style and use. */
public class SoapCoderFactory
{
    /** The coder of the server's own SOAP messages: the encoding coder for rpc/encoded, else the literal one of the style. */
    public static ISoapCoder create(CoderConstants.STYLE_USE styleAndUse)
    {
        // Each call makes a new coder. The literal coders start on the default SOAP protocol,
        // which callers can change with setProtocol.
        if (styleAndUse == CoderConstants.STYLE_USE.rpc_encoded)
            return new SoapCoder();
        if (styleAndUse == CoderConstants.STYLE_USE.rpc_literal)
            return new RpcLiteralCoder(MessageFactory.defaultSOAPProtocol);
        return new DocLiteralCoder(MessageFactory.defaultSOAPProtocol);
    }

    /** The coder of the web service stack's (Axiom) messages. */
    public static AxiomSoapCoder createAxiomSoapCoder(CoderConstants.STYLE_USE styleAndUse)
    {
        // A null style throws NullPointerException here. Any style other than the two rpc ones
        // gets the document/literal coder.
        switch (styleAndUse)
        {
        case rpc_encoded:
            return new AxiomRpcEncCoder();
        case rpc_literal:
            return new AxiomRpcLiteralCoder();
        default:
            return new AxiomDocLiteralCoder();
        }
    }
}
