/*
 * Holds the SOAP part of a message as a parsed Document plus a SOAPEnvelope built from that
 * document, and exposes the document through DOM methods that forward to it. The constructors,
 * setDocument and setValue set the document and the envelope together. detachNode, recycleNode and
 * the failure paths clear both together, while removeEnvelope drops only the envelope. Every
 * forwarding DOM method reads _document without a null check, so a document must be set before any
 * of them is called. The MIME header and Source content methods, the DOM Level 3 Node methods and
 * parent access all throw UnsupportedOperationException; content id and content type are plain
 * stored values.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.xml.transform.Source;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;

public class SOAPPart extends javax.xml.soap.SOAPPart {
  public static final String CONTENT_ID = "Content-Id";
  public static final String CONTENT_LOCATION = "Content-Location";
  public static final String CONTENT_TYPE = "Content-Type";
  
  /**
   * Stored as given by setContentType; nothing in this class derives it from the document or
   * checks it against the document.
   */
  private ContentType _contentType;
  private String _contentId;
  /**
   * Built from _document by a constructor or by setDocument; it can be null while _document is
   * still set, after removeEnvelope.
   */
  private SOAPEnvelope _envelope;
  /**
   * Backing tree for every forwarding DOM method. It is null after the no-argument constructor,
   * detachNode, recycleNode or a failed setDocument or setValue, and in that state those methods
   * throw NullPointerException.
   */
  private Document _document;

  /**
   * Starts empty: with a null document no envelope is built and the protocol passed on is not
   * stored, so content must come later through setDocument or setValue.
   */
  public SOAPPart() throws com.wm.app.b2b.server.SOAPException {
    this(null, MessageFactory.defaultSOAPProtocol);
  }

  /**
   * Validates SOAP data by default; the three-argument form lets a caller turn that off.
   */
  public SOAPPart(Document document, String protocol) throws com.wm.app.b2b.server.SOAPException {
    this(document, protocol, true);
  }

  /**
   * Unlike setDocument, a failure to build the envelope is not caught here, so it reaches the
   * caller and no SOAPPart is created.
   */
  public SOAPPart(Document document, String protocol, boolean validateSOAPData) throws com.wm.app.b2b.server.SOAPException {
    _document = document;
    if (_document != null) {
      // The envelope name is created from the document's own local name and cast to this package's
      // Name type.
      Name name = (Name)Name.create(document.getLocalName());
      _envelope = new SOAPEnvelope(name, _document, protocol, validateSOAPData);
    }
  }
  
  @Override
  public String getContentId() {
    return _contentId;
  }

  @Override
  public void setContentId(String contentId) {
    _contentId = contentId;
  }

  public void setContentType(ContentType contentType) {
    _contentType = contentType;
  }

  public ContentType getContentType() {
    return _contentType;
  }
  
  /**
   * Returns whatever envelope was last built, or null when there is no document or after
   * removeEnvelope, detachNode, recycleNode or a failed setDocument.
   */
  @Override
  public SOAPEnvelope getEnvelope() throws SOAPException {
    return _envelope;
  }

  /**
   * Leaves _document in place, so the forwarding DOM methods keep working while getEnvelope
   * returns null; a later setDocument or setValue builds a new envelope.
   */
  public void removeEnvelope() {
    _envelope = null;
  }

  public Document getDocument() {
    return _document;
  }
  
  /**
   * Replaces the document and rebuilds the envelope with the three-argument SOAPEnvelope
   * constructor, which takes no validation flag. Any exception, checked or unchecked, is swallowed
   * and both fields are set to null, so a caller can see the failure only through getDocument
   * returning null afterwards.
   */
  public void setDocument(Document doc, String protocol) {
    _document = doc;
    if(_document != null) {
      try {
        Name name = (Name)Name.create(doc.getLocalName());
        _envelope = new SOAPEnvelope(name, _document, protocol);
      }
      catch(Exception e) {
        _document = null;
        _envelope = null;
      }
    }
  }

  /**
   * Drops both the document and the envelope; afterwards every forwarding DOM method throws
   * NullPointerException until a new document is set.
   */
  public void detachNode() {
    _document = null;
    _envelope = null;
  }

  /**
   * Has the same effect as detachNode: only the two references are cleared, so the content id and
   * content type survive.
   */
  public void recycleNode() {
    _document = null;
    _envelope = null;
  }

  /**
   * This part keeps no MIME headers and each header method throws; the content id and content type
   * live in their own fields rather than as headers.
   */
  @Override
  public void removeMimeHeader(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeAllMimeHeaders() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String[] getMimeHeader(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setMimeHeader(String name, String value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addMimeHeader(String name, String value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator getAllMimeHeaders() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator getMatchingMimeHeaders(String[] names) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator getNonMatchingMimeHeaders(String[] names) {
    throw new UnsupportedOperationException();
  }

  /**
   * Content cannot be set or read as a Source; setValue and getValue carry the content as a string
   * instead.
   */
  @Override
  public void setContent(Source source) throws SOAPException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Source getContent() throws SOAPException {
    throw new UnsupportedOperationException();
  }
  
	/**
	 * From here on, the DOM Document and Node methods pass their arguments straight to _document
	 * and return its result unchanged.
	 */
	public DOMImplementation getImplementation() {
		return _document.getImplementation();
	}
	
	public DocumentFragment createDocumentFragment() {
		return _document.createDocumentFragment();
	}
	
	public DocumentType getDoctype() {
		return _document.getDoctype();
	}
	
  public Element getDocumentElement() {
  	return _document.getDocumentElement();
  }
	
	public Attr createAttribute(String name) throws DOMException {
		return _document.createAttribute(name);
	}
	
	public CDATASection createCDATASection(String data) throws DOMException {
		return _document.createCDATASection(data);
	}
	
	public Comment createComment(String data) {
		return _document.createComment(data);
	}
	
	public Element createElement(String tagName) throws DOMException {
		return _document.createElement(tagName);
	}
	
	public Element getElementById(String elementId) {
		return _document.getElementById(elementId);
	}
	
	public EntityReference createEntityReference(String name) throws DOMException {
		return _document.createEntityReference(name);
	}
	
	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		return _document.importNode(importedNode, deep);
	}
	
	public NodeList getElementsByTagName(String tagname) {
		return _document.getElementsByTagName(tagname);
	}
	
	public org.w3c.dom.Text createTextNode(String data) {
		return _document.createTextNode(data);
	}
	
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		return _document.createAttributeNS(namespaceURI, qualifiedName);
	}
	
	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return _document.createElementNS(namespaceURI, qualifiedName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return _document.getElementsByTagNameNS(namespaceURI, localName);
	}
	
	public ProcessingInstruction createProcessingInstruction(String target,
			String data) throws DOMException {
		return _document.createProcessingInstruction(target, data);
	}
	
	public boolean getStrictErrorChecking() {
		return _document.getStrictErrorChecking();
	}
	
	public String getInputEncoding() {
		return _document.getInputEncoding();
	}
	
	public Node adoptNode(Node node) throws DOMException {
		return _document.adoptNode(node);
	}
	
	/**
	 * getUseEntityReferences, setCookies, isCompletelyLoaded, isXML, setSystemId, setURL,
	 * getDocumentType, getDocumentTypeString and setBaseURL are not org.w3c.dom methods. They come
	 * from the wrapped Document's own API and are forwarded in the same way.
	 */
	public boolean getUseEntityReferences() {
		return _document.getUseEntityReferences();
	}
	
	public String getXmlEncoding() {
		return _document.getXmlEncoding();
	}
	
	public boolean getXmlStandalone() {
		return _document.getXmlStandalone();
	}
	
	public String getXmlVersion() {
		return _document.getXmlVersion();
	}
	
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		_document.setXmlStandalone(xmlStandalone);
	}
	
	public void setXmlVersion(String xmlVersion) throws DOMException {
		_document.setXmlVersion(xmlVersion);
	}
	
	public void setCookies(Vector val) {
		_document.setCookies(val);
	}
	
	public void setDocumentURI(String documentURI) {
		_document.setDocumentURI(documentURI);
	}
	
	public boolean isCompletelyLoaded() {
		return _document.isCompletelyLoaded();
	}
	
	public boolean isXML() throws WMDocumentException {
		return _document.isXML();
	}
	
	public void normalizeDocument() {
		_document.normalizeDocument();
	}
	
	public void setStrictErrorChecking(boolean useStrictErrorChecking) {
		_document.setStrictErrorChecking(useStrictErrorChecking);
	}
	
	public void setSystemId(String id) {
		_document.setSystemId(id);
	}
	
	public void setURL(String val) {
		_document.setURL(val);
	}
	
	public int getDocumentType() {
		return _document.getDocumentType();
	}
	
	public String getDocumentTypeString() {
		return _document.getDocumentTypeString();
	}
	
	public String getDocumentURI() {
		return _document.getDocumentURI();
	}
	
	public DOMConfiguration getDomConfig() {
		return _document.getDomConfig();
	}
	
	public Node renameNode(Node n, String namespaceURI, String qualifiedName)
			throws DOMException {
		return _document.renameNode(n, namespaceURI, qualifiedName);
	}
	
	public void setBaseURL(String URLString) {
		_document.setBaseURL(URLString);
	}
	
	public short getNodeType() {
		return _document.getNodeType();
	}
	
	public void normalize() {
		_document.normalize();
	}
	
	public boolean hasAttributes() {
		return _document.hasAttributes();
	}
	
	public boolean hasChildNodes() {
		return _document.hasChildNodes();
	}
	
	public String getLocalName() {
		return _document.getLocalName();
	}
	
	public String getNamespaceURI() {
		return _document.getNamespaceURI();
	}
	
	public String getNodeName() {
		return _document.getNodeName();
	}
	
	public String getNodeValue() throws DOMException {
		return _document.getNodeValue();
	}
	
	public String getPrefix() {
		return _document.getPrefix();
	}
	
	public void setNodeValue(String nodeValue) throws DOMException {
		_document.setNodeValue(nodeValue);
	}
	
	public void setPrefix(String prefix) throws DOMException {
		_document.setPrefix(prefix);
	}
	
	/**
	 * Returns the wrapped document itself rather than asking it for its owner, so callers reach
	 * the backing tree here; the result is null when no document is set.
	 */
	public org.w3c.dom.Document getOwnerDocument() {
		return _document;
	}
	
	public NamedNodeMap getAttributes() {
		return _document.getAttributes();
	}
	
	public Node getFirstChild() {
		return _document.getFirstChild();
	}
	
	public Node getLastChild() {
		return _document.getLastChild();
	}
	
	public Node getNextSibling() {
		return _document.getNextSibling();
	}
	
	public Node getParentNode() {
		return _document.getParentNode();
	}
	
	public Node getPreviousSibling() {
		return _document.getPreviousSibling();
	}
	
	public Node cloneNode(boolean deep) {
		return _document.cloneNode(deep);
	}
	
	public NodeList getChildNodes() {
		return _document.getChildNodes();
	}
	
	public boolean isSupported(String feature, String version) {
		return _document.isSupported(feature, version);
	}
	
	public Node appendChild(Node newChild) throws DOMException {
		return _document.appendChild(newChild);
	}
	
	public Node removeChild(Node oldChild) throws DOMException {
		return _document.removeChild(oldChild);
	}
	
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		return _document.insertBefore(newChild, refChild);
	}
	
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		return _document.replaceChild(newChild, oldChild);
	}
	
	/**
	 * The DOM Level 3 Node methods from here on are not forwarded to _document. Each one throws
	 * UnsupportedOperationException, so text content, namespace lookup, node comparison and user
	 * data are not available through this part.
	 */
	public String getBaseURI() {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public String getTextContent() throws DOMException {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public void setTextContent(String textContent) throws DOMException {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public boolean isSameNode(Node other) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public String lookupPrefix(String namespaceURI) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public String lookupNamespaceURI(String prefix) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public boolean isEqualNode(Node arg) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public Object getFeature(String feature, String version) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}

	public Object getUserData(String key) {
		throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
	}
	
  /**
   * API - Gets the value of this <CODE>Node</CODE> element.
   * 
   * @return the markup of the document, or null when there is none
   * 
   */
  public String getValue() {
    // A missing document gives null here rather than the NullPointerException the forwarding DOM
    // methods would throw.
    return _document == null ? null : _document.toString();
    
  }
  /**
   * API - Sets the value of this <CODE>Node</CODE> element. The string is
   * parsed into a new document for this SOAPPart; if parsing fails the
   * document is cleared.
   * 
   * @param contents The string representation of the document to set.
   * 
   */
  public void setValue(String contents) {
    try {
      // Always builds the envelope for the default SOAP protocol, whatever protocol an earlier
      // document used. Parse errors reach the catches below, while envelope errors are already
      // swallowed inside setDocument. Either way, for example when the string parses but no
      // envelope can be built from it, the part ends with both fields null and no exception
      // reaches the caller.
      setDocument(new Document(contents, null, null, false, true), MessageFactory.defaultSOAPProtocol);
    }
    catch(WMDocumentException wde) {
      // Clears the document together with the envelope built from an earlier document.
      _document = null;
      _envelope = null;
    }
    catch(IOException ioe) {
      // An IOException from the Document constructor is handled the same way as a parse failure.
      _document = null;
      _envelope = null;
    }
  }

  /**
   * API - Setting a parent is not supported for a SOAPPart.
   * 
   * @throws UnsupportedOperationException always
   * 
   * @see #getParentElement()
   */
  public void setParentElement(javax.xml.soap.SOAPElement parent) throws SOAPException {
    
    throw new UnsupportedOperationException("SOAPPart.setParentElement()");
    
  }
  /**
   * API - Getting the parent is not supported for a SOAPPart.
   * 
   * @throws UnsupportedOperationException always
   * 
   * @see #setParentElement(javax.xml.soap.SOAPElement)
   */
  public SOAPElement getParentElement() {
    
    throw new UnsupportedOperationException("SOAPPart.getParentElement()");
    
  }
}
