/*
 * A SAAJ text node built on the package's text node type. The public constructor wraps a parser
 * token, while the package-private constructors create the node from a string, empty by default,
 * and mark it complete with isComplete(true).
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.token.Token;

import org.w3c.dom.Node;

public class Text extends com.wm.lang.xml.TextNode implements javax.xml.soap.Text {
    
    public Text(Document doc, Token token) {
        super(doc, token);
    }
    
    Text(Document document) throws com.wm.app.b2b.server.SOAPException {
        super(document, "");
        isComplete(true);
    }
    
    Text(Document document, String value) throws com.wm.app.b2b.server.SOAPException {
        super(document, value);
        isComplete(true);
    }

    /**
	 * @see javax.xml.soap.Text#isComment()
	 */
	public boolean isComment() {
		// Returns true only when the inherited node type reports a comment node; the stored text
		// is not examined.
		return this.getNodeType() == Node.COMMENT_NODE;
	}
}
