package com.wm.app.b2b.services;

import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.XOPObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;

/**
 * Used as a serializer by recordToDocument()
 **/
public class ISDocumentToAXIOMSerializer implements ISDocumentToXMLSerializer {

	private OMFactory omFactory = OMAbstractFactory.getOMFactory();
	private OMDocument document = omFactory.createOMDocument();
	private OMElement currentElement = null;
	private boolean addHeader; // header for XML or not.
	private LinkedHashMap<String, OMNamespace> nsDeclsMap = new LinkedHashMap<String, OMNamespace>();
	private ArrayList<OMAttribute> attrList = new ArrayList<OMAttribute>(); // the list of qualified attributes in the current element.
	private ArrayList<OMNamespace> namespaceAttrList = new ArrayList<OMNamespace>(); // the list of namespace attributes in the current element.
	private LinkedHashMap<String, String> attrMap = new LinkedHashMap<String, String>();
	private String newElementName = null;
	/**
	 * Byte size above which binary bodies may be optimized. It stays 0 until init() sets it.
	 */
	long threshold = 0;
	private String soapVersion = null;

	/**
	 * Constructor
	 * @param soapVersion used to determine whether optimized on for XOPObjects.
	 */
	public ISDocumentToAXIOMSerializer(String soapVersion)
	{
		this.soapVersion = soapVersion;
	}
	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#addAttribute(java.lang.String,
	 *      java.lang.String)
	 */
	public void addAttribute(String attrName, String attrValue) {
		attrMap.put(attrName, attrValue);
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#addBody(java.lang.Object, NSField)
	 */
	public void addBody(Object bodyValue, NSField field) throws IOException {
		String stringValue = null;
		String contentType = null;
		// For an XOPObject whose base64 content is null, stringValue stays null and the data
		// handler branch below is used.
		if (bodyValue instanceof XOPObject) {
			stringValue = ((XOPObject) bodyValue).getBase64EncodedContent();
			contentType = ((XOPObject) bodyValue).getContentType();
		} else {
			stringValue = bodyValue.toString();
		}
		boolean optimize = false;
		// Optimized output is asked for only when the version string equals "SOAP 1.2 Protocol",
		// ignoring case.
		if(soapVersion != null){
			optimize = "SOAP 1.2 Protocol".equalsIgnoreCase(soapVersion);
		}
		OMText body = null;
		if (stringValue != null) { // then base64string.
			// The length counts bytes in the platform default charset. Non-binary fields, and
			// bodies at or under the threshold, fall through to plain text.
			if ((field != null)
					&& AttachmentsUtil.isBinaryField(field)
					&& (stringValue.getBytes().length > threshold)) {
				// binary data larger than threshold
				if (AttachmentsUtil.isCanonical(stringValue)) {
					// it is in canonical representation
					body = omFactory.createOMText(stringValue, contentType,
							optimize);
				} else {
					JournalLogger.logWarning(9321, 88);
				}
			}
			if (body == null) { // somethings wrong above? We'll just write it as text
				body = omFactory.createOMText(stringValue);
			}
		} else {
			// body was an XOPObject so just go with it.
			body = omFactory.createOMText(((XOPObject)bodyValue).getContentDataHandler(),optimize);
		}

		// Needs an element opened by startElementEnd(). Text goes into whichever element is
		// current.
		currentElement.addChild(body);
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#addDTDHeader(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID){
		return 0;
	}
	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#close()
	 */
	public void close() throws IOException {
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#endElement(java.lang.String)
	 */
	public void endElement(String key) {
		// At the root the parent is the document, so currentElement stays on the root. Any later
		// element is then added under the root, not as a second root.
		OMContainer parent = currentElement.getParent();
		if (parent instanceof OMElement) {
			currentElement = (OMElement) parent;
		}
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#endHeader()
	 */
	public void endHeader() throws LocalizedException {
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#getResult()
	 */
	public Object getResult() throws Exception {
		return document;
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#init(com.wm.data.IData)
	 */
	public void init(IData in) {
		IDataCursor idc = in.getCursor();
		if (idc.first("addHeader")) {
			addHeader = IDataUtil.getBoolean(idc);
		}
		// These prefixes make up the global map. findNamespaceURI() consults it only while no
		// element exists yet.
		if (idc.first("nsDecls")) {
			Object nsDeclsObj = idc.getValue();
			if (nsDeclsObj != null) {
				Values nsDecls = QueryDocument.createNsDecls(nsDeclsObj,
						"recordToDocument");
				IDataCursor nsDeclsCursor = nsDecls.getCursor();
				while (nsDeclsCursor.next()) {
					String prefix = nsDeclsCursor.getKey();
					String namespaceURI = nsDeclsCursor.getValue().toString();
					nsDeclsMap.put(prefix, omFactory.createOMNamespace(
							namespaceURI, prefix));
				}
			}
		}
		// The property is in kilobytes; for example 10 gives 10 * 1024 = 10240 bytes. The default
		// 0 makes every non-empty binary body exceed it. Integer.parseInt throws on a non-numeric
		// value.
		idc.destroy();
		// MTOM threshold property is given in kilobytes
		threshold = 1024 * Integer.parseInt(Config.getProperty("0",
				"watt.server.SOAP.MTOMThreshold"));
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#startElement(java.lang.String)
	 */
	public void startElement(String elementName) {
		// Only the name is kept. The element is built in startElementEnd(), after its attributes
		// and namespaces have been gathered.
		newElementName = elementName;
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#startElementEnd()
	 */
	public void startElementEnd() {

		// No new element is available so just add the attributes to the document -- XML declaration
		if (newElementName == null) {
			// Clears every pending list, so nothing gathered here carries over to the next
			// element.
			extractNamespaces();
			addDocumentAttributes();
			newElementName = null;
			attrList.clear();
			namespaceAttrList.clear();
			attrMap.clear();
			return;
		}

		// Must run before the prefix lookup below, so a prefix declared on this same element can
		// qualify the element itself.
		extractNamespaces();
		String prefix = "";
		String localPart = newElementName;
		int colonIndex = newElementName.indexOf(':');
		// A name with no colon, or one starting with a colon, keeps the whole name as local part.
		// The prefix "" is then looked up as the default namespace.
		if (colonIndex > 0) {
			prefix = newElementName.substring(0, colonIndex);
			localPart = newElementName.substring(colonIndex + 1);
		}

		OMNamespace omNamespace = findNamespaceURI(prefix);
		OMElement childElement = omFactory.createOMElement(localPart,
				omNamespace);
		addAttributes(childElement);

		// The first element becomes the document root. Later ones nest under the current element
		// and become current.
		if (currentElement == null) {
			currentElement = childElement;
			document.addChild(currentElement);
		} else {
			currentElement.addChild(childElement);
			currentElement = childElement;
		}

		// Done with newly created element -- clear attribute lists and map
		newElementName = null;
		attrList.clear();
		namespaceAttrList.clear();
		attrMap.clear();
	}

	// Add attributes to document -- XML declaration: xml version, encoding, and
	// standalone.
	private void addDocumentAttributes() {
		for (int i = 0; i < attrList.size(); i++) {
			OMAttribute omAttribute = attrList.get(i);
			String attrName = omAttribute.getLocalName();
			String attrValue = omAttribute.getAttributeValue();
			if ("version".equals(attrName)) {
				document.setXMLVersion(attrValue);
			} else if ("encoding".equals(attrName)) {
				document.setCharsetEncoding(attrValue);
			} else if ("standalone".equals(attrName)) {
				document.setStandalone(attrValue);
			}
		}
	}

	/**
	 * Two passes: all xmlns declarations first. That way an attribute prefix resolves even when
	 * its declaration comes later in the map.
	 */
	private void extractNamespaces() {
		Set<Map.Entry<String, String>> attrSet = attrMap.entrySet();
		Iterator<Map.Entry<String, String>> attrEntries = attrSet.iterator();
		while (attrEntries.hasNext()) {
			Map.Entry<String, String> attr = attrEntries.next();
			String attrName = attr.getKey();
			String[] qNameParts = parseName(attrName);
			String prefix = qNameParts[0];
			String localName = qNameParts[1];
			// A bare "xmlns" has a null local name and declares the default namespace with prefix
			// "".
			if ("xmlns".equals(prefix)) { // namespace declaration
				namespaceAttrList
						.add(omFactory.createOMNamespace(attr.getValue(),
								localName == null ? "" : localName));
			}
		}

		// now that namespace attributes are identified, add qualified attributes
		attrEntries = attrSet.iterator();
		while (attrEntries.hasNext()) {
			Map.Entry<String, String> attr = attrEntries.next();
			String attrName = attr.getKey();
			String[] qNameParts = parseName(attrName);
			String prefix = qNameParts[0]; // everything before :, or "xmlns"
			String localName = qNameParts[1]; // everything after :, or the whole name
			OMNamespace omNamespace = null;
			// An unprefixed attribute has a null prefix, so findNamespaceURI() returns null and
			// the attribute is unqualified.
			if (!"xmlns".equals(prefix)) {
				omNamespace = findNamespaceURI(prefix);
				attrList.add(omFactory.createOMAttribute(localName,
						omNamespace, attr.getValue()));
			}
		}
	}

	// For "pre:name", return "pre", "name"
	// For "xmlns:pre", return "xmlns", "pre"
	// For "xmlns", return "xmlns", null
	// For "name", return null, name
	private String[] parseName(String name) {
		String[] qNameParts = new String[2];
		qNameParts[0] = null; // everything before :
		qNameParts[1] = name; // everything after :
		int colonIndex = name.indexOf(':');
		
		// A colon at index 0 is not a prefix separator. "xmlns:" gives "xmlns" and "".
		if (colonIndex > 0) {
			qNameParts[0] = name.substring(0, colonIndex);
			qNameParts[1] = name.substring(colonIndex + 1);
		} else if ("xmlns".equals(name)) { // matches "xmlns"
			qNameParts[0] = "xmlns";
			qNameParts[1] = null;
		}
		return qNameParts;
	}

	private void addAttributes(OMElement childElement) {
		// Add namespace declarations as namespaces
		for (int i = 0; i < namespaceAttrList.size(); i++) {
			OMNamespace omNamespace = namespaceAttrList.get(i);
			childElement.declareNamespace(omNamespace);
		}
		// Add qualified attributes
		for (int i = 0; i < attrList.size(); i++) {
			OMAttribute omAttribute = attrList.get(i);
			childElement.addAttribute(omAttribute);
		}
	}
	
	/**
	 * Lookup order: with an element open, its in-scope namespaces; with none, the global nsDecls
	 * map; then declarations pending on the element being built. A null prefix always gives no
	 * namespace.
	 */
	private OMNamespace findNamespaceURI(String prefix){
		if(prefix == null){
			return null;
		} else{
			OMNamespace omNamespace = null;
			if(currentElement != null){
				// look up the prefix in the current element and its ancestors
				OMNamespace currentNamespace = currentElement.findNamespaceURI(prefix);
				if(currentNamespace != null){
					return currentNamespace;
				}
			} else {
				// perform namespace look up from global ns map
				omNamespace = nsDeclsMap.get(prefix);
				if(omNamespace != null){
					return omNamespace;
				}
			}

			// Check in attribute/namespace decl list instead if not found above
			for (int i = 0; i < namespaceAttrList.size(); i++) {
				omNamespace = namespaceAttrList.get(i);
				if (prefix.equals(omNamespace.getPrefix())) {
					return omNamespace;
				}
			}
		}
		return null;
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#startHeader(boolean)
	 */
	public void startHeader(boolean fullHeader) {
	}

	/**
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#addNamespace(java.lang.String,
	 *      java.lang.String)
	 */
	public void addNamespace(String prefix, String uri) {
		// Pending until the next startElementEnd() declares it on the new element.
		namespaceAttrList.add(omFactory.createOMNamespace(uri, prefix));
	}
	/**
	 * @throws UnsupportedEncodingException
	 * @throws XMLStreamException
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#getString()
	 */
	public String getString() throws XMLStreamException,
			UnsupportedEncodingException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		OMOutputFormat omOutputFormat = new OMOutputFormat();
		omOutputFormat.setIgnoreXMLDeclaration(!addHeader);
		document.serializeAndConsume(bao, omOutputFormat);
		// The bytes are decoded as UTF-8.
		return new String(bao.toByteArray(), "UTF-8");
	}
}
