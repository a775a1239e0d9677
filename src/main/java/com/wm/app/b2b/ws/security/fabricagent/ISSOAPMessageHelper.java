/*
 * Converts between SAAJ messages and DOM documents for the security library, depending on the
 * server's own SOAPMessage and Document classes implementing the standard interfaces. Going to a
 * Document returns the message's own document after pruning top-level text nodes and the XML
 * declaration. Going back serializes the document to markup and parses it into a new message with
 * the original protocol and content encoding. Afterwards it restores, once, the thread's context
 * class loader saved on the message context, whether conversion succeeded or not.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.helpers.SOAPMessageHelper;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.lang.xml.Node;

import java.io.ByteArrayInputStream;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class ISSOAPMessageHelper implements SOAPMessageHelper {

	@Override
	public Document SOAPMessageToDocument(SOAPMessage soapMessage) {
		try {
			// A message of any other implementation yields null rather than an error.
			if (!(soapMessage instanceof com.wm.app.b2b.server.saaj.SOAPMessage)) {
				return null;
			}
			com.wm.app.b2b.server.saaj.SOAPMessage isMessage = (com.wm.app.b2b.server.saaj.SOAPMessage) soapMessage;
			com.wm.lang.xml.Document doc = isMessage.getDocument();
			Node node = doc.getFirstChildWm();
			while (node != null) {
				if (node.isTextNode() || node.getPITarget() == com.wm.lang.xml.Document.xmlName) {
					// drop top-level text nodes and the xml declaration
					final Node nextSibling = node.getNextSiblingWm();
					// The next sibling was read before removal, so the walk continues after the
					// node is detached.
					doc.removeChild(node);
					node = nextSibling;
				} else {
					node = node.getNextSiblingWm();
				}
			}
			// The document belongs to the message and has been pruned in place.
			return doc;
		} catch (Exception ex) {
			throw new SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.100", ex);
		}
	}

	@Override
	public javax.xml.soap.SOAPMessage documentToSOAPMessage(javax.xml.soap.SOAPMessage origSoapMessage, Document document,
			FabricMessageContext context) throws SecurityException {
		try {
			if (document == null) {
				throw new SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.102", new Exception("placeholder"));
			}
			// regenerate the markup and parse it into a new message
			try {
				((com.wm.lang.xml.Document) document).completeLoad();
				StringBuffer sb = new StringBuffer();
				((com.wm.lang.xml.Document) document).appendGeneratedMarkup(sb);
				// The original message must be the server's implementation; its protocol selects
				// the factory and its content encoding turns the markup into bytes, and a mismatch
				// surfaces as message key 88.101.
				SOAPMessage refreshedSoapMessage = MessageFactory
						.newInstance(((com.wm.app.b2b.server.saaj.SOAPMessage) origSoapMessage).getProtocol()).createMessage(null,
						new ByteArrayInputStream(sb.toString().getBytes(((com.wm.app.b2b.server.saaj.SOAPMessage) origSoapMessage).getContentEncoding())));
				return refreshedSoapMessage;
			} catch (Exception e) {
				throw new SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.101", e);
			}
		} finally {
			// restore context classloader after generated markup is parsed...
			ISJAXRPCMessageContext fabricContextOfIS = (ISJAXRPCMessageContext) (Object) context;
			// Runs on success and on both failure paths; clearing the saved loader after restoring
			// it makes a later call do nothing.
			if (fabricContextOfIS.getOriginalLoader() != null) {
				Thread.currentThread().setContextClassLoader(fabricContextOfIS.getOriginalLoader());
				// reset so it won't be restored twice
				fabricContextOfIS.setOriginalLoader(null);
			}
		}
	}
}
