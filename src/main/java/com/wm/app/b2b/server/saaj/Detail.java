/*
 * A SOAP fault detail element that creates DetailEntry children and iterates over them. New
 * entries take this element's document and namespace declarations before being attached. Iteration
 * starts from the first child; if there is none, it starts from the detail element found in the
 * owning document by a path that depends on the protocol.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class Detail extends SOAPFaultElement implements javax.xml.soap.Detail
{
	public Detail(Document document, Token token) {
		super(document,token);
	}
	
	public Detail() throws com.wm.app.b2b.server.SOAPException
	{
		// Name.create("") gives an empty local name with no prefix.
		this((com.wm.app.b2b.server.saaj.Name)Name.create(""));
	}

	public Detail(com.wm.app.b2b.server.saaj.Name name) throws com.wm.app.b2b.server.SOAPException
	{
		super(name);
		// Only this path marks the element complete; the token constructor does not.
		this.isComplete( true );  // default to complete
	}

	public javax.xml.soap.DetailEntry addDetailEntry(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException
	{
		DetailEntry element = null;
		try
		{
			// A Name from another SAAJ implementation fails this cast with ClassCastException,
			// which the catch below does not wrap.
			com.wm.app.b2b.server.saaj.Name wmName = (com.wm.app.b2b.server.saaj.Name)name;
			element = new DetailEntry(wmName);
			element.setOwnerDocument( this.getDocument() );
			element.fixNamespaceDecls(this);
			addChild(element);
		} catch (com.wm.app.b2b.server.SOAPException d)
		{
			// Only the server's SOAPException is converted to the SAAJ type.
			throw new SOAPException(d);
		}
		return element;
	}

	public Iterator getDetailEntries()
	{
		Node firstChild = null;
		try
		{
			firstChild = getFirstChildWm();
			if(firstChild==null)
			{
				String protocol = this.getProtocol();
				Node detailElement = null;
				// Under SOAP 1.1 the detail element is unqualified; under any other protocol it is
				// looked up as SOAP-ENV:Detail.
				if("SOAP 1.1 Protocol".equals(protocol))
					detailElement = SOAPElement.getNodeFromDocument(this.getDocument(),"SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/detail",protocol);
				else 				
					detailElement = SOAPElement.getNodeFromDocument(this.getDocument(),"SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/SOAP-ENV:Detail",protocol);

				if(detailElement!=null)
				{
					firstChild = detailElement.getFirstChildWm();
				}
			}
		} catch (WMDocumentException e)
		{
			// Lookup errors are only printed, and the iterator is built from whatever firstChild
			// holds, so a null gives an empty iterator.
			e.printStackTrace();
		} catch (javax.xml.soap.SOAPException e)
		{
			e.printStackTrace();
		}
		return new NodeIterator(firstChild);
	}

	public void forcePrimaryDecl(NamespaceDecl primary) {
		setNamespaceDecl(primary);
	}
	
	public javax.xml.soap.DetailEntry addDetailEntry(QName name) throws javax.xml.soap.SOAPException {
		// A SOAP Name is used as it is; another QName is rebuilt from its URI, local part and prefix.
		if (name instanceof javax.xml.soap.Name)
			return addDetailEntry((javax.xml.soap.Name) name);
		return addDetailEntry(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()));
	}

	public static void copyDetailEntry(ElementNode document, SOAPFaultElement parent)
			throws javax.xml.soap.SOAPException {
		// The children of the given element are moved under parent.
		parent.adoptChildren(document);
	}
}
