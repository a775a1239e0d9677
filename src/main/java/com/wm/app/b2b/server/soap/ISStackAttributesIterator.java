package com.wm.app.b2b.server.soap;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class implements the Iterator interface that returns the SOAP envelope
 * attributes from the Xerces based DOM parser.  
 */
public class ISStackAttributesIterator implements Iterator {

	NamedNodeMap _map = null;
	int _currentIndex = 0;
	
	/**
	 * Returns an iterator where each element in the iterator is an attribute
	 * defined on the SOAP envelope.
	 * 
	 * @param map the map containing the attributes as obtained from the DOM
	 * parser.
	 * 
	 * @see Iterator
	 */
	public ISStackAttributesIterator(NamedNodeMap map) {
		_map = map;
		_currentIndex = 0;
	}

	/**
	 * @return true if there is another element in the iterator
	 */
	public boolean hasNext() {
		// The map length is read on each call, so changes made to the map during iteration are
		// seen.
		return (_currentIndex < _map.getLength());	
	}

	/**
	 * Returns the next element in the iterator.  Each element is a String[]
	 * where the elements of the array are: prefix, local name, namespace, 
	 * attribute value.
	 * 
	 * @throws NoSuchElementException if the iteration is complete
	 * @see Iterator.next
	 */
	public String[] next() {		
		if (hasNext()) {
			String[] attributeProp = null;
			// The index advances before the null check, so a null item uses up one position and is
			// returned as null.
			Node n = _map.item(_currentIndex++);
			if (n != null) {
				attributeProp = new String[4];
				// For nodes created without namespace support, the DOM prefix and local name may
				// be null.
				attributeProp[0] = n.getPrefix();
				attributeProp[1] = n.getLocalName();
				attributeProp[2] = n.getNamespaceURI();
				attributeProp[3] = n.getNodeValue();
			}		
			return attributeProp;				
		}
		else {
			throw new NoSuchElementException();
		}
	}

	/**
	 * @throws UnsupportedOperationException if this method is not supported
	 * by objects of this type.
	 * @see Iterator.remove
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	};
}
