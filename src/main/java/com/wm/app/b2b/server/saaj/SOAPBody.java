package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;

public class SOAPBody extends SOAPElement implements javax.xml.soap.SOAPBody {
	private javax.xml.soap.SOAPFault _fault;

	/**
	 * Creates a new SOAPBody object from the given token.
	 */
	public SOAPBody(Document doc, Token token, String noop) 
	{
		super(doc, token);
	}
	
	public SOAPBody(Node document, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException
	{
		// A null source node gives an element with an empty local name and no copied namespace
		// declarations.
		super((Name)Name.create(document == null ? "" : document.getLocalName()));
		_fault=  null;
		if (document != null)
		{
			this.setLocalName(document.getLocalNameWm());
			this.fixNamespaceDecls(document, parent, true);
		}
	}

	/**
	 * Tbis method creates an standard Fault and adds it to the Body.
	 * 
	 * @return The SOAPFualt now within this body.
	 */
	public javax.xml.soap.SOAPFault addFault() throws javax.xml.soap.SOAPException
	{
		return addFault((javax.xml.soap.Name)null, null, null);
	}
	
	/**
	 * Creates a new &lt;Fault&gt; object, sets the faultcode element 
	 * with the specified fault code and sets the faultstring element with the 
	 * specified fault string.
	 * 
	 * @param faultcode - a Name object giving the fault code to be set. 
	 * It must be namespace qualified.
	 * @param faultstring - a String giving the fault string to be set.
	 * @param locale - the locale of the fault string.
	 * @return A SOAPFault object with the fault code and fault string set
     * @exception SOAPException - if there is an error in creating the SOAPFault object
	 */
	public javax.xml.soap.SOAPFault addFault(	javax.xml.soap.Name faultcode, 
												String faultstring,
												Locale locale) 
													throws javax.xml.soap.SOAPException 
	{
		// A body holds at most one fault; a second add fails here even if the fault has been
		// detached from the tree in some other way.
		if (_fault != null)
                        throw new javax.xml.soap.SOAPException
                          (
                            new ServiceException
                            (
                              SOAPExceptionBundle.class,
                              SOAPExceptionBundle.FAULT_EXISTS,
                              "",
                              ""
                            ).getMessage()
                          );

		try
		{
			// Remembered before it is added, so hasFault and getFault see it once addChildren
			// succeeds.
			_fault = new SOAPFault((Name)faultcode, faultstring, getProtocol(), this);

                        ((SOAPFault) _fault).setProtocol(this.getProtocol());
                        ((Node) _fault).setOwnerDocument(this.getDocument());
			addChildren((ElementNode) _fault);
			
		} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		} catch (WMDocumentException wde) {
			throw new SOAPException(wde);
		}
	
		return _fault;
	}
	
	/**
	 * Creates a new &lt;Fault&gt; object, sets 
	 * the faultcode element with the value specified by the name 
	 * parameter, and sets the fault string 
	 * with the specified faultstring parameter.
	 *
	 * @param name a Name object giving the fault code to be set. It must be 
	 * namespace qualified. 
	 * @param faultstring a String giving the fault string to be set
	 * @return a SOAPFault object with the fault code and fault 
	 * string set
	 * @throws SOAPException if there is an error in creating the SOAPFault object
	 */
	public javax.xml.soap.SOAPFault addFault( javax.xml.soap.Name name, String faultstring)throws javax.xml.soap.SOAPException
	{
		return addFault(name, faultstring,  null);
	}

	/**
	 * Returns whether this SOAPBody object contains a SOAPFault object.
	 * @return <CODE>true</CODE> if this SOAPBody object contains 
	 * a SOAPFault object; <CODE>false</CODE> otherwise
	 */
	public boolean hasFault()
	{
		return _fault != null;
	}

	/**
	 * Returns the SOAPFault object in this SOAPBody object if there is one. Note that 
	 * only one Fault object is allowed in a Body.
	 * 
	 * @return the SOAPFault object in this SOAPBody object
	 */
	public javax.xml.soap.SOAPFault getFault() 
	{
		return _fault;
	}
	/**
	 * Creates a new SOAPBodyElement object, with the specified name, and adds 
	 * this new SOAPBodyElement object to this SOAPBody object.
	 * 
	 * @param name a Name object containing the name to be assigned 
	 * to the new SOAPBodyElement object
	 * @return SOAPBodyElement the new SOAPBodyElement object that was created
	 */
	public javax.xml.soap.SOAPBodyElement addBodyElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException
	{
		SOAPBodyElement element = null;

		try
		{
			element =  new SOAPBodyElement((Name)name);
			element.setOwnerDocument(this.getDocument());
			element.fixNamespaceDecls(this);
			addChild(element);
		}
		catch(com.wm.app.b2b.server.SOAPException se)
		{
			throw new SOAPException(se);
		}

		return element;
	}

	/**
	 * Copies the Document as an element of this SOAPBody object.
	 */
	public javax.xml.soap.SOAPBodyElement copyBodyElement(javax.xml.soap.Name name, ElementNode document)throws javax.xml.soap.SOAPException 
	{
		return copyBodyElement(name, document, this);
	}
	
	/**
	 * Copies the given element as a child to the given parent object..
	 */
	public static javax.xml.soap.SOAPBodyElement copyBodyElement(javax.xml.soap.Name name, ElementNode document, ElementNode parent)
			throws javax.xml.soap.SOAPException 
	{
		SOAPBodyElement element = null;

		try {
			element = new SOAPBodyElement((Name) name);
			element.setOwnerDocument(parent.getDocument());
			element.setOwnerDocument(parent.getDocument());
			element.fixNamespaceDecls(document, parent, true);
			// Recursively copies child elements under their own names, prefixes and namespaces;
			// non-element children are attached directly, not copied.
			for (Node next = document.getFirstChildWm(), after = null; next != null; next = after)
			{
				after = next.getNextSiblingWm();
				if (next instanceof ElementNode)
					copyBodyElement((Name) Name.create(
						next.getLocalName(),
						next.getPrefix(),
						((ElementNode) next).getNamespaceURI()), (ElementNode) next, element);
				else
					element.addChild(next);
			}
	
			AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)document.getAttributes();
			Stack<Object> attrstack =  new Stack<>();
			// Attributes are pushed and then popped, so they are applied to the copy in reverse
			// order of the source.
			for(int i = 0;i < attrs.getLength() ; i++)
				attrstack.push(attrs.item(i));
			
			while(!attrstack.isEmpty())
			{
				Attr oneattr = (Attr) attrstack.pop();
				// Namespace declarations are skipped here because fixNamespaceDecls has already
				// handled them.
				if(oneattr instanceof NamespaceDecl)
					continue;
				Attribute newattr = new Attribute((Document)element.getOwnerDocument(), null,com.wm.util.Name.create( oneattr.getLocalName()),oneattr.getValue());
				// The attribute's namespace is resolved against the copy's first namespace
				// declaration by URI.
				newattr.setNamespaceDecl(element.getFirstNamespaceDecl().lookupByUri((com.wm.util.Name.create(oneattr.getNamespaceURI()))));
				element.setAttributeNode(newattr);
			}

			parent.addChild(element);
		} 
		catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		}
		catch(Exception ex)
		{
			throw new SOAPException(ex);
		}

		return element;
	}

	/**
	 * Copies a fault as a child of this SOAPBody object.
	 */
	public javax.xml.soap.SOAPFault copyFault(ElementNode	fault)
		throws javax.xml.soap.SOAPException {
		
		if (_fault != null)
                        throw new javax.xml.soap.SOAPException
                          (
                            new ServiceException
                            (
                              SOAPExceptionBundle.class,
                              SOAPExceptionBundle.FAULT_EXISTS,
                              "",
                              ""
                            ).getMessage()
                          );

		try {
			// The node after the fault is detached before the fault and attached again after the
			// new fault, so it still follows the fault in this body.
			Node temp = fault.getNextSiblingWm();
			if(temp != null)
				fault.getParent().removeChild(temp);
			fault.getParent().removeChild(fault);
			// The fault is removed from its old parent before being wrapped, so the source node is
			// not left attached in two places.
			_fault = new SOAPFault(fault, this);
			addChildren((ElementNode)_fault);
			if(temp != null)
				addChild(temp);
		} 
		catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		}
		catch(Exception ex)
		{
			throw new SOAPException(ex);
		}
		return _fault;
	}
	
	/**
	 * Add the root node of the document as an element of this SOAPBody object.
	 */
	public javax.xml.soap.SOAPBodyElement addDocument(org.w3c.dom.Document document)throws javax.xml.soap.SOAPException  {
		SOAPBodyElement element = null;
		Name	name = null;
	
		try {
			// Only the document's first child is used; any other top-level nodes are ignored, and
			// an empty document fails with a NullPointerException.
			Node rootnode = ((Node)document).getFirstChildWm();
			name =(Name) Name.create(rootnode.getLocalName());
			element = new SOAPBodyElement(name );
			
			element.setOwnerDocument(this.getDocument());
			element.fixNamespaceDecls(rootnode,this, true);

			// The new element takes over the source root's children and is not given copies of
			// them.
			if (rootnode.getFirstChildWm() != null)
				element.addChildren(rootnode.getFirstChildWm());
			addChildren(element);

		} 
		catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		}
		catch(WMDocumentException wde)
		{
			throw new SOAPException(wde);
		}

		return element;
	}
	/**
	 * Gets the child elements of this SOAPBody object and all its children.
	 * @return a java.util.Iterator object with all of the Node objects 
	 * Elements contained in this SOAPBody object
	 */
	public Iterator<?> examineAllBodyElements()
	{
		return new NodeIterator(this.getFirstChild());
	}
	
	/**
	 * Gets the child elements of this SOAPBodyElement object.
	 * @return an Iterator object with all of the Node objects 
	 * Elements contained in this SOAPBodyElement object
	 */
	public Iterator<?> examineBodyElement(Node node)
	{
		return examineElement(node);
	}
	
	/**
	 * Removes the specified Element from this Element.
	 * @param element The Element to be removed
	 */
	public void removeBodyElement(SOAPBodyElement element)
	{
		removeElement(element);
	}

	/**
	 * Removes the specified Element from this Element.
	 * @param index The index of the element to be removed
	 */
	public void removeBodyElement(int index)
	{
		removeElement(index);
	}

	/**
	 * Removes the specified Element from this Element.
	 * @param localName The local name of the element to be removed
	 * @param URI The namespace URI of the element to be removed
	 */
	public void removeBodyElement(String localName, String URI)
	{
		removeElement(localName, URI);
	}
	
	/**
	 * Removes all of the contents of this element
	 */
	public void removeContents()
	{
		super.removeContents();
		// Cleared after the children are removed, so a new fault can be added afterwards.
		_fault = null;
	}
	
    /**
     * Creates a new <code>Fault</code> object initialized with the
     * given <code>faultCode</code> and <code>faultString</code>.
     *
     * <P>
     *      A fault code is a code that identifies the fault. SOAP 1.1
     *      defines a set of fault codes ID carried as the content of this
     *      element. </P>
     *
     * <P>
     *      A fault string is a human-readable string explanation of a
     *      fault and is intended for a human reader SOAP 1.1 does not
     *      define any fault strings. </P>
     *
     * <P>
     *      SOAP 1.1 defines the possible values for the
     *      <code>faultcode</code>element:</P>
     *
     * <UL>
     *      <LI>
     *           VersionMismatch - An invalid namespace was found on this
     *          Envelope
     *
     *      <LI>
     *          MustUnderstand - A child of this Header had a
     *          mustUnderstand attribute with a value of 1 but it was not
     *          understood by the exchange partner
     *
     *      <LI>
     *          Client - The message was incorrectly formed or did not
     *          contain appropriate information
     *
     *      <LI>
     *          Server - There was a problem with the server so the
     *          message could not proceed
     *      </UL>
     *
     * @param qname a <code>QName</code> object identifying the
     *                  fault code.
     * @param string a <code>String</code> giving an explanation
     *                    of the fault
     *
     * @return a <code>SOAPFault</code> object
     *
     * @exception SOAPException if there is an error in creating the
     * <code>SOAPFault</code> object
     */

	public javax.xml.soap.SOAPFault addFault
  	(
      QName qname,
      String string
  	)
      throws javax.xml.soap.SOAPException
    {
      return addFault(toName(qname), string, null);
    }

	public javax.xml.soap.SOAPFault addFault
    (
      QName qname,
      String string,
	  Locale locale
    )
      throws javax.xml.soap.SOAPException
  	{
      return addFault(toName(qname), string, locale);
  	}

  /**
   * Creates a new <code>SOAPBodyElement</code> object initialized with
   * the given <code>QName</code> object and adds the new element to this <code>
   * SOAPBody</code> object.
   *
   * @param qname a <code>QName</code> object with the qualified name to
   *              be assigned
   *
   * @return the new <code>SOAPBodyElement</code> object that was
   *         created
   *
   * @exception <code>SOAPException</code> if a SOAP error occurs
   */
	public javax.xml.soap.SOAPBodyElement addBodyElement
    (
      QName qname
    )
      throws javax.xml.soap.SOAPException
    {
      return addBodyElement(toName(qname));
    }

	private static javax.xml.soap.Name toName(QName qname)
	{
		if (qname == null)
			return null;
		return (Name) Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI());
	}

  	public org.w3c.dom.Document extractContentAsDocument() throws javax.xml.soap.SOAPException 
  	{
	  org.w3c.dom.Document doc =null;
	  try
	  {
		doc = new Document("", null, "UTF8", false, true);
		Node first = this.getFirstChildWm();
		if(first != null)
		{
			// Only the first child is moved into the new document; any later children stay in this
			// body, and _fault is left unchanged.
			removeChild(first);
			((Document)doc).addChild(first);
		}
	  }
	  catch (IOException ioe)
	  {
		throw new SOAPException(ioe);
	  }
	  catch(WMDocumentException wde)
	  {
	  	throw new SOAPException(wde);
	  }
	  return doc;
    }

	// An added SOAPFault becomes this body's fault.
	public void addChild(Node node)
	{
		// Keeps _fault in step with faults attached from outside, for example by the tree builder,
		// so that hasFault reports them; a later fault replaces the earlier reference without any
		// check.
		if(node instanceof javax.xml.soap.SOAPFault)
			_fault = (javax.xml.soap.SOAPFault)node;
		super.addChild(node);
	}

	public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild)
	{
		if(newChild instanceof javax.xml.soap.SOAPFault)
			_fault = (javax.xml.soap.SOAPFault)newChild;
		return super.appendChild(newChild);
	}
}
