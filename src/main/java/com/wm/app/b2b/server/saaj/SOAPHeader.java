package com.wm.app.b2b.server.saaj;

import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;

/**
 * Header node of a SOAP envelope. It builds, copies, looks up and removes SOAPHeaderElement
 * children, and rejects the SOAP 1.2-only additions when its protocol is SOAP 1.1.
 */
public class SOAPHeader 
	extends SOAPElement
	implements javax.xml.soap.SOAPHeader, SOAPConstants
{

	public SOAPHeader(Node node,
	                  SOAPElement parent)
	throws com.wm.app.b2b.server.SOAPException
	{
		// Starts from an empty name; the local name and namespace declarations are taken from the
		// node afterwards, when one is given. With a null node the header keeps the empty name.
		super((Name)Name.create(""));
		if (node != null) {
			setLocalName(node.getLocalNameWm());
			fixNamespaceDecls(node, parent, true);
		}
	}

	/**
	 * The third argument is ignored; it only separates this constructor from the one taking a node
	 * and a parent.
	 */
	public SOAPHeader(Document document, Token token, String notused) {
		super(document, token);
	}

	/**
	 * Creates a new <CODE>SOAPHeaderElement</CODE> object initialized with the 
	 * specified name and adds it to this <CODE>SOAPHeader</CODE> object. 
	 *
	 * @param name a <CODE>Name</CODE> object with the name of the new 
	 *             <CODE>SOAPHeaderElement</CODE> object
	 * @return the new <CODE>SOAPHeaderElement</CODE> object that was 
	 *         inserted into this <CODE>SOAPHeader</CODE> object
	 */
	public javax.xml.soap.SOAPHeaderElement addHeaderElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException {
		SOAPHeaderElement element = null;

		try {
			// The cast assumes the caller passes this package's Name implementation; any other
			// javax.xml.soap.Name fails with ClassCastException.
			element = new SOAPHeaderElement((com.wm.app.b2b.server.saaj.Name)name);
			// The owner document must be set before the namespace fix-up, because the declarations
			// are resolved against this header's document.
			element.setOwnerDocument(this.getDocument());
			element.fixNamespaceDecls(this);

			// The element is appended last, so only a fully prepared element becomes a child. The
			// library's checked exception is wrapped in the SAAJ exception type.
			this.addChild(element);
		} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		}
			
		return element;
	}

	public javax.xml.soap.SOAPHeaderElement copyHeaderElement(Name name,
	                                                          ElementNode existingelement)
	throws javax.xml.soap.SOAPException
	{
		return copyHeaderElement(name, existingelement, this);
	}
        
	/**
	 * Deep-copies an existing element into a new SOAPHeaderElement under the given parent,
	 * recursing into child elements. Missing prefix or URI parts of the name are filled in from
	 * the existing element. The copy is attached to the parent only after its children and
	 * attributes are in place.
	 */
	public javax.xml.soap.SOAPHeaderElement copyHeaderElement(Name name,
	                                                          ElementNode existingelement,
	                                                          ElementNode parent)
	throws javax.xml.soap.SOAPException
	{
		String               localname  = name.getLocalName();
		String               prefix     = name.getPrefix();
		String               uri        = name.getURI();
		SOAPHeaderElement    element    = null;
		
		// A prefix in the requested name wins over the prefix of the existing element.
		if (prefix == null || prefix.length() == 0)
			prefix = existingelement.getPrefix();
		if (uri == null || uri.length() == 0) {
			// Without a URI, the existing element's own declarations are searched, in list order.
			// The first match wins: a default declaration when there is no prefix, an "xmlns"
			// entry, or a declaration whose prefix equals ours and carries a URI.
			for (NamespaceDecl decl = existingelement.getFirstNamespaceDecl();
			     decl != null;
			     decl = decl.getNext()) {
				// find the correct namespace decl so we have a uri
				String declprefix = decl.getLocalName();
				if ((prefix        == null        && declprefix == null)||
				     "xmlns".equals(declprefix)                         ||
				    (declprefix != null && declprefix.equals(prefix)   &&
				     decl.getUri() != null)) {
					// A matched declaration without a URI yields "" rather than null. If nothing
					// matches, uri keeps its incoming empty or null value.
					uri = (decl.getUri() == null) ? "" : decl.getUri().toString();
					break;
				}

			}
		}
		// The prefix is normalized to "" so Name.create never receives null. For example, null
		// becomes "".
		if (prefix == null || prefix.length() == 0) {
			prefix = "";
		}

		name = (Name)Name.create(localname, prefix, uri);
		
		try {
			element = new SOAPHeaderElement(name);
			element.setOwnerDocument(parent.getDocument());
			// The declarations are copied from the existing element, with the given parent as the
			// resolution context. The false flag is passed through as is.
			element.fixNamespaceDecls(existingelement, parent, false);
			// Copies the protocol so that the mustUnderstand parsing below and the protocol checks
			// in SOAPHeaderElement see this header's SOAP version.
			element.setProtocol(this.getProtocol());
			
	// Now make a copy of the children contents.
	// copy -all- of the existing children into the new element.
	// This keeps namespace declarations, processing instructions, etc...
			element.setProtocol(this.getProtocol());
			// Children are walked through the Wm sibling links. Element children are rebuilt
			// recursively; every other node kind is attached directly.
			Node next = existingelement.getFirstChildWm();
			// add an empty text node if there are no children.
			if (next == null) {
				// An element with no children receives one empty text node, so the copy is never
				// childless.
				next = new Text(parent.getDocument(), "");
				next.setOwnerDocument(element.getDocument());
			}
			for (Node after = null; next != null; next = after) {
				after = next.getNextSiblingWm();
				// Attribute nodes are handled separately.
				if (next instanceof ElementNode) {
					Name childName = (Name)Name.create(next.getLocalName(), 
							next.getPrefix(), 
							((ElementNode)next).getNamespaceURI());
					// The recursive call attaches each rebuilt child to the new element itself,
					// not to the outer parent, which keeps the nesting.
					copyHeaderElement(childName, (ElementNode)next, element);
				} else {
					// The non-element node is added as it is, not cloned.
					element.addChild(next);
				}
			}

	// Now copy the attributes that are not namespace declarations
	// into the new SOAPHeaderElement, setting mustUnderstand
	// according to the SOAP version.
	
			AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)existingelement.getAttributes();
			// Namespace declarations are skipped here because fixNamespaceDecls already carried
			// them over. Only ordinary attributes are recreated.
			int length = attrs.getLength();
			for (int i = 0; i < length; i++) {
				// Walks the attributes from last to first. With length 3, the items read are 2, 1,
				// then 0.
				Attr oneattr = (Attr)attrs.item(length - i - 1);
				// Need to handle the NamespaceDecl so don't copy them.
				if (!(oneattr instanceof NamespaceDecl)) {
					// A fresh Attribute owned by the new element's document is built from the
					// local name and the value. The prefix is restored below through the namespace
					// lookup.
					Attribute newattr = new Attribute((Document)element.getOwnerDocument(), 
							null, com.wm.util.Name.create(oneattr.getLocalName()),
							oneattr.getValue());
					
					// The attribute namespace is bound by finding a declaration with a matching
					// URI in the new element's declaration list. This relies on the element having
					// at least one declaration after fixNamespaceDecls.
					newattr.setNamespaceDecl(element.getFirstNamespaceDecl().lookupByUri(
												com.wm.util.Name.create(oneattr.getNamespaceURI())));
					element.setAttributeNode(newattr);
					
					// Set the MustUnderstand based on the soap version.
					String newAttrValue = newattr.getValue();
					boolean mustUnderstand = true;
					// The accepted spelling depends on the version. In SOAP 1.1 only "1" means
					// true. In other versions "true" or "1" means true, and anything else,
					// including "0" or "", means false.
					boolean isDEFAULT_SOAP_PROTOCOL = this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL);
					if(isDEFAULT_SOAP_PROTOCOL){
						mustUnderstand = newAttrValue.equals("1")?true:false;
					}
					else{
						mustUnderstand = (newAttrValue.equals("true")  || newAttrValue.equals("1"))?true:false;
					}
					
					
					// Only an attribute named mustUnderstand changes the flag. setMustUnderstand
					// then rewrites its value in the current protocol's spelling.
					if (newattr.getLocalName().equals("mustUnderstand"))
						element.setMustUnderstand(mustUnderstand);
				}
			}

			parent.addChild(element);

		} catch (com.wm.app.b2b.server.SOAPException se) {
			// The library's SOAP exception and any runtime failure during the copy, such as a cast
			// or a null lookup, both surface as the SAAJ SOAPException.
			throw new SOAPException(se);
		} catch (Exception ex) {
			throw new SOAPException(ex);
		}
			
		return element;
	}

	@SuppressWarnings("unchecked")
	void printClassHierarchy(Class theclass) {
		if (theclass != null) {
			Class superClazz = theclass.getSuperclass();
			printClassHierarchy(superClazz);
			if (theclass.isArray()) {
				System.out.println(theclass.getComponentType().getName());
			} else {
				System.out.println(theclass.getName());
			}
		}
		return;
	}


	/**
	 * Sets the <code>ElementNode</code> owner of this node.
	 *
	 * @param owner the <code>ElementNode</code> that represents the new
	 * owner of this node.  All nodes in the document are assumed to have
	 * the same owner
	 */
	public void setOwner(ElementNode owner) {
		// Only the owner's document is kept; the owner element itself is not stored.
		setOwnerDocument(owner.getDocument());
	}


	/**
	 * Retrieves all the header elements this SOAPHeader object has as an 
	 * Iterator over all of the SOAPHeaderElement objects that have a 
	 * <CODE>mustUnderstand</CODE> attribute set to <CODE>true</CODE> and 
	 * an actor that matches the specified value. An actor is a global 
	 * attribute that indicates the intermediate parties to whom a message 
	 * should be sent. An actor receives the message and then sends it to the 
	 * next actor. The default actor is the the ultimate intended recepient 
	 * for the message, so if no actor attribute is included in a 
	 * SOAPHeaderElement, it is sent to the ultimate recipient along with the 
	 * message body.
	 *
	 * @param actor a <CODE>String</CODE> giving the uri of the actor for 
	 *              which to search
	 * @return an Iterator over all SOAPHeaderElements in this SOAPHeader 
	 *         object that contain the specified actor and have 
	 *         mustUnderstand set to true
	 */
	public java.util.Iterator<?> examineMustUnderstandHeaderElements(final String actor) {
		
		final String actorFilter = actor;
		// The iterator is lazy: the filter runs on each child as it is reached. Every child is
		// cast to SOAPHeaderElement, and an actor of null never matches.
		return new NodeIterator(getFirstChild(), new NodeIterator.NodeFilter() {
				public boolean matchesFilter(org.w3c.dom.Node n) {
					SOAPHeaderElement e = (SOAPHeaderElement) n;
					return e.getMustUnderstand() && actorFilter.equals(e.getActor());
				}
		  });
	}




	/**
	 * Retrieves all the header elements this SOAPHeader object has as an 
	 * Iterator over the complete list of SOAPHeaderElement objects that have 
	 * the specified actor.
	 *
	 * @param actor a String giving the URI of the actor for which to search
	 * @return an Iterator over the complete list of SOAPHeaderElement 
	 *         objects in this SOAPHeader object that have the specified 
	 *         actor
	 */
	public java.util.Iterator<?> examineHeaderElements(final String actor) {
		
		final String actorFilter = actor;
		// This is lazy and casts each child like the must-understand variant, but does not check
		// mustUnderstand.
		return new NodeIterator(getFirstChild(), new NodeIterator.NodeFilter() {
				public boolean matchesFilter(org.w3c.dom.Node n) {
					SOAPHeaderElement e = (SOAPHeaderElement) n;
					return actorFilter.equals(e.getActor());
				}
		  });
	}




	/**
	 * Deletes all the header elements this SOAPHeader object has as an 
	 * Iterator over the complete list of SOAPHeaderElement objects that have 
	 * the specified actor and detaches them from this SOAPHeader object.
	 *
	 * @param actor a <CODE>String</CODE> giving the uri of the actor for 
	 *              which to search
	 * @return an Iterator over the complete list of SOAPHeaderElement 
	 *         objects in this SOAPHeader object that have the specified 
	 *         actor
	 */
	public java.util.Iterator<?> extractHeaderElements(String actor) {
		// Matches are gathered into a separate Vector and detached one by one. The returned
		// iterator then walks the detached elements, which are no longer children of this header.
		Vector<SOAPHeaderElement> work = new Vector<SOAPHeaderElement>();
                Iterator it = examineHeaderElements(actor);
		while ( it.hasNext() ) {
                  SOAPHeaderElement element = (SOAPHeaderElement) it.next();
                  if ( element.getActor().equals(actor) ) {
                    work.add(element);
                    super.removeChild(element);
                  } 
                }

		return work.iterator();

	}


	public java.util.Iterator<?> examineAllHeaderElements() {
		return new NodeIterator(getFirstChild());
	}



	/**
	 * The iterator is created before the children are removed. What it still yields afterwards
	 * depends on NodeIterator.
	 */
	public java.util.Iterator<?> extractAllHeaderElements() {
                Iterator iter = examineAllHeaderElements();
		try {
			Node child = getFirstChildWm();
			while(child != null){
				// The next sibling is read before removal, because removing the child may clear
				// its sibling link and end the walk early.
				Node tmp = child.getNextSiblingWm();
				removeElement(child);
				child = tmp;
			}
		} catch(WMDocumentException wde) {
		}
                return iter;
	}


	public java.util.Iterator<?> examineHeaderElement(Node element) {
		return super.examineElement(element);
	}


	public void removeHeaderElement(SOAPHeaderElement element) {
		super.removeElement(element);
	}

	public void removeHeaderElement(int index) {
		super.removeElement(index);
	}

	public void removeHeaderElement(String localName, String URI) {
		super.removeElement(localName,URI);
	}

	/**
	* Create a new <code>SOAPHeaderElement</code> object
	* initialized with the specified qname and adds
	* the new <code>SOAPHeaderElement</code> object to this
	* <code>SOAPHeader</code> object.
	*
	* @param  qname a <code>QName</code> object containing the qname for 
	* the new <code>SOAPHeaderElement</code> object.
	* @return the new <code>SOAPHeaderElement</code> object that was 
	* inserted into this <code>SOAPHeader</code> object
	* @throws SOAPException if  a SOAP error occurs
	* @throws UnsupportedOperationException if this
	* <code>SOAPHeader</code> object does not support
	* the SOAP 1.2 feature
	*/
	public javax.xml.soap.SOAPHeaderElement addHeaderElement(QName qname)
	throws javax.xml.soap.SOAPException
	{
		// Adding by QName is refused for SOAP 1.1 headers. For other versions a Name is built from
		// the QName's parts and handled like the Name overload.
		if (this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL))
			throw new java.lang.UnsupportedOperationException("SOAPHeader.addHeaderElement");
		return addHeaderElement(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
	}
	
	/**
	* Create a new <code>SOAPHeaderElement</code> object
	* initialized with the <code>SOAP-ENV:NotUnderstood</code> element and adds
	* the new <code>SOAPHeaderElement</code> object to this
	* <code>SOAPHeader</code> object. The new 
	* <code>SOAP-ENV:NotUnderstood</code> element
	* of type <code>SOAPHeaderElement</code> will be namespace qualified
	* to the <code>SOAP-ENV</code> namespace.
	*
	* @param  name a <code>QName</code> object containing the name of the 
	* <code>SOAP-ENV:NotUnderstood</code> element.
	* @return A <code>SOAPHeaderElement</code> object representing the 
	* newly inserted <code>SOAP-ENV:NotUnderstood</code> element.
	* @throws UnsupportedOperationException if this is a SOAP 1.1 
	* <code>SOAPHeader</code>
	*/
	public javax.xml.soap.SOAPHeaderElement addNotUnderstoodHeaderElement(QName name)
	throws javax.xml.soap.SOAPException
	{
		if (this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL))
			throw new java.lang.UnsupportedOperationException("SOAPHeader.addNotUnderstoodHeaderElement");
		// The element always gets the "SOAP-ENV" prefix and is bound to the SOAP 1.2 envelope
		// namespace.
		javax.xml.soap.SOAPHeaderElement element = addHeaderElement(com.wm.app.b2b.server.saaj.Name.create("NotUnderstood", "SOAP-ENV", javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE));
		// The qname value is "prefix:localPart". For example, a QName with prefix "a" and local
		// part "B" gives "a:B". A declaration is added below so that the prefix resolves.
		element.addAttribute(Name.create("qname"), name.getPrefix()+":"+name.getLocalPart());
		element.addNamespaceDeclaration(name.getPrefix(), name.getNamespaceURI());
		return element;
	}

	/**
	* Create a new <code>SOAPHeaderElement</code> object
	* initialized with the <code>SOAP-ENV:Upgrade</code> element and adds
	* the new <code>SOAPHeaderElement</code> object to this
	* <code>SOAPHeader</code> object. The new 
	* <code>SOAP-ENV:Upgrade</code> element
	* of type <code>SOAPHeaderElement</code> will be namespace qualified
	* to the <code>SOAP-ENV</code> namespace.
	*
	* @param  supportedSOAPURIs an <code>Iterator</code> containing 
	* <code>String</code> objects that contain the namespace identifiers 
	* representing the SOAP versions that this SOAP application supports.
	* The list is in order from most to least preferred SOAP application.
	* @return A <code>SOAPHeaderElement</code> object representing the 
	* newly inserted <code>SOAP-ENV:Upgrade</code> element.
	* @throws UnsupportedOperationException if this is a SOAP 1.1 header.
	*/
	public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(Iterator supportedSOAPURIs)
	throws javax.xml.soap.SOAPException
	{
		if (this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL))
			throw new java.lang.UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");
		// The Upgrade element and each SupportedEnvelope child are bound to the SOAP 1.2 envelope
		// namespace. The children keep the order of the iterator, most preferred first.
		javax.xml.soap.SOAPHeaderElement element = addHeaderElement(Name.create("Upgrade", "SOAP-ENV", javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE));
		while(supportedSOAPURIs.hasNext()) {
			try {
			SOAPHeaderElement supportedEnvelope = new SOAPHeaderElement((Name)Name.create("SupportedEnvelope", "SOAP-ENV", javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE));
			// Each supported URI must be a String; any other value fails the cast. An empty
			// iterator leaves Upgrade without children.
			supportedEnvelope.addAttribute(Name.create("qname"), (String)supportedSOAPURIs.next());
			element.addChildElement(supportedEnvelope);
			} catch (com.wm.app.b2b.server.SOAPException se) {
				throw new javax.xml.soap.SOAPException(se);
			}

		}
		return element;
	}
	
	/**
	* Create a new <code>SOAPHeaderElement</code> object
	* initialized with the <code>SOAP-ENV:Upgrade</code> element that
	* contains one namespace identifier and adds
	* the new <code>SOAPHeaderElement</code> object to this
	* <code>SOAPHeader</code> object. The new 
	* <code>SOAP-ENV:Upgrade</code> element
	* of type <code>SOAPHeaderElement</code> will be namespace qualified
	* to the <code>SOAP-ENV</code> namespace.
	*
	* @param  supportedSOAPUris a <code>String</code> array that contains the namespace identifiers 
	* representing the SOAP versions that this SOAP application supports.
	* The list is in order from most to least preferred SOAP application.
	* @return A <code>SOAPHeaderElement</code> object representing the 
	* newly inserted <code>SOAP-ENV:Upgrade</code> element.
	* @throws UnsupportedOperationException if this is a SOAP 1.1 header.
	*/
	public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(String[] supportedSOAPUris)
	throws javax.xml.soap.SOAPException
	{
		if (this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL))
			throw new java.lang.UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");
		// The array is copied into a list in the same order, so the preference order carries
		// through to the SupportedEnvelope children.
		ArrayList list = new ArrayList(supportedSOAPUris.length);
		for(int i = 0; i < supportedSOAPUris.length; i++)
			list.add(i, supportedSOAPUris[i]);
		return addUpgradeHeaderElement(list.iterator());
	}
	
	/**
	* Create a new <code>SOAPHeaderElement</code> object
	* initialized with the <code>SOAP-ENV:Upgrade</code> element that
	* contains one namespace identifier and adds
	* the new <code>SOAPHeaderElement</code> object to this
	* <code>SOAPHeader</code> object. The new 
	* <code>SOAP-ENV:Upgrade</code> element
	* of type <code>SOAPHeaderElement</code> will be namespace qualified
	* to the <code>SOAP-ENV</code> namespace.
	*
	* @param  supportedSOAPUri a <code>String</code> that contains the namespace identifiers 
	* representing the SOAP versions that this SOAP application supports.
	* The list is in order from most to least preferred SOAP application.
	* @return A <code>SOAPHeaderElement</code> object representing the 
	* newly inserted <code>SOAP-ENV:Upgrade</code> element.
	* @throws UnsupportedOperationException if this is a SOAP 1.1 header.
	*/
	public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(String supportedSOAPUri)
	throws javax.xml.soap.SOAPException
	{
		if (this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL))
			throw new java.lang.UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");
		// A single URI becomes a one-element array and produces exactly one SupportedEnvelope
		// child.
		return addUpgradeHeaderElement(new String[]{supportedSOAPUri});
	}
	
}
