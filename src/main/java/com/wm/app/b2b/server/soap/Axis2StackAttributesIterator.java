package com.wm.app.b2b.server.soap;

import java.util.Iterator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMNamespace;

/**
 * This class implements the Iterator interface that returns the SOAP envelope
 * attributes from the Axiom (Axis2) based StAX parser.  
 */
public class Axis2StackAttributesIterator implements Iterator {

	/**
	 * Expected to yield OMAttribute elements; next() casts each one without checking.
	 */
	private Iterator _attributesIterator = null;

	/**
	 * Returns an iterator where each element in the iterator is an attribute
	 * defined on the SOAP envelope.
	 * 
	 * @param attributesIterator the Axiom iterator of attributes
	 */
	public Axis2StackAttributesIterator(Iterator attributesIterator) {
		_attributesIterator = attributesIterator;
	}

	/**
	 * @return true if there is another element in the iterator
	 */
	public boolean hasNext() {
		return _attributesIterator.hasNext();
	}

	/**
	 * Returns the next element in the iterator.  Each element is a String[]
	 * where the elements of the array are: prefix, local name, namespace, 
	 * attribute value. Returns null if the iteration is complete.
	 * 
	 * @see Iterator.next
	 */
	public String[] next() {
		// Unlike the Iterator contract, an exhausted iterator returns null here rather than
		// throwing.
		String[] attributeProp = null;
		if (_attributesIterator.hasNext()) {
			attributeProp = new String[4];
			OMAttribute omAttr = (OMAttribute)_attributesIterator.next();
			String prefix = omAttr.getQName().getPrefix();
			String localPart = omAttr.getQName().getLocalPart();
			OMNamespace namespace = omAttr.getNamespace();
			attributeProp[0] = prefix;
			attributeProp[1] = localPart;
			// An attribute with no namespace gets a null URI instead of causing a
			// NullPointerException.
			attributeProp[2] = (namespace != null) ? namespace.getNamespaceURI() : null;
			attributeProp[3] = omAttr.getAttributeValue();
		}		
		return attributeProp;
	}

	/**
	 * @throws UnsupportedOperationException if this method is not supported 
	 * by objects of this type
	 * @see Iterator.remove
	 */
	public void remove() {
		// Passed through to the Axiom iterator, so whether removal works depends on that iterator.
		_attributesIterator.remove();
	};
}
