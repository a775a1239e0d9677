/*
 * Builds and edits a SOAP Fault element for both SOAP 1.1 and SOAP 1.2. Each change is made by
 * joining string fragments into a tiny envelope, parsing it into a Document, finding the wanted
 * node by path and moving it into this element. The protocol string from getProtocol decides the
 * names used: faultcode, faultstring and faultactor under 1.1, or SOAP-ENV:Code, Reason, Node and
 * Role under 1.2. The fault code, fault string and detail are cached in fields that getters fill
 * lazily from the child nodes when they are null. Several 1.2-only methods throw
 * UnsupportedOperationException under 1.1, and others quietly do nothing there.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;

/**
 * Child lookups in this class mostly compare names without regard to case, and some accept any
 * name that merely contains the searched word. Keep that in mind before adding elements whose
 * names overlap, such as anything containing "node" or "actor".
 */
public class SOAPFault extends SOAPBodyElement implements SOAPConstants, javax.xml.soap.SOAPFault {
    
    /**
     * Cached fault code. When it is null, getFaultCode, getFaultCodeAsName and getFaultCodeAsQName
     * first try setFaultCodeFromDocument, which reads it from the child elements.
     */
    private  Name _faultCode;
    /**
     * Shared element name passed to the superclass by the main constructor: local name Fault,
     * prefix SOAP-ENV and an empty URI.
     */
    private static Name _faultName = (Name)Name.create("Fault", "SOAP-ENV", "");
    /**
     * Filled lazily by getFaultString and overwritten by setFaultString. Neither of them writes
     * this value into the faultstring element; addFaultReasonText does that.
     */
    private String _faultString;
    /**
     * Starts as SOAP.getSOAPActor() in the building and cloning constructors and is replaced by
     * setFaultActor. getFaultActor returns this field without reading the tree; setFaultRole is
     * the method that writes actor text into the tree.
     */
    private String _faultActor;
    /**
     * Cached Detail. hasDetail only checks this field, and addDetail refuses to run once it is
     * set, so a detail already in the tree counts only after getDetail, or the cloning
     * constructor, has filled it.
     */
    private Detail _detail;
    /**
     * Locale recorded by setFaultString; until then it is the JVM default locale taken when the
     * object was built.
     */
    private Locale _locale = Locale.getDefault();

    /**
     * Passes a null code and an empty fault string. Because the string is not null, the main
     * constructor takes its SOAPException branch with the default code "Client".
     */
    public SOAPFault(SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
    	this(null, "", parent);
    }

    public SOAPFault(Name faultcode, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
    	this(faultcode, "", parent);
    }

    /**
     * Protocol defaults to SOAP 1.1.
     */
    public SOAPFault(Name faultcode, String faultstring, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
    	this(faultcode, faultstring, "SOAP 1.1 Protocol", parent);
    }
    
    /**
     * Constructor for wrapping node
     */
	public SOAPFault(Document doc, Token start){ super(doc, start);}

    /**
     * Builds the fault's children from a parsed envelope and then grafts them into this element,
     * so the new fault already holds code, string and actor elements.
     */
    public SOAPFault(Name faultcode, String faultstring, String protocol, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
    	super(_faultName);
    	_faultCode = faultcode;
    	_faultActor = SOAP.getSOAPActor(); 
    	setProtocol(protocol);
    	try {
    		String faultcodename = null;
    		// Only the local part is kept, because the SOAPException message adds its own prefix;
    		// for example "SOAP-ENV:Server" becomes "Server".
    		if ( faultcode != null ) {
    			faultcodename = faultcode.getQualifiedName();
    			int indx = faultcodename.indexOf(":");
    			if ( indx > -1 ) {
    				faultcodename = faultcodename.substring(indx +1);
    			}
    		} 
    		if (faultcodename == null) {
    			faultcodename = "Client";		// default
    		}
    		Document doc = null;
    		String contents = null;
    		Node fault = null;
    		// Both arguments null gives an empty Fault element. Any protocol other than the exact
    		// 1.2 string gets the 1.1 envelope.
    		if ( faultcode == null && faultstring == null ) {
    			if ( protocol.equals("SOAP 1.2 Protocol") ) {
    	    		contents = fragment1
    				+"    <SOAP-ENV:Fault xsiType=\"SOAP-ENV:Fault\"></SOAP-ENV:Fault>"+
    				fragmentEnd1;
    			} else {
    				contents = fragment2
    				+"    <SOAP-ENV:Fault xsiType=\"SOAP-ENV:Fault\"></SOAP-ENV:Fault>"+
    				fragmentEnd1;
    			}
    			doc = new Document(contents, null, "UTF-8", false, true);
    			doc.completeLoad();
    			setOwnerDocument(doc);
    			// In this branch the fragment puts Fault directly under Envelope, so the path has
    			// no Body step.
    			fault = SOAPElement.getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Fault", protocol);
    		} else {
	    		// The message of a server SOAPException is a full envelope with a Body, which is
	    		// why the lookup below goes through SOAP-ENV:Body.
	    		contents = new com.wm.app.b2b.server.SOAPException(faultcodename, faultstring, SOAP.getSOAPActor(), null, null, null, null, false, this.getProtocol()).getMessage();
	    		doc = new Document(contents, null, "UTF-8", false, true);
	    		doc.completeLoad();	    		
	    		setOwnerDocument(doc);
	    		fault = SOAPElement.getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault",protocol);
    		}
    		// drop trailing non-element nodes and a trailing detail element
    		Node lastChild = fault.getLastChildWm();
    		// Works backwards from the last child and stops at the first element it meets. For
    		// example [faultcode, faultstring, detail, whitespace] loses the whitespace, then the
    		// detail, and the loop stops, leaving faultstring last. Afterwards the tree has no
    		// detail, which matches the null _detail.
    		while ( lastChild != null ) {
    			if ( lastChild instanceof ElementNode) {
    				String localname = lastChild.getLocalName();
    				if ( localname.equalsIgnoreCase("detail") ) {
    					fault.removeChild(lastChild);
    				}  
    				break;
    			} else {
    				fault.removeChild(lastChild);
        			lastChild = fault.getLastChildWm();
    			}
    		}
    		
    		// Only the first remaining child is passed; the cloning constructor below also hands
    		// addChildren the first child and then works on its following siblings as children of
    		// this element.
    		Node firstChild = fault.getFirstChildWm();
    		if ( firstChild != null ) {
    			addChildren(firstChild);
    		}
    		// Namespace declarations are reconciled against the parent only after the children are
    		// in place.
    		fixNamespaceDecls(fault, parent, true);
    	} catch (WMDocumentException wde) {
    		throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, wde, null, true, protocol);
    	} catch (IOException ioe) {
    		throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, ioe, null, true, protocol);			    		
    	}catch (javax.xml.soap.SOAPException se) {
    		throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, protocol);			    		
    	}
    }

    /**
     * Constructor for cloning node
     */
    public SOAPFault(ElementNode clone, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
       	// The name is copied from the clone. When the clone has no prefix or base URI, the prefix
       	// or URI of its first namespace declaration is used instead.
       	super((Name)Name.create(clone.getLocalName(), (clone.getPrefix() == null ? clone.getFirstNamespaceDecl().getPrefix() : clone.getPrefix()),(clone.getBaseURI() == null ? clone.getFirstNamespaceDecl().getUri().toString() : clone.getBaseURI())));
    	_faultActor = SOAP.getSOAPActor();
       
        // The code cache is seeded with this element's own name. Because it is then non-null,
        // getFaultCode never falls back to reading the code child.
        _faultCode  = this.getName();        
        setOwnerDocument(clone.getDocument());
       
        try {        	
        	fixNamespaceDecls(clone, parent, true);

	        // The clone's children become children of this element. Each one is then replaced by a
	        // fresh Detail or SOAPFaultElement of the same name that adopts the old node's
	        // children.
	        Node next =  clone.getFirstChildWm();
	        if ( next != null ) {
	        	next.setOwnerDocument(getDocument());
	        	addChildren(next);	        		           	
	        	while ( next != null ) {
	        		// The next sibling is taken first because copyDetail and copyFaultElement
	        		// remove the current node, which would otherwise end the walk.
	        		Node temp = next.getNextSiblingWm();
	        		// A substring test on the qualified name, so both "detail" and
	        		// "SOAP-ENV:Detail" match, and so does any other name that contains either
	        		// word.
	        		if ( next.getNodeName().indexOf("detail") > -1 || next.getNodeName().indexOf("Detail") > -1) {
	        			_detail = (Detail)copyDetail((ElementNode)next);
	        			Node detailchildren = next.getFirstChildWm();
	        			if ( detailchildren != null ) {
	        				_detail.adoptChildren(detailchildren);
	        			}
	        		} else {
	        			// Text and whitespace nodes are left where they are.
	        			if ( next instanceof ElementNode ) {
		        			SOAPFaultElement element = (SOAPFaultElement)copyFaultElement((ElementNode)next);
		        			Node elementchildren = next.getFirstChildWm();
		        			if ( elementchildren != null ) {
		        				element.adoptChildren(elementchildren);
		        			}
	        			}
	        		}
					next = temp;
	        	}
	        }
        } catch (WMDocumentException wde) {
    		// The protocol for the error is inferred from the base URI: the 1.2 envelope namespace
    		// means 1.2, and anything else means 1.1. The same test is repeated in the next catch.
    		String protocol = "SOAP 1.1 Protocol";
    		if ( "http://www.w3.org/2003/05/soap-envelope".equals(getBaseURI()) ) {
    			protocol = "SOAP 1.2 Protocol";    			
    		} 
    		throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, wde, null, true, protocol);
    	} catch (javax.xml.soap.SOAPException se) {
    		String protocol = "SOAP 1.1 Protocol";
    		if ( "http://www.w3.org/2003/05/soap-envelope".equals(getBaseURI()) ) {
    			protocol = "SOAP 1.2 Protocol";    			
    		} 
    		throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, protocol);
    	}
    }
    
    /**
     * Replaces the code element: it removes the old one, builds the new one from a fragment,
     * appends it as the last child and then updates the cache.
     */
    public void setFaultCode(javax.xml.soap.Name faultcode) throws javax.xml.soap.SOAPException {
    	String protocol = getProtocol();
    	try {
    		// Blow away old fault code
	    	if ( getFaultCode() != null ) {
	    		Node code = null;
	    		if ( protocol.equals("SOAP 1.1 Protocol") ) {
	    			code  = SOAPElement.getNodeFromDocument(this, "/faultcode",protocol);
	    		} else {
	    			code = SOAPElement.getNodeFromDocument(this, "/SOAP-ENV:Code",protocol);
	    		}
	    		removeChild(code);
	    	}
	    	
	    	// A code outside both SOAP envelope namespaces needs its own declaration. The fragment
	    	// binds the prefix isstackns1 to the code's URI on the code element itself, and the
	    	// caller's prefix is not used. For example URI "urn:x" and local name "Bad" under 1.1
	    	// give <faultcode xmlns:isstackns1="urn:x">isstackns1:Bad</faultcode>.
	    	if ( !"http://schemas.xmlsoap.org/soap/envelope/".equals(faultcode.getURI()) && !"http://www.w3.org/2003/05/soap-envelope".equals(faultcode.getURI())) { 
	    		// need to create and add in a namespace declaration
	    		// this requires putting in a dummy fragment with a prefix
	    		String codeFragement= null;
	    		if ( protocol.equals("SOAP 1.1 Protocol") ) {		
	    			codeFragement = fragment2 + faultCodeFragment31+faultcode.getURI()+"\">" + "isstackns1" + ":" + faultcode.getLocalName()+faultCodeFragment4;
	    		} else {
	    			codeFragement = fragment1 + faultCodeFragment11 + faultcode.getURI()+"\">" + "isstackns1" + ":" + faultcode.getLocalName()+faultCodeFragment2;
	    		}
	    		Document doc = new Document(codeFragement, null, "UTF-8", false, true);
	    		doc.completeLoad();
	    		Node code = null;
	    		if ( protocol.equals("SOAP 1.1 Protocol")) { 
	    			code  = SOAPElement.getNodeFromDocument(doc, "/SOAP-ENV:Envelope/faultcode", protocol);
	    		} else {
	    			code = SOAPElement.getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Code", protocol);
	    		}
	    		// The node is detached from the temporary document and given this element's
	    		// document before it is appended, so it ends up after any existing children rather
	    		// than in the old code's position.
	    		code.detachNode();
	    		code.setOwnerDocument(getDocument());
	    		this.addChild(code);
	    	} else {	    		
	    		// Codes in an envelope namespace reuse the SOAP-ENV prefix that the fragment's
	    		// Envelope declares; for example local "Server" gives SOAP-ENV:Server.
	    		String codeFragement = null;
	    		if ( protocol.equals("SOAP 1.1 Protocol") ) {    		
		    		codeFragement = fragment2+"    <faultcode>"+ "SOAP-ENV"+":"+ faultcode.getLocalName()+faultCodeFragment4;
	    		} else {
	    			codeFragement =  fragment1+faultCodeFragment1 + "SOAP-ENV" + ":" + faultcode.getLocalName()+faultCodeFragment2;
	    		}
				Document doc = new Document(codeFragement, null, "UTF-8", false, true);
				doc.completeLoad();				
				Node code = null;
				if ( protocol.equals("SOAP 1.1 Protocol")) {
					code = SOAPElement.getNodeFromDocument(doc, "/SOAP-ENV:Envelope/faultcode", protocol);	
				} else {
					code = SOAPElement.getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Code", protocol);					
				}
				code.detachNode();
				code.setOwnerDocument(getDocument());
				this.addChild(code);
	    	}
			// The cast requires a Name from this package; setFaultCode(QName) converts other
			// QNames before calling here.
			_faultCode = (Name)faultcode;
    	} catch (WMDocumentException wde) {
    		throw new SOAPException(wde);
    	} catch (IOException e) {
			throw new SOAPException(e);
		}
    }
    
    public void setFaultCode(String faultcode) throws javax.xml.soap.SOAPException {
    	setFaultCode(Name.create(faultcode));
    }
    
    /**
     * Returns null both when there is no code element and when reading it fails; in the second
     * case the stack trace is printed.
     */
    public javax.xml.soap.Name getFaultCodeAsName() {
    	try {
	    	if ( _faultCode == null ) {
	    		setFaultCodeFromDocument();
	    	}
    	} catch ( javax.xml.soap.SOAPException e ) {
    		e.printStackTrace();
    		return null;
    	}
		return _faultCode;
    }
    
    /**
     * Formats the code as prefix, colon, local name; for example prefix SOAP-ENV and local name
     * Server give "SOAP-ENV:Server".
     */
    public String getFaultCode() {
    	try {
	    	if ( _faultCode == null ) {
	    		setFaultCodeFromDocument();
	    	}
    	} catch (javax.xml.soap.SOAPException e) {
    		e.printStackTrace();
    		return null;
    	} 
    	String faultCodeVal = null;
    	if (_faultCode != null) {
    		faultCodeVal = _faultCode.getPrefix()+":"+_faultCode.getLocalName();    		
    	}
    	return faultCodeVal;
    }
 
    /**
     * Sets the fault actor to the specified string.
     * @param actor A String identifying the fault actor
     * @exception SOAPException
     */
    public void setFaultActor(String actor) throws javax.xml.soap.SOAPException {
		// The tree is touched only when an actor was already recorded. Each element child whose
		// lower-cased local name contains "actor" is swapped for a deep copy of itself, so its
		// text stays the same. The new value is held only in _faultActor.
		if ( _faultActor != null && !_faultActor.equals("") ) {
			try {
				Node node = getFirstChildWm();
				while ( node != null ) {
					// The sibling is read before the node is removed so the walk can carry on past
					// it.
					Node nextNode = node.getNextSiblingWm();
					if ( node instanceof ElementNode ) {
						String localname = node.getLocalName();
						if ( localname != null && localname.toLowerCase().indexOf("actor") > -1 ) {
							ElementNode newactor = (ElementNode)node.cloneNode(true);
							this.insertBefore(newactor, node);
							this.removeChild(node);
						}
					}
					node = nextNode;
				}
			} catch (WMDocumentException wde) {
				throw new SOAPException(wde);
			}
		}
		// set the new one
		this._faultActor = actor;
    }
    
    /**
     * Returns  fault fault actor as a String.
     */
    public String getFaultActor() {
    	return _faultActor;
    }
 
    /**
     * Sets  faultstring element of this SOAPFault object to 
     * the given string using the default locale.
     * @param faultString A string containing the exception message
     * @exception SOAPException
     */
    public void setFaultString(String faultString) throws javax.xml.soap.SOAPException {
    	setFaultString(faultString, Locale.getDefault());
    }
        
    /**
     * Sets the faultstring element of this SOAPFault object to 
     * the given string using the given locale.
     * @param faultstring A string containing the exception message
     * @param locale A java.util.Locale object specifying the locale in which the faultstring should be localized
     */
    public void setFaultString(String faultstring, Locale locale) throws javax.xml.soap.SOAPException {
		// This follows the same pattern as setFaultActor: matching faultstring elements are
		// swapped for deep copies of themselves, and the new text and locale are kept only in the
		// fields.
		if ( _faultString != null && !_faultString.equals("") ) {
			try {
				Node node = getFirstChildWm();
				while ( node != null ) {
					Node nextNode = node.getNextSiblingWm();
					if ( node instanceof ElementNode ) {
						String localname = node.getLocalName();
						if ( localname != null && localname.toLowerCase().indexOf("faultstring") > -1 ) {
							ElementNode newfaultstring = (ElementNode)node.cloneNode(true);
							this.insertBefore(newfaultstring, node);
							this.removeChild(node);			
						}
					}
					node = nextNode;
				}
			} catch (WMDocumentException wde) {
				throw new SOAPException(wde);			
			}
		}
    	_faultString = faultstring;
    	_locale		 = locale;	
    }
    
    /**
     * Returns the  faultstring element of this SOAPFault object.
     */
    public String getFaultString() {
    	// Lazily takes the text of the first element child whose lower-cased local name contains
    	// "faultstring". Under 1.2 no such element exists, so the children are scanned again on
    	// every call and the result is null.
    	if ( _faultString == null ) {
    		try {
    			Node node = getFirstChildWm();
    			while ( node != null ) {
    				if ( node instanceof ElementNode ) {
    					String localname = node.getLocalName();
    					if ( localname != null && localname.toLowerCase().indexOf("faultstring") > -1 ) {
    						_faultString = ((ElementNode)node).getText();    		    		    					
    						break;
    					} else {
    						node = node.getNextSiblingWm();
    					}
    				} else {
    					node = node.getNextSiblingWm();
    				}
    			}
    		} catch (WMDocumentException wde) {
    			// A read error leaves the cache null, so the next call scans the children again.
    			wde.printStackTrace();
    			_faultString = null;
    		}
    	} 
    	return _faultString;
    }
 
    /**
     * This method returns the  locale of the <faultstring> element of this SOAPFault This element is in accordance with the SOAP 1.1 specification.
     * @return The  locale of this SOAPFault element or null if no locale is specified
     */
    public Locale getFaultStringLocale() {
    	return _locale;
    }
    
     public javax.xml.soap.Detail getDetail() {
    	// When a child element named detail (any case) exists, a new empty Detail with the
    	// protocol's name is built and cached. It is not the found child and is not inserted into
    	// this fault. With no such child, null is returned.
    	if ( _detail == null ) {
    		org.w3c.dom.Node child = getFirstChild();
    		while ( child != null ) {
    			if(child instanceof ElementNode){
                                 try{
					if (((ElementNode) child).getLocalName().equalsIgnoreCase("detail")) {
						// Under 1.1 the name is an unprefixed "detail"; otherwise it is
						// SOAP-ENV:Detail in the 1.2 envelope namespace.
						if ( "SOAP 1.1 Protocol".equals(getProtocol()) ) {
							_detail = new Detail(((Name)Name.create("detail")));
							_detail.setProtocol("SOAP 1.1 Protocol");
						} else { 						
							_detail = new Detail((Name)Name.create("Detail", "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope"));
							_detail.setProtocol("SOAP 1.2 Protocol");
						}
							 _detail.setOwnerDocument(this.getDocument());
							 _detail.fixNamespaceDecls(this);
						break;
					}
                                }catch(com.wm.app.b2b.server.SOAPException e){
                                    e.printStackTrace();
                                }
			}

			// Non-element children are stepped over by this line as well.
			child = child.getNextSibling();
    		}
    	}
    	return _detail;
    }
    
    public javax.xml.soap.Detail addDetail() throws javax.xml.soap.SOAPException {
    	// A second call, or a call after getDetail has found a detail, fails with a Client fault
    	// under the DETAIL_EXISTS key.
    	if ( _detail != null ) {
    		throw new SOAPException(new com.wm.app.b2b.server.SOAPException("Client", SOAPExceptionBundle.DETAIL_EXISTS, SOAP.getSOAPActor(), null, new Object[0], null, null, true, getProtocol()));
    	} else {
    		try { 
    			if ( "SOAP 1.1 Protocol".equals(getProtocol()) ) {
    				_detail = new Detail((Name)Name.create("detail"));
    			} else {
    				_detail = new Detail((Name)Name.create("Detail", "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope"));
    			}
			_detail.setOwnerDocument(this.getDocument());
			_detail.fixNamespaceDecls(this);
    			// The new Detail is appended after all existing children.
    			this.addChildren(_detail);
		} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new javax.xml.soap.SOAPException(se);
		} catch (WMDocumentException wde) {
			throw new javax.xml.soap.SOAPException(wde);
		} catch (Throwable t) {
			throw new javax.xml.soap.SOAPException(t);
		}
    	} 	
    	return _detail;
    }

   
/**
 * Puts a new Detail, named by the node's qualified name, in the node's place and caches it. The
 * next sibling is remembered before the removal so the new element can be inserted in front of it,
 * or appended when the node was last. Children are not moved here; the cloning constructor adopts
 * them afterwards.
 */
public javax.xml.soap.Detail copyDetail(ElementNode node) throws javax.xml.soap.SOAPException {
    	try { 
			_detail = new Detail((Name)Name.create(node.getNodeName()));
			_detail.setOwnerDocument(this.getDocument());
			_detail.fixNamespaceDecls(node, this, true);
			Node next = node.getNextSiblingWm();
			removeChild(node);
			if ( next != null ) {
				insertChildNode(next, _detail);
			} else {
				addChild(_detail);
			}
    	}catch (com.wm.app.b2b.server.SOAPException se) {
    		throw new javax.xml.soap.SOAPException(se);
    	} catch (Throwable t) {
    		throw new javax.xml.soap.SOAPException(t);
    	}
    	return _detail;
    }
    
    /**
     * Same position-keeping replacement as copyDetail, for any other element; it does not touch
     * _detail.
     */
    public javax.xml.soap.SOAPFaultElement copyFaultElement(ElementNode node) throws javax.xml.soap.SOAPException {
    	SOAPFaultElement element = null;
    	try { 
			element = new SOAPFaultElement((Name)Name.create(node.getNodeName()));
			element.setOwnerDocument(this.getDocument());
			element.fixNamespaceDecls(node, this, true);			
			Node next = node.getNextSiblingWm();
			removeChild(node);
			if ( next != null ) {
				insertChildNode(next, element);
			} else {
				addChild(element);
			}
    	}catch (com.wm.app.b2b.server.SOAPException se) {
    		throw new javax.xml.soap.SOAPException(se);
    	} catch (Throwable t) {
    		throw new javax.xml.soap.SOAPException(t);
    	}
    	return element;
    }
    
    
	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#setFaultCode(javax.xml.namespace.QName)
	 */
	public void setFaultCode(QName faultcode) throws javax.xml.soap.SOAPException {
		// Names from this package are passed straight through; other QNames are rebuilt as Name
		// with their URI, local part and prefix.
		if ( faultcode instanceof javax.xml.soap.Name ) {
			setFaultCode((javax.xml.soap.Name)faultcode); 
		} else {
			Name faultcodeName = new Name(faultcode.getNamespaceURI(), faultcode.getLocalPart(), faultcode.getPrefix());
			setFaultCode((javax.xml.soap.Name)faultcodeName); 
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultCodeAsQName()
	 */
	public QName getFaultCodeAsQName() {		
		// The cached Name is returned as a QName, which follows from this package's Name being
		// assignable to QName.
		if (_faultCode == null ) {
			try {
				setFaultCodeFromDocument();
			} catch ( javax.xml.soap.SOAPException e) {
				e.printStackTrace();
				return null;
			}
		} 
		return _faultCode;
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultSubcodes()
	 */
	public Iterator getFaultSubcodes() {
		// Under 1.1 an empty iterator is returned. Under 1.2 the method walks Code, then its
		// subcode child, then that subcode's own subcode, and so on down the chain. Each level's
		// value text is split at its first colon, and the prefix is resolved in scope. For example
		// "m:Timeout" with m bound to "urn:m" gives QName("urn:m", "Timeout", "m"). Text without a
		// colon uses the empty prefix, and the URI is null when no declaration is found.
		ArrayList subcodes = new ArrayList();
		
		if ( !this.getProtocol().equals("SOAP 1.1 Protocol")){
		
			// <env:Code><env:Value>....</env:Value>
			ElementNode code = getChildElement("Code", this);
			if ( code == null ) {
				return subcodes.iterator();
			}
			try {
				Node subcode = getChildElement("subcode", code);
				while ( subcode != null ) {
					Node valueNode = (Node)getChildElement("value", (ElementNode)subcode);			
					String valueText = valueNode.getText();
					String prefix = "";
					String localName = valueText;
					int indx = valueText.indexOf(":");
					if ( indx > -1 ) {
						prefix = valueText.substring(0,indx);
						localName = valueText.substring(indx+1);
					}
					
					NamespaceDecl nsDecl = valueNode.lookUpInScopeNSDeclByPrefix(com.wm.util.Name.create(prefix));
					String namespaceURI = (nsDecl != null && nsDecl.getUri() != null ? nsDecl.getUri().toString() : null );
					subcodes.add(new QName(namespaceURI, localName, prefix));
					subcode = getChildElement("subcode", (ElementNode)subcode);
				}
			} catch (WMDocumentException wde) {
				// A parse error returns null instead of an iterator, so callers must check for it.
				return null;
			}
		}
		return subcodes.iterator();
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#removeAllFaultSubcodes()
	 */
	public void removeAllFaultSubcodes() {
		// Throws under 1.1. Under 1.2 with no Code it does nothing. Only direct Subcode children
		// of Code are removed; nested subcodes go with their parent.
		if (this.getProtocol().equals("SOAP 1.1 Protocol")){
			throw new UnsupportedOperationException("SOAPFault.removeAllFaultSubcodes");
		}
		ElementNode code = getChildElement("Code", this);
		if ( code == null ) {
			return;
		}
		try {
			Node subcode = code.getFirstChildWm();
			while ( subcode != null ) {
				Node nextSubcode = subcode.getNextSiblingWm();
				if ( subcode instanceof ElementNode && subcode.getLocalName().equalsIgnoreCase("subcode")) {
					code.removeChild(subcode);
				} 
				subcode = nextSubcode;
			}
		} catch (WMDocumentException wde) {
			return;
		}
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#appendFaultSubcode(javax.xml.namespace.QName)
	 */
	public void appendFaultSubcode(QName subcode) throws javax.xml.soap.SOAPException {
		// Under 1.1 this does nothing at all. Under 1.2 a fault without a Code element is an
		// error.
		if (!this.getProtocol().equals("SOAP 1.1 Protocol")){
			
			ElementNode code = getChildElement("Code", this);
			if ( code == null ) {
				throw new SOAPException("SOAPFault.appendFaultSubcode");
			}
			try {
				// Descends into the first Subcode found at each level until a level has none. For
				// example Code[Value, Subcode[Value, Subcode[Value]]] ends at the inner Subcode.
				// The name test here is case-sensitive, unlike getChildElement.
				ElementNode deepestNode = code; // initialize loop
				Node childNode = code;
				childNode = deepestNode.getFirstChildWm();
				while ( childNode != null ) {
					if ( childNode != null && childNode instanceof ElementNode && (childNode.getLocalName().equals("Subcode")) ) {
						deepestNode = (ElementNode)childNode;
						childNode = deepestNode.getFirstChildWm();
					} else {
						childNode = childNode.getNextSiblingWm(); // get a sibling and keep looking
					}
					// Skips text nodes and non-Subcode elements so the outer loop only ever sees
					// Subcode elements or null.
					while ( childNode != null && (!(childNode instanceof ElementNode) || ( childNode instanceof ElementNode && !(childNode.getLocalName().equals("Subcode"))))){ 
						childNode = childNode.getNextSiblingWm(); // get a sibling and keep looking
					}
				}

				if ( deepestNode != null ) {
					String prefix = subcode.getPrefix();
					// A missing or blank prefix becomes isstackns1, so the value text always has a
					// prefix for the declaration added below.
					if ( prefix == null || prefix.trim().length() == 0 ) {
						prefix = "isstackns1";
					}
					String fragment = fragment1
					+"<SOAP-ENV:Subcode><SOAP-ENV:Value xsiType=\"xs:QName\">"
					+ prefix + ":" + subcode.getLocalPart()
					+"</SOAP-ENV:Value></SOAP-ENV:Subcode>"		
					+ fragmentEnd1;

					Document document = new Document(fragment, null, "UTF-8", false, true);
					ElementNode subcodenode = (ElementNode)SOAPElement.getNodeFromDocument(document, "SOAP-ENV:Envelope/SOAP-ENV:Subcode", this.getProtocol());
					// The parsed Subcode is added under the deepest node. The prefix is then bound
					// to the subcode's URI on the Value element, so the prefix in the value text
					// resolves.
					deepestNode.addChildren(subcodenode);
					String namespaceURI = subcode.getNamespaceURI();
					ElementNode subcodeValueNode = (ElementNode)SOAPElement.getNodeFromDocument(subcodenode,  "SOAP-ENV:Value", this.getProtocol());
					subcodeValueNode.assignNamespaceDecl(com.wm.util.Name.create(prefix), com.wm.util.Name.create(namespaceURI));
				}
			} catch (WMDocumentException wde) {
				throw new SOAPException(wde);
			} catch (IOException ioe) {
				throw new SOAPException(ioe);
			}
		}
	}


	
	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#hasDetail()
	 */
	public boolean hasDetail() {
		// Throws under 1.1; under 1.2 it reports only the cached detail, as explained at _detail.
		if ( this.getProtocol().equals("SOAP 1.1 Protocol")){
			throw new UnsupportedOperationException("SOAPFault.hasDetail");
		}
		return (_detail != null);
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultReasonLocales()
	 */
	public Iterator getFaultReasonLocales() throws javax.xml.soap.SOAPException {
		// Throws under 1.1. Only the first Reason element is examined, because of the break after
		// it. Each Text child whose lang attribute is set adds one Locale; for example
		// xml:lang="de" gives new Locale("de").
		if ( this.getProtocol().equals("SOAP 1.1 Protocol")){
			throw new UnsupportedOperationException("SOAPFault.getFaultReasonLocales");
		}
		ArrayList locales = new ArrayList();
		try {
			Node reason = getFirstChildWm();
			// skip to the first element
			while (reason != null && !(reason instanceof ElementNode) ) {
				reason = reason.getNextSiblingWm();
			}	
			while ( reason != null ) {
				if ( reason.getLocalName().equalsIgnoreCase("Reason") ) {
					Node text = reason.getFirstChildWm();
					// skip to the first element
					while ( text != null && !(text instanceof ElementNode) ) {
						text = text.getNextSiblingWm();
					}
					while ( text != null ) {
						if ( text.getLocalName().equalsIgnoreCase("text") ) {
							// look at the attributes of the <text> element
							AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)text.getAttributes();
							for (int a = 0; a < attrs.getLength(); a++) {
								Attr oneattr = (Attr)attrs.item(a);
								if ( !(oneattr instanceof NamespaceDecl) ) {
									// collect the lang attributes
									if ( oneattr.getLocalName().equalsIgnoreCase("lang")) {
										locales.add(new Locale(oneattr.getValue()) );	
									}
								}
							}
						}
						// skip to the next element
						text = text.getNextSiblingWm();
						while ( text != null && !(text instanceof ElementNode) ) {
							text = text.getNextSiblingWm();
						}
					}
					break;
				} else {
					reason = reason.getNextSiblingWm();
					// skip to the next element
					while ( reason != null && !(reason instanceof ElementNode) ) {
						reason = reason.getNextSiblingWm();
					}

				}

			}
		} catch (WMDocumentException wde) {
			throw new SOAPException(wde);
		}
		return locales.iterator();
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultReasonTexts()
	 */
	public Iterator getFaultReasonTexts() throws javax.xml.soap.SOAPException {
		if ( this.getProtocol().equals("SOAP 1.1 Protocol")){
			throw new UnsupportedOperationException("SOAPFault.getFaultReasonTexts");
		}
		ArrayList texts = new ArrayList();
		try {
			// Only element children of this fault, and element children of a Reason, are examined.
			// Text content of the Reason children is returned in document order.
			Node reason = getFirstChildWm();
			while ( reason != null ) {
				if ( reason instanceof ElementNode && reason.getLocalName().equalsIgnoreCase("Reason") ) {
					Node text = reason.getFirstChildWm();
					while ( text != null ) {
						if ( text instanceof ElementNode && text.getLocalName().equalsIgnoreCase("text") ) {
							texts.add(((ElementNode)text).getTextAsData());
						}
						text = text.getNextSiblingWm();
					}
				}
				reason = reason.getNextSiblingWm();
			}
		} catch (WMDocumentException wde) {
			throw new SOAPException(wde);
		}
		return texts.iterator();
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultReasonText(java.util.Locale)
	 */
	public String getFaultReasonText(Locale locale) throws javax.xml.soap.SOAPException {
		// Throws under 1.1. Returns "" rather than null when no Text matches the locale's
		// language.
		if ( this.getProtocol().equals("SOAP 1.1 Protocol")){
			throw new UnsupportedOperationException("SOAPFault.getFaultReasonText");
		}
		ElementNode text = getFaultReasonTextNode(locale);
		if ( text == null ) {
			return "";
		}
		String value = "";
		try {
			value = text.getTextAsData();
		} catch (WMDocumentException wde) {
			throw new SOAPException(wde);
		}
		return value;
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#addFaultReasonText(java.lang.String, java.util.Locale)
	 */
	public void addFaultReasonText(String value, Locale locale) throws javax.xml.soap.SOAPException {
		// Under 1.2 it replaces or adds the Text element for the locale's language. Under 1.1 it
		// creates or replaces the single faultstring text.
		try {
			if ( !this.getProtocol().equals("SOAP 1.1 Protocol")){
				if ( locale == null ) {
					// A null locale is refused under 1.2, with the message taken from the SOAP
					// exception bundle.
					ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.SOAPExceptionBundle");
					throw new SOAPException(bundle.getString(SOAPExceptionBundle.LOCALE_MISSING));
				}
				ElementNode text = getFaultReasonTextNode(locale);
				if ( text != null ) {				
					// need to replace the old text with the new text.				
					TextNode reasonText = (TextNode)this.getDocument().createTextNode(value);
					Node child = text.getFirstChildWm();
					while ( child != null ) {
						Node nextChild = child.getNextSiblingWm();
						text.removeChild(child);
						child = nextChild;
					}
					text.addChild(reasonText);
				} else {
					// A Reason element is created when missing and looked up again, so the Text
					// element is added to the node that is now in this tree.
					ElementNode reason = getChildElement("Reason", (ElementNode)this);
					if ( reason == null ) {
						String reasonFragment = fragment1
						+"    <SOAP-ENV:Reason xsiType=\"SOAP-ENV:faultReason\"></SOAP-ENV:Reason>"+
						fragmentEnd1;
						Document reasonDocument = new Document(reasonFragment, null, "UTF-8", false, true);
						ElementNode reasonNode = (ElementNode)SOAPElement.getNodeFromDocument(reasonDocument, "SOAP-ENV:Envelope/SOAP-ENV:Reason", this.getProtocol());
						// add the reason node
						this.addChild(reasonNode);
						reason = getChildElement("Reason", (ElementNode)this);
					}
					// The language goes into xml:lang and the value is escaped. For example,
					// Locale.GERMAN with "a<b" gives <SOAP-ENV:Text
					// xml:lang="de">a&lt;b</SOAP-ENV:Text>.
					String fragment = fragment1+
					textfragment1+
					locale.getLanguage()+
					textfragment2+
					escapeXmlText(value) +
					textfragment3;
					Document document = new Document(fragment, null, "UTF-8", false, true);					
					text = (ElementNode)SOAPElement.getNodeFromDocument(document, "SOAP-ENV:Envelope/SOAP-ENV:Text", this.getProtocol());
					reason.addChild(text);
				}
			} else {
				// Under 1.1 the locale is used only to decide whether an existing faultstring may
				// be overwritten.
				ElementNode faultstring = getChildElement("faultstring", (ElementNode)this);
				if ( faultstring == null ) {
					// need to add a faultstring element to the fault.
					String faultStringFragment = fragment2 + faultStringFragment1 + faultStringFragment2;
					Document document = new Document(faultStringFragment, null, "UTF-8", false, true);
					ElementNode faultStringNode = (ElementNode)SOAPElement.getNodeFromDocument(document, "SOAP-ENV:Envelope/faultstring", this.getProtocol());
					// add the faultstring node
					this.addChild(faultStringNode);

					faultstring = getChildElement("faultstring", (ElementNode)this);
					
					String fragment = fragment3 + escapeXmlText(value) + fragmentEnd1;

					Document faultStringDocument = new Document(fragment, null, "UTF-8", false, true);
					// fragment3 has no newline after the Envelope start tag, so the escaped value
					// is the Envelope's first child and item(0) picks it up directly.
					TextNode reasonText = (TextNode)SOAPElement.getNodeFromDocument(faultStringDocument, "SOAP-ENV:Envelope", this.getProtocol()).getChildNodes().item(0);
					faultstring.addChild(reasonText);
				} else {
					// An existing faultstring is replaced only when the locale is null or has the
					// same language as the current invoke context. Any other locale is ignored
					// without an error.
					if ( locale == null || locale.getLanguage().equals(InvokeState.getCurrentState().getIContext().getLanguage())) {
						TextNode reasonText = (TextNode)this.getDocument().createTextNode(value);
						Node child = faultstring.getFirstChildWm();
						while ( child != null ) {
							Node nextChild = child.getNextSiblingWm();
							faultstring.removeChild(child);
							child = nextChild;
						}
						faultstring.addChild(reasonText);
					}
				}
			}
		}  catch (WMDocumentException wde) {
			throw new SOAPException(wde);
		} catch (IOException ioe) {
			throw new SOAPException(ioe);
		}
	}


	
	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultNode()
	 */
	public String getFaultNode() {
		// Null under 1.1. Under 1.2 it returns the first element whose qualified name contains
		// "node", in any case.
		String faultNode = null;
		if ( !this.getProtocol().equals("SOAP 1.1 Protocol")){
			faultNode = getOptionalElementValue("node");
		}
		return faultNode;
	}


	
	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#setFaultNode(java.lang.String)
	 */
	public void setFaultNode(String uri) throws javax.xml.soap.SOAPException {		
		// Does nothing under 1.1. Under 1.2 it replaces the text of an existing SOAP-ENV:Node
		// element, or appends a new one holding the escaped URI.
		String protocol = getProtocol();				
		try {
			if ( !this.getProtocol().equals("SOAP 1.1 Protocol")) {
				ElementNode elemNode = (ElementNode)SOAPElement.getNodeFromDocument(this, "SOAP-ENV:Node", protocol);
				if ( elemNode != null ) {
					Node childNode = elemNode.getFirstChildWm();
					while ( childNode != null ) {
						Node nextChild = childNode.getNextSiblingWm();
						elemNode.removeChild(childNode);						
						childNode = nextChild;
					}
					Document document = this.getDocument();
					TextNode text = (TextNode)document.createTextNode(uri);
					elemNode.addChild(text);
				} else {
					// need to add a node element
					String fragment = fragment1 + nodefragment1 + escapeXmlText(uri) + nodefragment2;
					addOptionalElement(fragment, "Node");
				}
			}
		} catch ( WMDocumentException e) {
			throw new javax.xml.soap.SOAPException(e);
		}
	}


	
	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#getFaultRole()
	 */
	public String getFaultRole() {
		// Uses faultactor under 1.1 and role under 1.2, both by the substring match in
		// getOptionalElementValue; for example "SOAP-ENV:Role" lower-cases to a name containing
		// "role".
		String faultRole = null; 
		if ( (this.getProtocol().equals("SOAP 1.1 Protocol"))){
			faultRole = getOptionalElementValue("faultactor");
		} else {
			faultRole = getOptionalElementValue("role");
		}
		return faultRole;
	}


	/* (non-Javadoc)
	 * @see javax.xml.soap.SOAPFault#setFaultRole(java.lang.String)
	 */
	public void setFaultRole(String uri) throws javax.xml.soap.SOAPException {
		// Works under both protocols. It replaces the text of the existing actor or role element,
		// or appends a new one built from the protocol's fragment.
		String protocol = getProtocol();				
		try {
			ElementNode elemNode=null;
			if ( getProtocol().equals("SOAP 1.1 Protocol")) {
				elemNode = (ElementNode)SOAPElement.getNodeFromDocument(this, "faultactor", protocol);
			} else { 
				elemNode = (ElementNode)SOAPElement.getNodeFromDocument(this, "SOAP-ENV:Role", protocol);
			}
			if ( elemNode != null ) {
				Node childNode = elemNode.getFirstChildWm();
				while ( childNode != null ) {
					Node nextChild = childNode.getNextSiblingWm();
					elemNode.removeChild(childNode);						
					childNode = nextChild;
				}
				Document document = this.getDocument();
				TextNode text = (TextNode)document.createTextNode(uri);
				elemNode.addChild(text);
			} else {
				// need to add a Role element
				if ( protocol.equals("SOAP 1.1 Protocol") ){
					String fragment = fragment2 + rolefragment3 + escapeXmlText(uri) + rolefragment4;
					addOptionalElement(fragment, "faultactor");
				} else	{				
					String fragment = fragment1 + rolefragment1 + escapeXmlText(uri) + rolefragment2;
					addOptionalElement(fragment, "Role");
				}
			}
		} catch ( WMDocumentException e) {
			throw new javax.xml.soap.SOAPException(e);
		}		
	}


    //-------------------private methods--------------------
    private void setFaultCodeFromDocument() throws javax.xml.soap.SOAPException {
    	try {
    		String protocol = getProtocol();
    		ElementNode faultCodeElem = null;
    		if (protocol.equals("SOAP 1.2 Protocol")){
    			faultCodeElem = getChildElement("Code", (ElementNode)this );
    		} else {
    			faultCodeElem = getChildElement("faultcode", (ElementNode)this );
    		}
    		ElementNode elemToQueryNS = faultCodeElem;
    		if ( faultCodeElem != null ) {
    			String faultCodeString = null;
    			if (protocol.equals("SOAP 1.2 Protocol")){
    				ElementNode valueNode = getChildElement("Value", faultCodeElem );  
    				elemToQueryNS = valueNode;
    				faultCodeString = valueNode.getText();
    			} else{
    				faultCodeString = faultCodeElem.getText();
    			}

    			if ( faultCodeString != null && faultCodeString.length() > 0 ) {
    				int colonIndex = faultCodeString.indexOf(':');

        			// The split needs the colon at index 1 or later. For example ":x" keeps the
        			// whole string as the local name and has no prefix.
        			String localName = (colonIndex > 0 ? faultCodeString.substring(colonIndex+1, faultCodeString.length()) : faultCodeString);
    				String prefix = (colonIndex > 0 ? faultCodeString.substring(0, colonIndex) : null );

    				// look up the in-scope namespace declaration for the prefix
    				String namespaceName = null;
    				if ( prefix != null ) {				 
    					// The prefix is resolved on the element that holds the text. An undeclared
    					// prefix leaves the URI null.
    					NamespaceDecl namespaceDecl = elemToQueryNS.lookUpInScopeNSDeclByPrefix(com.wm.util.Name.create(prefix));
    					if ( namespaceDecl != null ) {
    						namespaceName = namespaceDecl.getNodeValue();
    					}							
    				} else {
    					// Without a prefix, the code is taken to be in the SOAP envelope namespace
    					// of the current protocol, under the SOAP-ENV prefix.
    					prefix = "SOAP-ENV";
    					if (protocol.equals("SOAP 1.2 Protocol")){
    						namespaceName =  "http://www.w3.org/2003/05/soap-envelope";
    					} else {
    						namespaceName =  "http://schemas.xmlsoap.org/soap/envelope/";	
    					}
    				} 

    				_faultCode = (Name)Name.create(localName, prefix, namespaceName);	
    			}
    		} 
		} catch (WMDocumentException e) {
			throw new javax.xml.soap.SOAPException(e);
		}
    }
    
	/**
	 * Parses a complete envelope fragment, takes the Envelope child with the given local name and
	 * moves it into this element. Under 1.2 the name is prefixed with SOAP-ENV, so "Role" looks up
	 * SOAP-ENV:Envelope/SOAP-ENV:Role.
	 */
	private void addOptionalElement(String fragment, String localname) throws javax.xml.soap.SOAPException {
		try {
			Document document = new Document(fragment, null, "UTF-8", false, true);
			String protocol = getProtocol();
			ElementNode faultnode = null; 
			if ( protocol.equals("SOAP 1.1 Protocol")){
				faultnode = (ElementNode)SOAPElement.getNodeFromDocument(document, "SOAP-ENV:Envelope/" + localname, protocol);
			} else { 
				faultnode = (ElementNode)SOAPElement.getNodeFromDocument(document, "SOAP-ENV:Envelope/"+"SOAP-ENV:" + localname, protocol);
			}
			faultnode.detachNode();
			addChildren(faultnode);
		} catch (WMDocumentException wde) {
			throw new SOAPException(wde);
		} catch (IOException ioe) {
			throw new SOAPException(ioe);
		}		
	}
	
	/**
	 * Returns the text of the first element child whose qualified name contains the given name, in
	 * any case. Null means either no match or a read error.
	 */
	public String getOptionalElementValue(String name) {
		Node child;
		try {
			child = getFirstChildWm();
			while ( child != null && !(child instanceof ElementNode) ) {
				child = child.getNextSiblingWm();
			}
			while ( child != null ) {
				if ( child.getNodeName().toLowerCase().indexOf(name.toLowerCase()) > -1 ) {
					return ((ElementNode)child).getTextAsData();					
				} else {
					child = child.getNextSiblingWm();
					while ( child != null && !(child instanceof ElementNode) ) {
						child = child.getNextSiblingWm();
					}
				}				
			}
		} catch ( WMDocumentException wde) {
			return null;
		}
		return null;		
	}
	
	/**
	 * Returns the first element child whose local name equals the given name, ignoring case. It
	 * returns null when there is none or when a read error occurs.
	 */
	private ElementNode getChildElement(String name, ElementNode node) {
		Node reason = null;
		try {
			reason = node.getFirstChildWm();	
			while ( reason != null && !(reason instanceof ElementNode) ) {
				reason = reason.getNextSiblingWm();
			}
			while ( reason != null && !reason.getLocalName().equalsIgnoreCase(name) ) {
				reason = reason.getNextSiblingWm();
				while ( reason != null && !(reason instanceof ElementNode) ) {
					reason = reason.getNextSiblingWm();
				}				
			}
		} catch (WMDocumentException wde) {
			return null;
		}
		return (ElementNode)reason;
	}
	
	/**
	 * Looks only at the first Reason element and returns its first text element whose lang
	 * attribute equals the locale's language, ignoring case. For example Reason[Text en, Text de]
	 * with Locale.GERMAN returns the second. When nothing matches, the walk ends with null.
	 */
	private ElementNode getFaultReasonTextNode(Locale locale) throws javax.xml.soap.SOAPException {
		ElementNode text = null;
		try {
			Node reason = null;
			Node node =getFirstChildWm();
			while (node != null && !(node instanceof ElementNode) ) {
				node = node.getNextSiblingWm();
			}	
			reason = node;
			boolean textFound = false;
			while ( reason != null ) {
				if ( reason.getLocalName().equalsIgnoreCase("Reason") ) {
					// by definition the next node should be the text
					Node textNode = reason.getFirstChildWm();
					while ( textNode != null && !(textNode instanceof ElementNode)) {
						textNode = textNode.getNextSiblingWm();
					}	
					text = (ElementNode)textNode;					
					if ( text != null ) {
						while ( text != null ) {
							if ( text.getLocalName().equalsIgnoreCase("text") ) {								
								// look at the attributes of the <text> element
								AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)text.getAttributes();
								for (int a = 0; a < attrs.getLength(); a++) {
									Attr oneattr = (Attr)attrs.item(a);
									if ( !(oneattr instanceof NamespaceDecl) ) {
										// look for the lang attribute
										if ( oneattr.getLocalName().equalsIgnoreCase("lang")) {
											// see if the language of this text element matches the locale
											if (oneattr.getValue().equalsIgnoreCase(locale.getLanguage())) {
												textFound= true;
												break;
											} 
										} 
									}
								}
								// if the text was found then that is the node we want
								if (textFound) {						
									break;								
								}
							}
							// skip to the next element
							if ( !textFound) {
								// The loop moves on to the next element only while no match has
								// been found; a match leaves text pointing at the wanted node.
								textNode = text.getNextSiblingWm();
								while ( !(textNode instanceof ElementNode) && textNode != null) {
									textNode = textNode.getNextSiblingWm();
								}	
								text = (ElementNode)textNode;								
							}
						}
					}
					break;
				} else {
					reason = reason.getNextSiblingWm();
					// skip to the next element
					while ( !(reason instanceof ElementNode) && reason != null ) {
						reason = reason.getNextSiblingWm();
					}
				}
			}
		} catch (WMDocumentException wde) {			
			throw new SOAPException(wde);
		}
		return text;
	}

	// escapes markup characters so the text can be placed inside an XML fragment
	private static String escapeXmlText(String text) {
		// Null passes through as null.
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities added next are not escaped again. For example,
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
/**
 * Opening of a SOAP 1.2 envelope that declares the SOAP-ENV, SOAP-ENC, xml, xsi and xsd prefixes.
 * The element pieces and a closing tag are appended to it to form a document that can be parsed.
 */
private final static String fragment1 = 
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
	"<SOAP-ENV:Envelope \n"+ 
	"    xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\"\n"+
	"    xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"\n"+
	"    xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"\n"+
	"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
	"    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
	">\n";
	  
/**
 * Same as fragment1 but with the SOAP 1.1 envelope and encoding namespaces; it is used for every
 * 1.1 element built here.
 */
private final static String fragment2 = 
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
	"<SOAP-ENV:Envelope \n"+ 
	"    xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"+
	"    xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n"+
	"    xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"\n"+
	"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
	"    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
	">\n";

/**
 * Same as fragment2 but without the trailing newline, so text appended directly after it becomes
 * the Envelope's first child.
 */
private final static String fragment3 = 
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
	"<SOAP-ENV:Envelope \n"+ 
	"    xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"+
	"    xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n"+
	"    xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"\n"+
	"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
	"    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
	">";

/**
 * nodefragment1 and nodefragment2 surround an escaped URI; for example fragment1 + nodefragment1 +
 * uri + nodefragment2 parses to an Envelope holding one SOAP-ENV:Node.
 */
private final static String nodefragment1 = 
    "    <SOAP-ENV:Node xsiType=\"xs:anyURI\">";

private final static String nodefragment2 = 
    "</SOAP-ENV:Node></SOAP-ENV:Envelope>";

/**
 * The 1.2 Role pair, used by setFaultRole with fragment1.
 */
private final static String rolefragment1 = 
	"    <SOAP-ENV:Role xsiType=\"xs:anyURI\">";

private final static String rolefragment2 = 
	"</SOAP-ENV:Role></SOAP-ENV:Envelope>";

/**
 * The 1.1 faultactor pair, used by setFaultRole with fragment2.
 */
private final static String rolefragment3 = 
	"    <faultactor>";

private final static String rolefragment4  = 
	"</faultactor></SOAP-ENV:Envelope>";

/**
 * The opening Text tag stops inside the xml:lang attribute; the language, textfragment2, the
 * escaped value and textfragment3 complete it.
 */
private final static String textfragment1 = 
	"    <SOAP-ENV:Text xsiType=\"SOAP-ENV:reasontext\" xml:lang=\"";  

private final static String textfragment2 = 
	"\">";

private final static String textfragment3 = 
	"</SOAP-ENV:Text></SOAP-ENV:Envelope>";

private final static String subcodefragment1  = 
	"<SOAP-ENV:Subcode><SOAP-ENV:Value xsiType=\"xs:QName\">";

private final static String subcodefragment2  =
	"</SOAP-ENV:Value></SOAP-ENV:Subcode></SOAP-ENV:Envelope>";

private final static String faultfragment1  = 
	"    <SOAP-ENV:Fault xsiType=\"SOAP-ENV:Fault\">";

private final static String faultfragment2  = 
	"</SOAP-ENV:Fault></SOAP-ENV:Envelope>";

private final static String faultReasonFragment1  = 
	"    <SOAP-ENV:Reason xsiType=\"SOAP-ENV:faultReason\">";

private final static String faultReasonFragment2  = 
	"</SOAP-ENV:Reason></SOAP-ENV:Envelope>";

private final static String faultCodeFragment1   = 
	"    <SOAP-ENV:Code xsiType=\"SOAP-ENV:faultcode\"><SOAP-ENV:Value xsiType=\"SOAP-ENV:faultcodeEnum\">";           

/**
 * Like faultCodeFragment1, but it stops inside an xmlns:isstackns1 declaration so the code's URI
 * can be appended before the value.
 */
private final static String faultCodeFragment11   = 
	"    <SOAP-ENV:Code xsiType=\"SOAP-ENV:faultcode\"><SOAP-ENV:Value xsiType=\"SOAP-ENV:faultcodeEnum\" xmlns:isstackns1=\"";           

private final static String faultCodeFragment2   = 
	"</SOAP-ENV:Value></SOAP-ENV:Code></SOAP-ENV:Envelope>";

private final static String faultCodeFragment3   = 
	"    <faultcode>";
	
/**
 * The 1.1 counterpart of faultCodeFragment11, which leaves the isstackns1 declaration open for the
 * URI.
 */
private final static String faultCodeFragment31   = 
	"    <faultcode xmlns:isstackns1=\"";
	
/**
 * Closes a 1.1 faultcode and the envelope for both faultcode openings in setFaultCode.
 */
private final static String faultCodeFragment4 	 = 
	"</faultcode></SOAP-ENV:Envelope>";

private final static String faultStringFragment1   = 
	"    <faultstring>";

private final static  String faultStringFragment2   = 
	"</faultstring></SOAP-ENV:Envelope>";

/**
 * Closes the Envelope after a complete element has been written into a fragment.
 */
private final static String fragmentEnd1   =  
	"</SOAP-ENV:Envelope>";


}
