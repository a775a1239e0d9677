package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.xml.Node;

/** The rpc/literal coder of the server's own SOAP messages: the payload is the operation's wrapper, the body's first element. */
public class RpcLiteralCoder extends LiteralCoder
{
    public RpcLiteralCoder(String protocol)
    {
        super(STYLE_USE.rpc_literal, protocol);
    }

    public Node getPayload(SOAPMessage sm)
    {
        // Only the first element counts; any further body elements are ignored.
        return DocLiteralCoder.firstBodyElement(sm);
    }
}
