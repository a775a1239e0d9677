/*
 * Converts a parsed XML tree (a com.wm.lang.xml Node, a W3C DOM node or an Axiom node) into nested
 * CValues records for the pipeline. The constructors gather the binding options: arrays, collect,
 * attrPrefix, makeArrays, namespace declarations and an optional document type. construct turns
 * these into lookup tables and a root namespace context. bind then validates the options, walks
 * the tree through recursiveCollect and copies XML declaration data onto the result.
 * recursiveCollect handles one element: it pushes a namespace context, loads the element's
 * attributes into the shared attrList, names fields through the pipeline's prefix mapping,
 * recurses into child elements, and then turns repeated or single children into arrays or plain
 * values before popping the context. When a document type is given, a Navigator steps through its
 * fields in order to match child elements to field definitions.
 */
package com.wm.app.b2b.services;

import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.NamespaceContext;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Config;
import com.wm.util.JavaWrapperType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.XMLUtils;
import com.wm.util.XOPObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMProcessingInstruction;
import org.apache.axiom.om.OMText;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * bind changes the namespace context stack and attrList held on this instance, so every walk works
 * on this instance's own per-element state as well as its options.
 */
public class DocumentToRecordService
{

    /**
     * Name of the stub field whose presence in a record enables xsi:type lookup; processXsiType
     * also stores the resolved derived type name under this key.
     */
    private static final String STAR_DOC_TYPE = "*doctype";

    public static final String RULEBIND_COLLECT = "collect";

    /** stacks up currentNamespace context */
    private Stack namespaceContextStack;

    // A nodeArray is a Hashtable that is used as a set
    // (keys are node names, values are duplicate keys) representing those nodes that should be an array
    // of them all
    Hashtable makeRecord;
    /**
     * A child whose name, with its pipeline prefix, is a key here always goes into a CVector, even
     * when it occurs only once.
     */
    Hashtable nodeArrays;
    // A nodeTable is a Hashtable that is used as a set
    // (keys are node names, values are duplicate keys) representing those nodes that are rectangular
    // tables in the ProviderSideWebService Coder
    Hashtable nodeTables;
    // Takes a (u.p.) node name to a user var name
    IData nodeCollect;
    /**
     * When set, namespace declarations whose URI has no prefix in the current context are kept as
     * fields named attrPrefix plus the declaration name; see handlePreserveUndeclaredNSOption.
     */
    boolean preserveUndeclaredNS;
    /**
     * When set, namespace declarations whose URI has a pipeline prefix are kept, renamed to that
     * prefix; see handlePreserveNSPositionsOption.
     */
    boolean preserveNSPositions;
    /**
     * When set, a valid xsi:nil on an empty nillable element yields null instead of an empty
     * string or an empty record.
     */
    boolean treatXsiNilAsNull;
    /**
     * When set, and also whenever the WS coder calls, each document type field's namespace is
     * added to the element's namespace context before its attributes and children are named.
     */
    boolean useNamespacesOfDocumentType;
    String attrPrefix;
    // default to true if null
    boolean arraysByDefault;
    /**
     * Document type that guides the walk; when it is null, names and shapes come only from the
     * document and the options.
     */
    NSRecord nsRecord;
    /**
     * True only when the mixedModel option equals "true", ignoring case. It lets text that sits
     * beside child elements be kept as *body when the record declares a *body field.
     */
    boolean mixedModel;
    String nsRecordName; // We need this just for error messaging

    // Whether duplicate entries in a document are kept.
    boolean keepDupData = true;

    String[] attArray = new String[8];

    boolean donePI = false;

    /** indicates the call came from WebServices WM coder */
    boolean isInvokedFromWSCoder = false;
    
    /** indicates the call came from WebServices WM Provider-Side Coder */
    boolean isInvokedFromProviderSideWSCoder = false;
    
    /** indicates the call came from WebServices WSDL-First WM Provider */
    private boolean isInvokedForWSDLFirstProvider;
    
    /**
     * Key that holds a collected child's element name, so children gathered under one collect
     * variable can be told apart.
     */
    public static final String OUT_STAR_NAME = "*name";

    /**
     * Key for an element's text content. It is also the base of the *body_<element> keys used for
     * named text in preserve-text records.
     */
    public static final String OUT_STAR_BODY = "*body";

    public static final String RULEBIND_RECORDNAME = "recordName";
    public final static String RULEBIND_MIXEDMODEL = "mixedModel";

    public static final String RULEBIND_TREAT_XSINIL_AS_NULL = "treatXsiNilAsNull";
    
    /**
     * @param na Variable "arrays" from flow
     * @param nc Variable "collect" from flow
     * @param ap Variable "attrPrefix" from flow
     * @param abd Variable "makeArrays" from flow
     */
    public DocumentToRecordService(String[] na, IData nc, String ap, String abd) {
        // Flow-style construction with no namespace declarations, document type or pipeline flags;
        // every preserve and nil option is off.
        construct (na, nc, ap, abd, null, false, false, null, null, null, false, false, null);
    }

    /**
     * @param na Variable "arrays" from flow
     * @param nc Variable "collect" from flow
     * @param ap Variable "attrPrefix" from flow
     * @param abd Variable "makeArrays" from flow
     * @param nsDecls Variable "nsDecls" from flow
     * @param recs Variable "records" from flow
     */
    public DocumentToRecordService(String[] na, IData nc, String ap, String abd, Object nsDecls, String[] recs) {
        construct (na, nc, ap, abd, nsDecls, false, false, recs, null, null, false, false, null);
    }

    /**
     * @param na Variable "arrays" from flow
     * @param nc Variable "collect" from flow
     * @param ap Variable "attrPrefix" from flow
     * @param abd Variable "makeArrays" from flow
     * @param nsDecls Variable "nsDecls" from flow
     * @param recs Variable "records" from flow
     * @param recordName Variable "recordName" from flow
     */
    public DocumentToRecordService(String[] na, IData nc, String ap, String abd, Object nsDecls, String[] recs,
            Object recordName) {
        // A recordName String is resolved in construct. Any other object that is not an NSRecord
        // leaves the binding without a document type.
        construct (na, nc, ap, abd, nsDecls, false, false, recs, recordName, null, false, false, null);
    }

    /**
     * @param na Variable "arrays" from flow
     * @param nc Variable "collect" from flow
     * @param ap Variable "attrPrefix" from flow
     * @param abd Variable "makeArrays" from flow
     * @param nsDecls Variable "nsDecls" from flow
     * @param recs Variable "records" from flow
     * @param mixedModel Variable "mixedModel" from flow
     * @param recordName Variable "recordName" from flow
     * 
     */
    public DocumentToRecordService(String[] na, IData nc, String ap, String abd, Object nsDecls, String[] recs,
            Object recordName, String mixedModel) {
        // mixedModel takes effect only when it equals "true", ignoring case.
        construct (na, nc, ap, abd, nsDecls, false, false, recs, recordName, mixedModel, false, false, null);
    }
    /**
     * @param pipeline Pipeline from Flows
     * @param isDeprecated: Set to true if we are to be backwards compatible
     */
    public DocumentToRecordService(IData pipeline, boolean isDeprecated) {
        // Delegates with every web service flag false, so nodeTables is never built and
        // keepDupData follows the server property.
        this(pipeline, isDeprecated, false, false, false);
    }
    
    /**
     * @param pipeline Pipeline from Flows
     * @param isDeprecated: Set to true if we are to be backwards compatible
     */
    public DocumentToRecordService(IData pipeline,
                                   boolean isDeprecated,
                                   boolean isInvokedFromWSCoder,
                                   boolean isInvokedFromProviderSideWSCoder,
                                   boolean isInvokedForWSDLFirstProvider) {

        // Reads every option from the pipeline up front and destroys the cursor before construct
        // runs.
        IDataCursor idc = pipeline.getCursor();
                
        String[] na = null;
        String[] nt = null;
        IData nc = null;
        String ap = null;
        String abd = null;
        Object nsDecls = null;
        boolean preserveUndeclaredNS = false;
        boolean preserveNSPositions = false;
        boolean treatXsiNilAsNull = false;
        boolean useNamespacesOfDocumentType = false;
        String[] recs = null;
        Object documentTypeName = null;
        String mixedModel = null;
        
        na = IDataUtil.getStringArray(idc, "arrays");
  		// tables is read only for the WS coder, and its names are used only when the provider-side
  		// flag is also set.
  		if (isInvokedFromWSCoder) {
  			nt = IDataUtil.getStringArray(idc, "tables");
  		}
        nc = (IData) IDataUtil.get(idc, "collect");
        ap = IDataUtil.getString(idc, "attrPrefix");
        abd = IDataUtil.getString(idc, "makeArrays");
        nsDecls = IDataUtil.get(idc, "nsDecls");
        preserveUndeclaredNS = IDataUtil.getBoolean(idc, "preserveUndeclaredNS");
        preserveNSPositions = IDataUtil.getBoolean(idc, "preserveNSPositions");
        Object altNs = IDataUtil.get(idc, "ALT_NS");

        // isDeprecated selects the older pipeline names: records and recordName instead of
        // documents and documentTypeName.
        if (!isDeprecated)
            recs = IDataUtil.getStringArray(idc, "documents");
        else
            recs = IDataUtil.getStringArray(idc, "records");
        
        if (!isDeprecated)
            documentTypeName = IDataUtil.get(idc, "documentTypeName");
        else
            documentTypeName = IDataUtil.get(idc, "recordName");
        
        mixedModel = IDataUtil.getString(idc, "mixedModel");
        treatXsiNilAsNull = IDataUtil.getBoolean(idc, "treatXsiNilAsNull");
        useNamespacesOfDocumentType = IDataUtil.getBoolean(idc, "useNamespacesOfDocumentType");
        
        idc.destroy();

        // These flags must be set before construct, because construct builds nodeTables only when
        // isInvokedFromProviderSideWSCoder is already true.
        this.isInvokedFromWSCoder = isInvokedFromWSCoder;
        this.isInvokedFromProviderSideWSCoder = isInvokedFromProviderSideWSCoder;
        this.isInvokedForWSDLFirstProvider = isInvokedForWSDLFirstProvider;

        construct(na, nc, ap, abd, nsDecls, preserveUndeclaredNS,
                preserveNSPositions, recs, documentTypeName, mixedModel,
                treatXsiNilAsNull, useNamespacesOfDocumentType,
                (Namespace) altNs);

        // nodeTables exists only after construct, so the table names are added here. On the
        // provider side keepDupData stays true; otherwise the server property decides, with true
        // as its default.
        if (isInvokedFromProviderSideWSCoder) {
        	if (nt != null) {
        		for (int i = 0; i < nt.length; i++) {
        			nodeTables.put(nt[i], nt[i]);
        		}
        	}
        } else { 
            keepDupData = Config.getBooleanProperty(
                true, "watt.server.xml.xmlNodeToDocument.keepDuplicates");
        }
    }
    
    /**
     * Shared setup for every constructor: it builds the lookup tables, sets defaults, creates the
     * root namespace context and resolves the document type. Because it creates a fresh namespace
     * stack, it must run before bind.
     */
    private void construct(String[] na, IData nc, String ap, String abd,
            Object nsDecls, boolean preserveUndeclaredNS,
            boolean preserveNSPositions, String[] recs, Object recordName,
            String mixedModel, boolean treatXsiNilAsNull,
            boolean useNamespacesOfDocumentType, Namespace altNamespace) {
        nodeArrays = new Hashtable();

        namespaceContextStack = new Stack();

        if (isInvokedFromProviderSideWSCoder) {
        	nodeTables = new Hashtable();
        }

        makeRecord = new Hashtable();
        nodeCollect = nc;
        if (ap == null)
            attrPrefix = "@";
        else {
            attrPrefix = ap;
        }

        // makeArrays is on when the option is absent or equals "true" in any case, so any other
        // text turns it off. validate rejects makeArrays together with a document type, so a
        // caller that supplies a document type must pass makeArrays as "false".
        arraysByDefault = (abd == null || abd.equalsIgnoreCase("true"));

        this.mixedModel = (mixedModel != null && mixedModel
                .equalsIgnoreCase("true"));

        if (na != null) {
			for (int i = 0; i < na.length; i++) {
				nodeArrays.put(na[i], na[i]);
			}
        }

		if (recs != null) {
			for (int i = 0; i < recs.length; i++) {
				makeRecord.put(recs[i], recs[i]);
			}
		}

        // Normalizes the nsDecls option into a prefix-to-URI IData.
        IData nsdeclList = QueryDocument.createNsDecls(nsDecls, "xmlNodeToDocument");
        IData orgNSdeclsList = IDataFactory.create();
        IDataUtil.copy(nsdeclList, orgNSdeclsList);
        
        // Firstly add xsi prefix to the nsdecl list.
        IDataCursor idc = nsdeclList.getCursor();
        // xsi is put at the front so xsi attributes resolve to that prefix even when the caller
        // declares nothing. makeURIList then inverts the prefix-to-URI list into URI-to-prefix for
        // the root context.
        idc.first();
        idc.insertBefore("xsi", "http://www.w3.org/2001/XMLSchema-instance"); 
        idc.destroy();
        
        IData uriDecls = makeURIList(nsdeclList);
        
        createRootNamespaceContext(uriDecls);

        this.preserveUndeclaredNS = preserveUndeclaredNS;
        this.preserveNSPositions = preserveNSPositions;
        this.treatXsiNilAsNull = treatXsiNilAsNull;
        this.useNamespacesOfDocumentType = useNamespacesOfDocumentType;
        
        nsRecord = null;
        // A String names a document type, looked up in the given namespace or else in the server's
        // current one; an NSRecord is used directly. A name that finds no node leaves nsRecord
        // null while nsRecordName is set, and validate reports this as record not found.
        if (recordName instanceof String) {
            Namespace ns = altNamespace == null ? com.wm.app.b2b.server.ns.Namespace.current()
                    : altNamespace;
            NSName nsn = NSName.create((String) recordName);

            nsRecord = (NSRecord) ns.getNode(nsn);
            nsRecordName = (String) recordName; // remember for error message's sake
        }
        else if (recordName instanceof NSRecord) {
            nsRecord = (NSRecord) recordName;
            nsRecordName = nsRecord.getName(); // remember for error message's sake
        }
    }
 
    /**
     * @param uriList IData object for list of Namespace URIs
     * This method initializes the namespaceContextStack for 
     * the parent namespaceContext using the uriList
     */
    private void createRootNamespaceContext(IData uriList) {
		// The root context has no parent. Each uriList entry maps a URI key to a prefix value, and
		// addNamespace receives them as prefix, then URI. This context stays at the bottom of the
		// stack that recursiveCollect pushes onto and pops back to.
		IDataCursor idc = uriList.getCursor();
		NamespaceContext currentNamespaceContext = new NamespaceContext(null,
				true);
		while (idc.next()) {
			currentNamespaceContext.addNamespace(idc.getValue().toString(), idc
					.getKey());
		}
		namespaceContextStack.push(currentNamespaceContext);
	}

    /**
     * @param objectNode
     * @return fullname: "<prefix>:<nodeName>", or the local name if there is no prefix
     */
    private String getFullName(Object objectNode) {
        // A null node gives an empty string, so callers can compare names without null checks. The
        // prefix comes from the pipeline mapping when it covers the URI. Example: an element in
        // URI U written as ns0:item becomes p:item when nsDecls maps p to U, and stays ns0:item
        // otherwise.
        if (objectNode == null) {
            return "";
        }

        String localName = getLocalName(objectNode);
        String origPrefix = getPrefix(objectNode);
        String namespaceURI = getNamespaceURI(objectNode);

        // prefix comes from current namespace context
		String fullName = getUserNodeName(namespaceURI, origPrefix, localName);

        if (fullName == null) {
            return "";
        } else {
            return fullName;
        }
    }
    
	/**
	 * Gives the key a document type field would have in the result. A name that already contains a
	 * colon is used as it is; otherwise the prefix the current context maps to the field's
	 * namespace is added, and with no mapping the bare name is used.
	 */
	private String getFullName(NSField node) {

		if (node == null || node.getName() == null) {
			return "";
		}
		if (node.getName().indexOf(":") != -1){
			return node.getName();
		}
		StringBuffer sb = new StringBuffer();
		Name nName = null;
		if (node.getXmlNamespace() != null) {
			String temp = ((NamespaceContext) namespaceContextStack.peek())
					.getPrefix(node.getXmlNamespace().toString());
			if (temp != null) {
				nName = Name.create(temp);
			}
		}
		if (nName != null) {
			sb.append(nName.toString());
			sb.append(':');
			sb.append(node.getName().toString());
		} else {
			sb.append(node.getName().toString());
		}
		return sb.toString();
	}
    
    /**
     * An Axiom document is unwrapped to its root element for the walk, but the original object is
     * passed on so handleProcessingInstructions can read the document's version, encoding and
     * standalone values. validate runs first, so a bad option combination fails before any node is
     * read.
     */
    public Object bind(Object rootNode)
            throws WMDocumentException, WattReferenceException {
        Object node = rootNode;
        if (rootNode instanceof OMNode) {
            if (rootNode instanceof OMDocument) {
                node = ((OMDocument)rootNode).getOMDocumentElement();
            }
        }
        
        validate(); // may throw

        CValues cval = recursiveCollect(node, nsRecord);
        
        handleProcessingInstructions(rootNode, cval);
        
        return cval;
    }
    
    /**
     * Checks that the binding options are consistent with the
     * requested document type.
     * @throws WMDocumentException
     */
    private void validate() throws WMDocumentException {
        
        // Each check throws as soon as it fails; isXTD only selects which message key is used. A
        // document type name that resolved to nothing is reported before the option checks.
        if (nsRecordName != null && nsRecord == null) {
            String[] sArray = new String[] { this.nsRecordName };
            throw new WMDocumentException(
                    ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.RECORD_NOT_FOUND,
                    "", sArray);
        }
        if (nodeCollect != null && nsRecord != null) {
            if (isXTD()) {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.COLLECTION_PARA_MUST_BE_NULL, "");
            } else {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.COLLECTION_PARA_MUST_BE_NULL_REC, "");
            }
        }
        if (arraysByDefault && nsRecord != null) {
            if (isXTD()) {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.MAKEARRAY_PARA_MUST_BE_FALSE, "");
            } else {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.MAKEARRAY_PARA_MUST_BE_FALSE_REC, "");
            }
        }
        if (nodeArrays != null && nodeArrays.size() > 0 && nsRecord != null) {
            if (isXTD()) {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.ARRAY_PARA_MUST_BE_NULL, "");
            } else {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.ARRAY_PARA_MUST_BE_NULL_REC, "");
            }
        }
        if (makeRecord != null && makeRecord.size() > 0 && nsRecord != null) {
            if (isXTD()) {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.DOCUMENTS_PARA_MUST_BE_NULL, "");
            } else {
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.RECORD_PARA_MUST_BE_NULL, "");
            }
        }
    }

    /**
     * Copies version, encoding and standalone from the XML declaration
     * or processing instruction into the result as attribute fields.
     * @param objectNode
     * @param cval
     * @throws WMDocumentException
     */
    private void handleProcessingInstructions(Object objectNode, CValues cval)
            throws WMDocumentException {

        // A null result, as when the root is not an element, is left untouched.
        if (cval == null) {
            return;
        }

        IDataCursor cvalCursor = null;

        cvalCursor = cval.getCursor();
        // An entry with an empty key is removed before the declaration fields are added.
        if (cvalCursor.first("")) {
            cvalCursor.delete();
        }
        cvalCursor.first();
        String pidata = null;

        if (objectNode instanceof OMDocument) {
            OMDocument omDoc = (OMDocument) objectNode;
            Object[] arguments = {omDoc.getXMLVersion(),
                    omDoc.getCharsetEncoding(), omDoc.isStandalone()};
            pidata = MessageFormat.format("version = {0} encoding = {1} standalone = {2}",
                    arguments);
        } else if (objectNode instanceof OMProcessingInstruction) {
            pidata = ((OMProcessingInstruction) objectNode).getValue();

        } else if (objectNode instanceof Node) {
            pidata = ((Node) objectNode).getFirstPIData();

        } else if (objectNode instanceof ProcessingInstruction) {
            pidata = ((ProcessingInstruction) objectNode).getData();
        }

        // The data is normalized so one tokenizer handles it: double quotes become apostrophes and
        // equals signs become spaces. Example: version="1.0" encoding="UTF-8" becomes version
        // '1.0' encoding '"UTF-8'", and splitting on apostrophes and spaces gives version, 1.0,
        // encoding, UTF-8.
        if (pidata != null) {
            pidata = pidata.trim();
            pidata = pidata.replace('"', '\'');
            pidata = pidata.replace('=', ' ');
            if (pidata == null || pidata.length() == 0) {
                cvalCursor.destroy();
                return;
            }
            // Tokens are read in key-value pairs, and only version, encoding and standalone are
            // kept, with attrPrefix added, giving fields such as @version = 1.0. version is
            // inserted before the cursor position and the other two after it. An unknown key
            // consumes only itself, so its value is then read as the next key.
            StringTokenizer parser = new StringTokenizer(pidata, "' ");
            while (parser.hasMoreTokens()) {
                String key = parser.nextToken();
                if (parser.hasMoreTokens()) {
                    if (key.equalsIgnoreCase("version")) {
                        cvalCursor.insertBefore(Strings.cat(attrPrefix, key),
                                parser.nextToken());
                    } else if (key.equalsIgnoreCase("encoding")
                            || key.equalsIgnoreCase("standalone")) {
                        cvalCursor.insertAfter(Strings.cat(attrPrefix, key),
                                parser.nextToken());
                    }
                }
            }
        }
        cvalCursor.destroy();
    }

    /**
     * Set through setIsXTD; it only decides which message variant validate throws.
     */
    boolean _isXTD;
    
    /**
     * Sets a boolean based on whether the object being parsed
     * is of type XTD or not.  This is needed so the correct
     * error can be thrown.
     * @param isXTD
     */
    public void setIsXTD(boolean isXTD) {
        _isXTD = isXTD;
    }

    // Attributes of the element currently being collected.
    private List attrList = new ArrayList(100);

    /**
     * An attribute named xmlns, or starting with xmlns:, is a namespace declaration.
     * processAttributes skips these, and the two preserve options handle them.
     */
    private static final String XMLNS_PREFIX = "xmlns:";
    private static final String XMLNS = "xmlns";
    /**
     * Namespace of the Id attribute that processAttributes drops on closed records when the WS
     * coder calls.
     */
    private static final String WSU_NAMESPACE =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    
    /*
    Recursively converts an element (or document) node and its children
    into CValues, guided by the optional document type field.
    */
    private CValues recursiveCollect(
        Object objectNode,
        NSField nsField)
    throws WMDocumentException, WattReferenceException {
        // Returns null for anything that is not an element or document node, such as text or a
        // false node; the caller then treats that child as text, not as a field. Every other path
        // pushes one namespace context and pops it before returning.
        if ((objectNode == null || isFalseNode(objectNode))
        || !isElementOrDocumentNode(objectNode)) {
                return null;
        }

        // add a new namespacecontext to the existing stack of namespacecontext
        namespaceContextStack.push(new NamespaceContext(
        (NamespaceContext) namespaceContextStack.peek(), true));
        CValues nodeVals = new CValues();
        
        // hasBody records whether the element has any child node at all, element or text, so <a/>
        // has none while <a> </a> has one.
        Object objectChild = getFirstChild(objectNode);

        nodeVals.hasBody = (objectChild != null);

        // attrList is overwritten by each recursive call. For that reason every reader of it
        // (xsi:type, nil handling, attribute and namespace processing) runs here, before the child
        // loop starts.
        loadAttributes(objectNode);

        // A resolved xsi:type replaces the declared field for this element and its subtree.
        // processAttributes is told about it so that the xsi:type attribute itself is not copied.
        NSField derivedField = processXsiType(objectNode, nsField, nodeVals);
        
        if (derivedField != null) {
            nsField = derivedField;
        }

		// The field's namespaces enter the new context before attributes are named, so attribute
		// names can pick up the document type's prefixes.
		addFieldNamespaceToCurrentNamespaceContext(nsField);

		NSField[] fields = getFields(nsField);
        
        processAttributes(objectNode, nsField, nodeVals, fields, derivedField);

        // A record-typed field makes the result complex even when it has no attributes or
        // children. This keeps it off the parent's plain-text path for simple children.
        if (nsField != null &&
                (nsField.getType() == NSField.FIELD_RECORD || nsField.getType() == NSField.FIELD_RECREF)) {
        	nodeVals.complex = true;
        }

        // An empty element with an accepted xsi:nil returns early with its null handling done,
        // skipping children and text; the context is popped here just as on the normal exit.
        if (treatXsiNilAsNull && nodeVals.hasNil && !nodeVals.hasBody) {
            handleTreatXsiNilAsNull(nsField, nodeVals, fields);

            // pop the stack
            namespaceContextStack.pop();
            return nodeVals;
        }

        // One or more child elements?
        IDataCursor idcCollect = null;
        // The collect cursor is opened once per element and destroyed after the child loop.
        if (nodeCollect != null) {
            idcCollect = nodeCollect.getCursor();
        }

        // The navigator matches children to the document type's fields in order; with no record it
        // returns null for every child.
        Navigator nav = new Navigator(nsField, objectNode);
        
        NSRecord nsRecord = null;
        if (nsField != null && nsField instanceof NSRecord) { 
			nsRecord = (NSRecord) nsField;
		}

		// preserved and enhanced come from the record. Without a document type both are false, so
		// text between child elements is ignored and values are put rather than appended.
		boolean preserved = false;
		if (nsRecord != null) {
			preserved = nsRecord.isPreserveText();
		}

		boolean enhanced = false;
		if (nsRecord != null) {
			enhanced = nsRecord.isEnhanced();
		}

        for (; objectChild != null;) {

            // The child is matched to a field before recursion, so its own field guides its
            // subtree. Text and other non-element children return null from recursiveCollect and
            // fall to the text branch below.
            NSField childField = nav.getNsRecordChild(objectChild);
            CValues ch = recursiveCollect(objectChild, childField);
            if (ch != null) {
                nodeVals.complex = true;
                nodeVals.hasChld = true;
                String collect = null;
                String elName = null;

                // With no field, or with an any-mode field, the name comes from the document node.
                // For a matched field it comes from the field, so the key equals the declared
                // field name.
                if (childField == null) {
                	// could be a prefix
					elName = getFullName(objectChild);
				} else if (childField.anyMode() != 0) {
					// could be a prefix
					elName = getFullName(objectChild);
				} else {
					//user prefix
					elName = getFullName(childField);
				}

            	// The child's namespace is used together with the name to pick the matching field
            	// in addElementsInOrder.
            	Name namespaceUri = null;
				namespaceUri = Name.create(getNamespaceURI(objectChild));

                // Children named in arrays, and provider-side children whose field has wrapper
                // type 10, skip this block and go to the CVector branch at its end.
                if (nodeArrays.get(elName) == null
                        && (!isInvokedFromProviderSideWSCoder
                                   || childField == null
                                   || childField.getJavaWrapperType()
                                      != 10)) {

				// Array-typed fields collect into a CVector. In canonical mode the vector belongs
				// to the navigator, which drops it when it moves to another field, so a later
				// separate run of the same element starts a new vector. In other modes the vector
				// already stored under the name is reused.
				if (childField != null && childField.getDimensions() == NSField.DIM_ARRAY) {
					// add to CVector, being careful to preserve
					// interursion text in Preserve Text mode.
                	
                		CVector v = null;
                		if (nav.isCanonical()) {
							v = nav.getCVector();
                    	} else {
							v = (CVector) nodeVals.get(elName);
                    	}

                	if (v == null) {
                		// With leading text, a text vector is added ahead of the element vector.
                		// It is named *body, or *body_<element> for named text, so the text before
                		// each occurrence lines up with it by index.
                		if (nav.isCanonical() && nsRecord.isLeadingText()) {
                			nav.initTextVector();
								String sbName =
								OUT_STAR_BODY;
								if (nsRecord.isNamedText()) {
									sbName = sbName + '_' +
											elName;
								} 
                			addElements(enhanced, fields, nodeVals,
                					sbName, nav
                							.getTextVector(),
                							null);
                		}
                		// vectors marks nodeVals for the post-processing pass that turns CVectors
                		// into arrays.
                		v = new CVector(7);
                		nodeVals.vectors = true;
								addElements(enhanced, fields, nodeVals,
										elName, v, namespaceUri);
                        v.add(ch);

                        if (nav.isCanonical() ) {
                        	nav.setCVector(v);
                        }
						// Without leading text, the text vector is added after the element vector
						// instead.
						if (nav.isCanonical() && preserved
								&& !nsRecord.isLeadingText()) {
							nav.initTextVector();
								String sbName =
								OUT_STAR_BODY;
								if (nsRecord.isNamedText()) {
									sbName = sbName + '_' +
											elName;
								}
							addElements(enhanced, fields, nodeVals,
									sbName, nav
											.getTextVector(), null);
                    }
					} else // existed
					{
                        v.add(ch);
                    }
                } else // not an array field
                 if (nodeCollect != null && idcCollect.first(elName)) {
                    // The collect option maps an element name to a pipeline variable. Each
                    // matching child is added to a CVector under that variable and tagged with
                    // *name. Example: collect {a: items, b: items} with children a, b, a gives
                    // items holding three records named a, b, a.
                    collect = IDataUtil.getString(idcCollect);
                    CVector v = (CVector) nodeVals.get(collect);
                    if (v == null) {
                        v = new CVector(7);
                        nodeVals.vectors = true;
                        nodeVals.put(collect, v);
                            v.add(ch);
						ch.complex = true;
						ch.put(
						OUT_STAR_NAME,
								getFullName(objectChild));
                        }
                    else {
                            v.add(ch);
						ch.put(
						OUT_STAR_NAME,
								getFullName(objectChild));
                        }
					} else if (arraysByDefault) {
                    // With makeArrays, the first occurrence is stored as a record and arrayMaybe
                    // goes up. A second occurrence replaces it with a two-element CVector and
                    // arrayMaybe goes back down. Example: a single <b>1</b> stays a record that
                    // post-processing flattens to b = 1, while two b elements give a vector that
                    // post-processing turns into an array.
                    Object o1 = nodeVals.get(elName);
                    if (o1 != null) {
						if (o1 instanceof CVector) {
                            ((CVector) o1).add(ch);
                        }
						else if (o1 instanceof CValues) {
                            CVector
                    v = new CVector(7);
                            v.add((CValues)
                    o1);
                    v.add(ch);  
                            nodeVals.put(elName, v);
                            nodeVals.vectors = true;
                            nodeVals.arrayMaybe--;
                        }
						else {
                            new Exception("bad element [" + o1 + "]").printStackTrace();
                        }
                }
					else

					// nodeVals.get(nodeName) == null)
					{
                    nodeVals.arrayMaybe++;
                    nodeVals.put(elName, ch);
                }
			}

					// !arraysByDefault
                    else if (ch.hasBody && !ch.complex) {
						// Without makeArrays, a child that holds only text is stored at once as
						// its converted *body value. In preserve-text mode, leading text seen
						// before it is added first; with trailing text, its name becomes the
						// suffix for the next *body key.
						if (preserved && nsRecord.isLeadingText()) {
								String sbName =
								OUT_STAR_BODY;
								if (nsRecord.isNamedText()) {
									sbName = sbName + '_' +
											elName;
								}
							if (nav.curText != null)
								addElements(enhanced,
								null, nodeVals, sbName,
										getText(
										nav.curText),
										null);
                        }
						addElements(enhanced, (preserved ? null :
								fields), nodeVals, elName,
								convertToJavaWrapperType(
								getFieldByName(nsField,
										elName),
										ch.get(OUT_STAR_BODY)),
										namespaceUri);
							if (preserved && !nsRecord.isLeadingText()) {
							nav.setStarBodySuffix(elName);
                        }
                    }
                    // flatten hasBody
					else if (ch.size() == 0
							&& (makeRecord.get(elName) == null
							&& !(childField instanceof NSRecord))) {
						// A child with no entries that is neither listed in documents nor typed as
						// a record becomes an empty string.
						addElements(enhanced, (preserved ? null :
								fields), nodeVals, elName, "", namespaceUri);
                    }
					else // more elements
					{
						// With a document type the child record is placed in schema order. With
						// treatXsiNilAsNull, a child that holds only nil becomes null.
						if (fields != null) {
                            if (treatXsiNilAsNull && ch.hasNil && (ch.size() == 0)) {
                                ch = null;
                            }                       
							if (preserved && nsRecord.isLeadingText()) {
									String sbName =
										OUT_STAR_BODY;
									if (nsRecord.isNamedText()) {
										sbName = sbName + '_' +
												elName;
									}
								if (nav.curText != null)
									addElements(enhanced,
									null, nodeVals, sbName,
											getText(
											nav.curText),
											null);
                            }
							addElements(enhanced, fields, nodeVals,
									elName, ch, namespaceUri);
							if (preserved && !nsRecord.isLeadingText()) {
								nav.setStarBodySuffix(elName);
                        }
                    }
						else // fields == null
						{
                        // Repeated elements are gathered into a CVector.
						if (isInvokedFromWSCoder) {
							// Without a document type, the WS coder gathers repeated names into a
							// CVector as the makeArrays branch does, but it does not raise
							// arrayMaybe on the first occurrence.
							Object o1 = nodeVals.get(elName);
							if (o1 != null) {
								if (o1 instanceof CVector) {
									((CVector) o1).add(ch);
                            }
								else if (o1 instanceof CValues) {
										CVector v = new CVector(7);
									v.add((CValues) o1);
									v.add(ch);
									nodeVals.put(elName, v);
									nodeVals.vectors = true;
									nodeVals.arrayMaybe--;
                        }
                    }
							else // nodeVals.get(elName) == null
							{
                            if (treatXsiNilAsNull && ch.hasNil && (ch.size() == 0)) {
                                ch = null;
                            }                          
								o1 = nodeVals.put(elName, ch);
                        }
                    }
						else // !isInvokedFromWSCoder
						{
                        if (treatXsiNilAsNull && ch.hasNil
                            && (ch.size() == 0)
                            ) {
                            ch = null;
                        }                       
                        nodeVals.put(elName, ch);
                    }
                    } // more elements
                } // else records don't match
                } else {
                    // Elements named in "arrays" (and byte fields on the provider side) always
                    // collect into a list, even when they occur once.
                    CVector v = (CVector) nodeVals.get(elName);
                    if (v == null) {
                        v = new CVector(7);
                        nodeVals.vectors = true;
                        addElements(enhanced, fields, nodeVals, elName, v, namespaceUri);
                    }
                    v.add(ch);
                }
            } else if (preserved && isTextNode(objectChild)) {
			    // Text nodes are tracked only in preserve-text records. curText is the latest text
			    // node; with leading text the previous one is the one stored, so each text is tied
			    // to the element that follows it.
			    if (nsRecord.isLeadingText())
					nav.prevText =
							nav.curText;
                nav.curText = objectChild;
                Object buffer = nav.curText;
                if (nsRecord.isLeadingText())
                    buffer = nav.prevText;
                CVector t = nav.getTextVector();
                if (t != null) {
                    // Part of an existing table?
                    if (buffer != null) {
                        // When an array field has had occurrences with no text, the text vector is
                        // padded with empty strings so the text lands at its occurrence's index.
                        // Example: curCount 3 with an empty vector adds two "" entries, so the
                        // text sits at index 2.
                        if (t.size() < nav.getCurCount() - 1) {
                            // must belong to a table
                           for (int j = 0;
					j < (nav.getCurCount() - t
						.size() - 1); ++j) {
                                t.add("");
                            }
                        }
                        t.add(getText(buffer));
                    }
					} else {
                    // not being recorded
                    if (nsRecord.isLeadingText() == false) {
							// Outside a text vector, trailing text is appended as *body. After the
							// first text, named-text records use *body_<element>, where the
							// element is the one last passed to setStarBodySuffix.
							String sbName =
							OUT_STAR_BODY;
							if (nav.firstText && nsRecord.isNamedText()) {
								sbName = sbName + '_'
									+ nav.getStarBodySuffix();
							}
							nav.firstText = true;
							nodeVals.append(sbName, getText(objectChild));
                }
            }
					} // isTextNode(child)

            // The parent is passed so that a com.wm.lang.xml Node can find the next sibling
            // itself.
            objectChild = getNextSibling(objectNode, objectChild);
        }

        // With leading text, the text after the last child is appended as a final *body entry.
        if (preserved && nsRecord.isLeadingText()) {
			nodeVals.append(OUT_STAR_BODY, getText(nav.curText));
}

        if (nodeCollect != null) {
            idcCollect.destroy();
        }

		// Data-handler fields get an XOPObject, so binary Axiom content is not read as plain text.
		Object fieldValue = null;
		if (isDataHandler(nsField)) {
			fieldValue = getContentAsXOPObject(objectNode);
		} else {
			fieldValue = getTextContent(objectNode);
		}

		// An empty, childless array field that is not a record records an empty string under its
		// own field name.
		if (nsField != null && !nodeVals.hasBody && !nodeVals.hasChld
				&& nsField.getDimensions() == NSField.DIM_ARRAY
				&& !(nsField instanceof NSRecord)) {
			addElements(false, fields, nodeVals, getFullName(nsField), "", null);
		}

		// A text-only element stores its full text as *body. Example: <a>hi</a> gives {*body: hi},
		// which the parent later flattens to a = hi.
		if (nodeVals.hasBody && !nodeVals.hasChld && !preserved) {
			addElements(enhanced, (fields), nodeVals, OUT_STAR_BODY,
					fieldValue, null);
		} else if (nodeVals.hasBody && (mixedModel || enhanced)
				&& hasStarBodyField(nsField) && !preserved && fieldValue != null
				&& (!(fieldValue instanceof String) || (((String) fieldValue)
						.trim().length() > 0)) && (mixedModel || enhanced)
				&& hasStarBodyField(nsField)) {
			    // In mixed or enhanced mode, an element with children keeps its text as *body only
			    // when the record declares *body and the text is not blank.
			    addElements(false, preserved ? null: fields, nodeVals,
                    OUT_STAR_BODY,
					fieldValue, null);
		}

        // Post-processing runs only when a vector was created or a makeArrays record may still
        // need flattening. It rewrites the entries in place while walking them with the cursor.
        if ((nodeVals.vectors ||  nodeVals.arrayMaybe > 0)) {
            IDataCursor idc = nodeVals.getCursor();
            while (idc.next()) {
                String k = idc.getKey();
                Object o1 = idc.getValue();
                
                NSField childFieldType = getFieldByName(nsField, k);
                
                if (o1 instanceof CVector) {
                    CVector v = (CVector) o1;
                    // Vectors with complex entries become IData arrays; with treatXsiNilAsNull,
                    // entries that hold only nil become null slots first.
                    if (v.hasComplex) {
                        if (treatXsiNilAsNull) {
                            // clear out null values in the existing vector
                            for (int i = 0; i < v.size(); i++) {
                                CValues eachValue = (CValues) v.get(i);
                                if (eachValue != null) {
                                    if (eachValue.hasNil && (eachValue.size() == 0)) {
                                        v.set(i, null);
                                    }
                                }
                            }
                        }
                        
                        IData[] vv = new IData[v.size()];
                        v.copyInto(vv);
						// On the provider side, a field listed in "tables" whose rows each hold
						// exactly one String[] becomes a String[][]. Short rows are padded with
						// null to the longest row. Example: rows of length 2 and 3 give
						// String[2][3], with row 0 ending in null. Any other row shape keeps the
						// rows as an IData[].
						if (isInvokedFromProviderSideWSCoder
								&& nodeTables.contains(getFullName(nsField))) {
                            // rows holding a single String[] each become a String[][] table
                            Vector stringarrays = new Vector();
                            int maxsize = 0;
                            for (IData idata: vv) {
                                if (idata == null) { stringarrays.add(new String[0]); continue; }
                                IDataCursor vvidc = idata.getCursor();
                                if (vvidc.first()) {
                                    Object oo = vvidc.getValue();
                                    if (oo instanceof String[]
                                       && vvidc.next() == false) {
                                        String onearray[] = (String[])oo;
                                        stringarrays.add(onearray);
                                        if (onearray.length > maxsize) {
                                            maxsize = onearray.length;
                                        }
                                    }
                                    else { stringarrays.clear(); break; }
                                }
                            }
                            if (stringarrays.size() > 0) {
                                String sTable[][] =
                                                   new String[stringarrays.size()][maxsize];
                                int i = 0;
                                while (stringarrays.size() > 0) {
                                    String onearray[] =
                                                (String[])stringarrays.remove(0);
                                    for (int j = 0; j < onearray.length; j++) {
                                        sTable[i][j] = onearray[j];
                                    }
                                    i++;
                                }
                                // In enhanced mode setValue changes the entry under the cursor.
                                // This matters because append can leave several entries with the
                                // same key; in other modes the value is put by key.
                                if (enhanced) {
                                    idc.setValue(sTable);
                                }
                                else {
                                    nodeVals.put(k, sTable);
                                }
                            }
                            else if (enhanced) {
                                idc.setValue(vv);
                            }
                            else {
                                nodeVals.put(k, vv);
                            }
                        } else {
                            if (enhanced) {
                                idc.setValue(vv);
                            }
                            else {
                                nodeVals.put(k, vv);
                            }
                        }
                    } else { // !v.hasComplex
                        // Simple vectors become String arrays, or Object arrays for data-handler
                        // fields. A record entry gives its *body when it has text and otherwise
                        // its entry under the vector's own key; String entries are used as they
                        // are, and other IData entries give their *body.
                        Object[] s;
                        if (isDataHandler(childFieldType)) {
                            s = new Object[v.size()];
                        }
                        else {
                            s = new String[v.size()];
                        }
                        for (int i = 0; i < v.size(); i++) {
                            if (v.elementAt(i) instanceof CValues) {
                                CValues values = (CValues) v.elementAt(i);
								if (values.hasBody)
									s[i] = ValuesEmulator.get(
											values, OUT_STAR_BODY);

								else
									s[i] = ValuesEmulator.get(
											values, k);
                            }
                            else if (v.elementAt(i) instanceof String) {
                                s[i] = (String) v.elementAt(i);
                            }
                            else {
                                s[i] = ValuesEmulator.get((IData) v.elementAt(i), OUT_STAR_BODY);
                            }
                        }
                        if (enhanced) {
                            idc.setValue((Object) s);
                        }
                        else {
                            nodeVals.put(k, convertToJavaWrapperType(childFieldType,s));
                        }
                    }
                } else 
                if (o1 instanceof CValues) { // CValues
                    // A record holding one entry that is *body is flattened to the converted
                    // value, and a null *body with nil gives null. Records listed in documents, or
                    // typed as records, keep their shape.
                    CValues cv = (CValues) o1;
                    if (cv.size() == 1 &&
                            makeRecord.get(k) == null &&
                            getNsRecordType(nsField, k) != NSField.FIELD_RECORD) {
                        IDataCursor cursor = cv.getCursor();
                        if (cursor.first(OUT_STAR_BODY)) {
                            Object s = cv.get(OUT_STAR_BODY);
                            if (s != null)
                                nodeVals.put(k, convertToJavaWrapperType(childFieldType,s));
                            else
                                if (treatXsiNilAsNull && cv.hasNil)  {
                                    nodeVals.put(k, null);
                                }
                        }
                        cursor.destroy();
                    }
                    // There is one edge case: it may be that records were expected and not found,
                    // basically because of namespace non-match.
                    // Rather than figure out the details of this, we just catch the symptom which is 
                    // that you have no children and no text.
                    else
                    if (cv.complex == false &&
                        makeRecord.get(k) == null &&
                        getNsRecordType(nsField, k) != NSField.FIELD_RECORD
                        ) {
                        // A non-complex record that was not flattened above, such as one for <a/>,
                        // becomes an empty string, or null when it carries nil under
                        // treatXsiNilAsNull.
                        if (treatXsiNilAsNull && cv.hasNil)  {
                            nodeVals.put(k, null);
                        } else {
                            nodeVals.put(k, "");
                        }
                    } else if (cv.complex && cv.size() == 0 &&
                            makeRecord.get(k) == null &&
                            getNsRecordType(nsField, k) != NSField.FIELD_RECORD) {
                        // A complex record left with no entries gets the same empty-string-or-null
                        // treatment.
                        if (treatXsiNilAsNull && cv.hasNil)  {
                            nodeVals.put(k, null);
                        } else {
                            nodeVals.put(k, "");
                        }
                    }
                }
            }
        }
        
        //pop the stack
        namespaceContextStack.pop();
        return nodeVals;
    }

    /**
     * If the webservice coder has called then get the currentNameSpaceContext
     * from the namespaceContextStack and add namespaceURI and nameSpace field etc.
     * @param nsField
     */
    private void addFieldNamespaceToCurrentNamespaceContext(NSField nsField) {
        
        // Applies only for the WS coder or when useNamespacesOfDocumentType is set; attrPrefix is
        // passed on to addNamespace.
        if ((this.isInvokedFromWSCoder || useNamespacesOfDocumentType)
                && nsField != null) {
            NamespaceContext currentNamespaceContext =
                (NamespaceContext) this.namespaceContextStack.peek();

            // add the typeName and namespaceURI of nsField to currentNamespaceContext
            currentNamespaceContext.addNamespace(nsField, this.attrPrefix);
        }
    }

    /**
     * A com.wm.lang.xml Node is asked through its parent, while DOM and Axiom nodes are asked
     * through the child. Any other type returns null, which ends the child loop.
     */
    private Object getNextSibling(Object objectNode, Object objectChild)
    throws WMDocumentException {
        if (objectNode instanceof Node) {
            Node node = (Node) objectNode;
            return node.getNextSiblingOfChild((Node)objectChild);
        } else if (objectChild instanceof org.w3c.dom.Node) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) objectChild;
            return node.getNextSibling();
        } else if (objectChild instanceof OMNode) {
            OMNode node = (OMNode) objectChild;
            return node.getNextOMSibling();
        }
        
        return null;
    }

    /**
     * The com.wm.lang.xml Node test comes first, so its own method is used when an object also
     * matches a later test.
     */
    private Object getFirstChild(Object objectNode)
    throws WMDocumentException {
        if (objectNode instanceof Node) {
            Node node = (Node) objectNode;
            return node.getFirstChildWm();
        } else if (objectNode instanceof org.w3c.dom.Node) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
            return node.getFirstChild();
        } else if (objectNode instanceof OMElement) {
            OMElement node = (OMElement) objectNode;
            return node.getFirstOMChild();
        }
        
        return null;
    }

    /**
     * Only a com.wm.lang.xml Node can be a false node.
     */
    private boolean isFalseNode(Object objectNode) {
        if (objectNode instanceof Node ) {
            return ((Node)objectNode).isFalseNode();
        }
        return false;
    }

    /**
     * DOM document nodes pass, but for Axiom only elements pass, which is why bind unwraps an
     * OMDocument first.
     */
    private boolean isElementOrDocumentNode(Object objectNode) {
        if (objectNode instanceof org.w3c.dom.Node) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
            return (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
                    || node.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE);
        } else if (objectNode instanceof OMNode) {
            OMNode node = (OMNode) objectNode;
            return node.getType() == OMNode.ELEMENT_NODE;
        }
        return false;
    }

    private boolean isElementNode(Object objectNode) {
        if (objectNode instanceof org.w3c.dom.Node) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
            return (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE);
        } else if (objectNode instanceof OMNode) {
            OMNode node = (OMNode) objectNode;
            return (node.getType() == OMNode.ELEMENT_NODE);
        }
        return false;
    }
    
    private boolean isTextNode(Object objectNode) {
        if (objectNode instanceof org.w3c.dom.Node) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
            return (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE);
        } else if (objectNode instanceof OMNode) {
            OMNode node = (OMNode) objectNode;
            return (node.getType() == OMNode.TEXT_NODE);
        }
        return false;
    }

    /**
     * DOM text nodes and Axiom nodes return their text; anything else, including null, returns an
     * empty string.
     */
    private String getText(Object objectNode) {
        if (objectNode instanceof Text) {
            return ((org.w3c.dom.Text)objectNode).getNodeValue();
        } else if (objectNode instanceof org.apache.axiom.om.OMNode) {
            return ((org.apache.axiom.om.OMText)objectNode).getText();  
        }
        return "";
    }
    
    /**
     * @param objectNode the element node
     * @param nsField the inputRecord
     *
     * add all the attributes of the element to nodeVals
     */
    private void processAttributes(Object objectNode, NSField nsField, CValues nodeVals,
        NSField fields[], NSField derivedField
    ) {
        
        // Reads attrList, which must already hold this element's attributes from loadAttributes.
        // With treatXsiNilAsNull, the indexes returned by processXsiNilAttr are skipped, so an
        // accepted xsi:nil never becomes a field.
        int attrLength = attrList.size();
        
        LinkedList ignorableXsiNilAttrs = null;
        
        if (treatXsiNilAsNull) {
            ignorableXsiNilAttrs = processXsiNilAttr(attrList, nsField, nodeVals);
        }

        for (int i = 0; i < attrLength; i++) {
            if (!treatXsiNilAsNull || ignorableXsiNilAttrs == null
                    || !ignorableXsiNilAttrs.contains(i)) {
                Object objectAttr = attrList.get(i);
                String nodeName = getNodeName(objectAttr);
                if ((XMLNS.equals(nodeName))
                        || (nodeName.startsWith(XMLNS_PREFIX))) {
                    // namespace declaration attributes do not need to be added
                    // in nodeVals - preserveNSPositions option
                    continue;
                }

                String namespaceURI = getNamespaceURI(objectAttr);
                String localName = getLocalName(objectAttr);

                if (isXSIAttr(namespaceURI) && isTypeLocalName(localName)) {
                    /*XML schema Instance types are to processed separately*/
                    if (derivedField != null) {
                        continue;
                    }
                }

                String origPrefix = getPrefix(objectAttr);
                String attrValue = getAttributeValue(objectAttr);

                // For the WS coder, xsi attributes other than nil are dropped on string and object
                // fields, and the wsu Id attribute is dropped on closed records.
                if (isInvokedFromWSCoder && ( isXSIAttr(namespaceURI) && !isNilLocalName(localName) ) &&
                        (nsField != null && (nsField.getType() == NSField.FIELD_STRING ||
                        nsField.getType() == NSField.FIELD_OBJECT))) {
                    /*XSI attributes other than nil are dropped for these field types*/
                    continue;
                } else if (isInvokedFromWSCoder
                        && (nsField instanceof NSRecord)
						&& ((NSRecord) nsField).isClosed()
                        && WSU_NAMESPACE.equals(namespaceURI)
                        && "Id".equals(localName)) {
                    continue;	                        
                }

                nodeVals.complex = true;
                // The field name is attrPrefix plus the name with its pipeline prefix, and the
                // document type's declared name replaces it when such a field exists. Example:
                // attribute t:id whose URI nsDecls maps to p gives @p:id.
                String userNodeName =
                        getUserNodeName(namespaceURI, origPrefix, localName);
                String attributeFieldName =  Strings.cat(attrPrefix, userNodeName);				

				// Search for field
				NSField childAttributeField = getFieldByName(nsField,
						attributeFieldName);
                if (childAttributeField != null) {
                    attributeFieldName = childAttributeField.getName();
                } 
				Name namespaceURIName = null;
				if (namespaceURI != null && namespaceURI.length() > 0) {
					namespaceURIName = Name.create(namespaceURI);
				}
                // Attributes are added with enhanced false, so they are put in schema order rather
                // than appended.
                addElements(false, (fields), nodeVals, attributeFieldName, convertToJavaWrapperType(childAttributeField,attrValue),
                								namespaceURIName);
            }

        }
	
        // Namespace declarations skipped above are handled by these two options, after the
        // ordinary attributes.
        handlePreserveNSPositionsOption(objectNode, nodeVals, fields, nsField);

        // Search for undeclared namespaces
        handlePreserveUndeclaredNSOption(objectNode, nodeVals, fields, nsField);
    }
    
    /**
    *
    * @param namespaceURI
    * @param origPrefix
    * @return String : the prefix mapped to namespaceURI in the current namespace
    * context, or origPrefix if there is none
    */
    private String getUserPrefix(
        String namespaceURI,
        String origPrefix) {

    // Blank URIs skip the lookup. The pipeline mapping takes precedence, and the prefix written in
    // the document is the fallback.
    String newPrefix = null;
    if (namespaceURI != null && namespaceURI.trim().length() > 0) {
            newPrefix = ((NamespaceContext) namespaceContextStack.peek())
                    .getPrefix(namespaceURI);
    }
	
    if (newPrefix == null) {
        return origPrefix;
		} else {
    return newPrefix;
    }

    }
    
    /**
    *
    * @param namespaceURI
    * @param origPrefix
    * @return String : If userPrefix is not null, then the value of the userNodeName follows
    * namespace mapping i.e. userNodeName will be <userPrefix>:<nodeName>
    * If userPrefix is null, the userNodeName is returned as <localName>
    */
    private String getUserNodeName (
        String namespaceURI,
        String origPrefix, 
        String localName) {

    // A blank prefix gives the bare local name. Example: a URI mapped to p with local name order
    // gives p:order.
    String userPrefix = getUserPrefix(namespaceURI,origPrefix);
        String userNodeName;

        if (userPrefix == null || userPrefix.trim().length() == 0) {
        userNodeName = localName;
    } else {
            userNodeName = Strings.cat(userPrefix, ":", localName);
        }

		return userNodeName;
    }

    /**
     * Name as written in the document; it is used to spot xmlns and xmlns:* declarations.
     */
    private String getNodeName(Object objectNode) {
         String prefix = getPrefix(objectNode);
         String localName = getLocalName(objectNode);
         return prefix == null || prefix.trim().length() == 0 ? localName : Strings.cat(prefix, ":", localName);
     }

    private String getLocalName(Object objectNode) {
        if (objectNode instanceof org.apache.axiom.om.OMElement) {
            return ((org.apache.axiom.om.OMElement)objectNode).getLocalName();
        } else if (objectNode instanceof org.apache.axiom.om.OMAttribute) {
            return ((org.apache.axiom.om.OMAttribute)objectNode).getLocalName();
        } else if (objectNode instanceof org.w3c.dom.Node) {
            return ((org.w3c.dom.Node) objectNode).getLocalName();
        }
        
        return null;
    }

    private String getPrefix(Object objectNode) {
        if (objectNode instanceof org.apache.axiom.om.OMElement) {
            return ((org.apache.axiom.om.OMElement)objectNode).getQName().getPrefix();
        } else if (objectNode instanceof org.apache.axiom.om.OMAttribute) {
            return ((org.apache.axiom.om.OMAttribute)objectNode).getQName().getPrefix();
        } else if (objectNode instanceof org.w3c.dom.Node) {
            return ((org.w3c.dom.Node) objectNode).getPrefix();
        }
        
        return null;
    }

    /**
     * A blank URI is returned as null, so callers need only test for null.
     */
    private String getNamespaceURI(Object objectNode) {
    	String namespaceURI = null;
        if (objectNode instanceof org.apache.axiom.om.OMElement) {
        	OMElement element = ((org.apache.axiom.om.OMElement) objectNode);
        	if (element.getNamespace() != null) {
        		namespaceURI = element.getNamespace().getNamespaceURI();
        	}
        } else if (objectNode instanceof org.apache.axiom.om.OMAttribute) {
        	OMAttribute attribute = ((org.apache.axiom.om.OMAttribute) objectNode);
        	if (attribute.getNamespace() != null) {
        		namespaceURI = attribute.getNamespace().getNamespaceURI();
        	}
        } else if (objectNode instanceof org.w3c.dom.Node) {
        	namespaceURI = ((org.w3c.dom.Node) objectNode).getNamespaceURI();
        }
        if (namespaceURI != null && namespaceURI.trim().length() == 0) {
        	namespaceURI = null;
        }
        return namespaceURI;
    }

    private String getAttributeValue(Object objectAttr) {
        if (objectAttr instanceof org.apache.axiom.om.OMAttribute) {
            return ((org.apache.axiom.om.OMAttribute)objectAttr).getAttributeValue();
        } else if (objectAttr instanceof org.w3c.dom.Node) {
            return ((org.w3c.dom.Node) objectAttr).getNodeValue();
        }
        return null;
    }

    /**
     * Clears and refills the shared attrList: Axiom elements give their attribute iterator and DOM
     * nodes their attribute map. Any other node leaves the list empty.
     */
    private void loadAttributes(Object objectNode) {
        
        attrList.clear();
        
        if (objectNode instanceof OMElement) {
            Iterator<OMAttribute> itr = ((OMElement) objectNode).getAllAttributes();
            while (itr != null && itr.hasNext()) {
                attrList.add(itr.next());
        }
        } else if (objectNode instanceof org.w3c.dom.Node) {
            NamedNodeMap attributes = ((org.w3c.dom.Node) objectNode).getAttributes();
            if (attributes != null) {
                int attrLength = attributes.getLength();
                for (int i = 0; i < attrLength; i++) {
                    attrList.add(attributes.item(i));
                }
            }
        }
    }

    /**
     * Only record fields whose record has a *doctype field take part. The xsi:type value is split
     * at the first colon, the prefix is resolved in the element's scope, and the qualified name is
     * resolved to a document type name. Example: t:Car gives prefix t and local name Car, while a
     * value without a colon uses an empty prefix. Returns a wrapper field for a found record, the
     * original field when the name is no record node, and null when nothing was resolved.
     */
    private NSField processXsiType(
        Object objectNode,
        NSField field,
        CValues nodeVals) {

        if (!(field instanceof NSRecord)) {
            return null;
        }

        //Proceed further if it is a record or recordrefTo a record
        NSRecord docTypeDomainRecord =
            field instanceof NSRecordRef
                ? ((NSRecordRef) field).getNSRecord()
                :(NSRecord) field;

        // If we have a *doctype stub in this record, we can set the derived type
        if (docTypeDomainRecord != null
            && docTypeDomainRecord.getFieldByName(STAR_DOC_TYPE) != null) {
            NSName derivedTypeName = null;
            Object objectAttr = getAttributeByName(attrList, "http://www.w3.org/2001/XMLSchema-instance", "type");
                if (objectAttr != null) {
                    // Attribute value in the pattern <prefix>:<local name>
                    String attributeValue = getAttributeValue(objectAttr);
                    String prefix = "";
                    String localName = attributeValue;
                    int indx = attributeValue.indexOf(':');
                    if (indx > -1) {
                        prefix = attributeValue.substring(0, indx);
                        localName = attributeValue.substring(indx + 1);
                    }
                    String namespaceURI = lookupNamespaceURI(objectNode, prefix);
                    QName qname = QName.create(namespaceURI, localName);
                    derivedTypeName = SchemaDoctypeRegistry.resolve(qname, docTypeDomainRecord);
                }
                if (derivedTypeName != null) {
                    //docTypeRecord specific change
                    NSField starDocTypeField =
                        getStarDocTypeField(derivedTypeName, field);
                    if (starDocTypeField != null) {
                        NSField fields[] = getFields(starDocTypeField);
                        nodeVals.complex = true;
                        addElements(false, (fields), nodeVals, STAR_DOC_TYPE,
                            derivedTypeName.toString(), null);
                        return starDocTypeField;
                    }
                    else {
                        return field;
                    }
                }
        }

        return null;
    }
    /**
     *  Look up namespace URI for a prefix.
     *  @param objectNode
     *  @param prefix - may not be null
     *  @return the namespace URI
     */
    private String lookupNamespaceURI(Object objectNode, String prefix) {
        // Lookup depends on the node type: an ElementNode searches its in-scope declarations,
        // while DOM and Axiom use their own lookups. A null result means the prefix is unbound.
        if (objectNode instanceof ElementNode) {
            ElementNode en = (ElementNode)objectNode;
            NamespaceDecl prefixNS = en.lookUpInScopeNSDeclByPrefix(Name.create(prefix));
            if (prefixNS != null)
                return prefixNS.getNodeValue();
            // else lookup failed
        } else if (objectNode instanceof org.w3c.dom.Node) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
            return node.lookupNamespaceURI(prefix);
        } else if (objectNode instanceof OMElement) {
            OMElement omElement = (OMElement) objectNode;
            OMNamespace prefixNS = omElement.findNamespaceURI(prefix);
            if (prefixNS != null)
                return prefixNS.getNamespaceURI();
        }
        return null;
    }

    /**
     * Builds a record reference to the derived type that keeps the declared field's name,
     * dimensions, namespace, optional and nillable settings, and closed flag. The element is
     * therefore still keyed and checked as declared. Returns null when the name is not a record
     * node.
     */
    private NSField getStarDocTypeField(NSName derivedTypeName, NSField field) {
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        NSNode derivedTypeNode = ns.getNode(derivedTypeName);
        if (derivedTypeNode != null && derivedTypeNode.getNodeTypeObj().equals(NSRecord.TYPE)) {
            NSRecordRef derivedTypeField = new NSRecordRef(
                    ns,
                    field.getName(),
                    (NSRecord) derivedTypeNode,
                    field.getDimensions());
            derivedTypeField.setXmlNamespace(field.getXmlNamespace());
            derivedTypeField.setOptional(field.isOptional());
            derivedTypeField.setNillable(field.isNillable());
            if (field.getType() == NSField.FIELD_RECORD
                    || field.getType() == NSField.FIELD_RECREF) {
                derivedTypeField.setClosed(((NSRecord) field).isClosed());
            }
            return derivedTypeField;
        } else {
            return null;
        }
    }

    /**
     * Returns null for a missing or non-record field; addElements treats null fields as having no
     * schema order.
     */
    private NSField[] getFields(NSField field) {
        if (field == null || !(field instanceof NSRecord)) {
            return null;
        }
        else {
            return (((NSRecord) field).getFields());
        }
    }
    /**
     * 
     * @param attrList
     * @param namespaceURI
     * @param localName
     * @return Attribute object that matches the name
     */
    private Object getAttributeByName(List attrList, String namespaceURI, String localName) {
        // Matches the local name exactly and the namespace by equality, with two nulls counting as
        // equal; the first match in attribute order wins.
        int length = attrList.size();
        for (int i = 0; i < length; i++) {
            Object objectAttr = attrList.get(i);
            String tempNamespaceURI = getNamespaceURI(objectAttr);
            String tempLocalName = getLocalName(objectAttr);
            if (localName.equals(tempLocalName)) {
                if ((tempNamespaceURI == null && namespaceURI == null)
                        || (tempNamespaceURI != null && tempNamespaceURI.equals(namespaceURI))) {
                    return objectAttr;
                }
            }
        }
        return null;
    }

    /**
     * Enhanced records append, which keeps duplicates in arrival order. Without fields the value
     * is put by name; otherwise it is placed in schema order.
     */
    private void addElements(
    boolean enhanced,
    NSField[] fields,
    CValues nodeVals,
    String elName,
    Object value, 
    Name namespaceUri) {
	    if (fields == null || enhanced) {
	        if (enhanced) {
	            nodeVals.append(elName,value);
	        } else {
	            nodeVals.put(elName, value);
	        }
    } else {
        addElementsInOrder(
	            enhanced,
            fields,
            elName,
            value,
            nodeVals,
				namespaceUri);
        }
        
    }
    
    /**
     * Called for an empty element with an accepted nil. With a *body field, *body is set to null
     * in schema order. Otherwise an element that already has attributes gets hasBody cleared, and
     * a bare element gets a null *body.
     */
    private void handleTreatXsiNilAsNull(NSField nsField, CValues nodeVals, NSField[] fields) {
        
        nodeVals.hasBody = true;
        
        if (hasStarBodyField(nsField)) {
            nodeVals.complex = true;
            addElementsInOrder(false, fields, OUT_STAR_BODY, null, nodeVals,
					null);
        } else {
            if (nodeVals.complex) {
                nodeVals.hasBody = false;
            } else {
                addElements(false, fields, nodeVals, OUT_STAR_BODY, null, null);
            }
        }
        
    }

    /**
     * Two schema-instance namespace URIs are accepted.
     */
    private boolean isXSIAttr(String namespaceURI) {
        return ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceURI)
        	|| "http://www.w3.org/2000/10/XMLSchema-instance".equals(namespaceURI));
    }

    private boolean isXSINilAttr(String localName, String namespaceURI) {
        if (!isXSIAttr(namespaceURI)) {
            return false;
        }
        
        return isNilLocalName(localName);
    }
    
    /**
     * Both nil and null local names are treated as nil.
     */
    private boolean isNilLocalName(String localName) {
        return ("nil".equals(localName)
                || "null".equals(localName));
    }
    
    private boolean isTypeLocalName(String localName) {
        return ("type".equals(localName));
    }
    
    
    /**
     * Returns the indexes of xsi:nil attributes to skip, or null to keep every attribute; a
     * non-nillable field ignores nil. Only the first nil attribute's value is checked, and it must
     * be true, 1, false or 0. A true nil needs an element with no child nodes. When other
     * non-namespace attributes exist, it is refused if there is no field or the field is a record
     * without *body. False or 0 is skipped without setting hasNil.
     */
    private LinkedList processXsiNilAttr(List attrList, NSField field, CValues nodeVals) {

        if (field != null && !field.isNillable()) {
            /*If the field is not nillable according tp the schema, ignore the xsi:nil
             * attribute if present in the input document*/
            return null;
        }

        int length = attrList.size();
        LinkedList list = null;
        boolean nonXSIAttr = false;
        
        for (int i = 0; i < length; i++) {
            Object objectAttr = attrList.get(i);
            String nodeName = getNodeName(objectAttr);
            String namespaceURI = getNamespaceURI(objectAttr);
            String localName = getLocalName(objectAttr);
            if (isXSINilAttr(localName, namespaceURI)) {
                if (list == null) {
                    list = new LinkedList();
                }
                list.add(Integer.valueOf(i));
            } else if (XMLNS.equals(nodeName)
                    || (nodeName.startsWith(XMLNS_PREFIX))) {   
                // namespace declaration attributes do not need to be added
                // in nodeVals - preserveNSPositions option
                continue;
            } else {
                nonXSIAttr = true;
            }
        }
        
        if (list == null) {
            return null;
        }
        String nodeValue = getAttributeValue(attrList.get(((Integer)list.get(0)).intValue()));

		if (!("true".equals(nodeValue) || "1".equals(nodeValue)
                || "false".equals(nodeValue)
                || "0".equals(nodeValue))) {
			// if not a valid tokenized boolean ignore the xsi:nil attribute
            return null;
        }

        if (("true".equals(nodeValue) || "1".equals(nodeValue))
                && nodeVals.hasBody) {
            /*If an element with nillable value carries content, node should be ignored*/
            return null;
        } else if (("true".equals(nodeValue) || "1".equals(nodeValue))
                   && !nodeVals.hasBody) {
			if ((field == null && nonXSIAttr)
					|| (field != null && field instanceof NSRecord
							&& !hasStarBodyField(field) && nonXSIAttr)) {
                // other attributes are present and there is no *body field for the nil value
			return null;
        } else {
			nodeVals.hasNil = true;
            return list;
        }
		} else if (("false".equals(nodeValue) || "0".equals(nodeValue))) {
            return list;
        }
        
        return list;
    }
    
	/**
	 * A com.wm.lang.xml Node gives its children's text, DOM its text content and Axiom its element
	 * text; other types give null.
	 */
	private String getTextContent(Object objectNode) throws WMDocumentException {
		String fieldValue = null;
        if (objectNode instanceof Node) {
            fieldValue = ((Node) objectNode).getTextOfChildren();
        } else if (objectNode instanceof org.w3c.dom.Node) {
            fieldValue = ((org.w3c.dom.Node) objectNode).getTextContent();
        } else if (objectNode instanceof OMElement) {
            fieldValue = ((OMElement) objectNode).getText();
        }
        return fieldValue;
	}
    
	/**
	 * For Axiom elements whose first child is text, that node's data handler is tried first, and
	 * any failure falls back to wrapping the element's text. Other node types wrap their text.
	 */
	private XOPObject getContentAsXOPObject(Object objectNode)
			throws WMDocumentException {
		XOPObject dataHandler = null;
		if (objectNode instanceof Node) {
            String fieldValue = ((Node) objectNode).getTextOfChildren();
			if (fieldValue != null) {
				dataHandler = new XOPObject(fieldValue);
			}
		} else if (objectNode instanceof org.w3c.dom.Node) {
            String fieldValue = ((org.w3c.dom.Node) objectNode).getTextContent();
			if (fieldValue != null) {
				dataHandler = new XOPObject(fieldValue);
			}
		} else if (objectNode instanceof OMElement) {
            OMNode binaryNode = ((OMElement) objectNode).getFirstOMChild();
			if (binaryNode != null) {
				int type = binaryNode.getType();
				if (type == OMNode.TEXT_NODE) {
					OMText textNode = (OMText) binaryNode;

					try {
						dataHandler = new XOPObject((DataHandler) textNode
								.getDataHandler());
					} catch (Throwable t) {
						// not binary content; fall back to the text below
					}

				}
			}

			if (dataHandler == null) {
				String fieldValue = ((OMElement) objectNode).getText();
				if (fieldValue != null) {
					dataHandler = new XOPObject(fieldValue);
				}

			}

		}
		return dataHandler;
	}

    /**
     * For the WS coder, a name that misses is tried again after XMLUtils.decodeQName.
     */
    private NSField getFieldByName(NSField nsField, String fieldName) {
        
        NSField childField = null;

		if (fieldName != null && nsField != null
				&& nsField instanceof NSRecord) {
			NSRecord nsRecord = ((NSRecord) nsField);
			childField = nsRecord.getFieldByName(fieldName);
            if (childField == null && isInvokedFromWSCoder) {
                childField = nsRecord.getFieldByName(XMLUtils.decodeQName(fieldName));
            }
        }

        return childField;
    }

        
    private void handlePreserveUndeclaredNSOption(
        Object objectNode,
        CValues nodeVals,
            NSField fields[], 
        NSField nsField) {
		if (preserveUndeclaredNS) {
			int size = attrList.size();
			for (int i = 0; i < size; i++) {
				Object objAttr = attrList.get(i);
				String nodeName = getNodeName(objAttr);
				String namespaceURI = getAttributeValue(objAttr);
				if ((nodeName.equals(XMLNS) || nodeName
						.startsWith(XMLNS_PREFIX))&& (namespaceURI != null)) {
						String nName = ((NamespaceContext) namespaceContextStack
								.peek()).getPrefix(namespaceURI);
						if (nName == null) {
							String attrName = null;
						attrName = attrPrefix + nodeName;
						nodeVals.complex = true;
							addElements(false, fields, nodeVals, attrName,
									(Object) namespaceURI, null);
                    }
					}
            }
        }
    }
    
        private static final ISO8601DateTimeCoder dateTimeCoder = new ISO8601DateTimeCoder();

    /**
     * Converts only for the WS coder with a known field. Any failure returns the input unchanged,
     * so bad data does not stop the binding. Array inputs are converted element by element, and
     * null or empty strings stay null.
     */
    private Object convertToJavaWrapperType(NSField nsField, Object value) {
        if ( !isInvokedFromWSCoder || value == null || nsField == null) {
            return value;
        }
        int javaWrapperType = nsField.getJavaWrapperType();
        // Using a try block to ensure even the slightest problems with the incoming data
        // does not result in parsing errors.
        try {
            switch (javaWrapperType) {
                case 0:
                    return value;
                // Type 13 casts array elements to XOPObject; single values pass through unchanged.
                case 13:
                    if (value.getClass().isArray()) {
                        Object[] objectValues = (Object[])value;
                        XOPObject[] returnValue = new XOPObject[objectValues.length];
                        for(int i=0; i<objectValues.length; i++) {
                            returnValue[i] = (XOPObject)objectValues[i];
                        }
                        return returnValue;
                    }
                    else {
                        return value;
                    }
                // Type 9 decodes ISO 8601 date-time strings, and blank array entries stay null.
                case 9:
                   if (value.getClass().isArray()) {
                       Object[] objectValues = (Object[]) value;
                       Date[] returnValue = new Date[objectValues.length];
                       for(int i=0; i<objectValues.length; i++) {
                           String stringValue = (String)objectValues[i];
                           if(stringValue != null && stringValue.trim().length() > 0) {
                               returnValue[i] = (Date)dateTimeCoder.decode(stringValue);
                           }
                       }
                       return returnValue;
                   }
                   else {
                       return dateTimeCoder.decode(value.toString());
                   }
                // Type 3 keeps the first character of each string.
                case 3:
	      			if (value.getClass().isArray()) {
                        Object[] objectValues = (Object[])value;
                        Character[] returnValue = new Character[objectValues.length];
                        for(int i=0; i<objectValues.length; i++) {
                            String stringValue = (String)objectValues[i];
                            if(stringValue != null && stringValue.length() > 0) {
                                returnValue[i] = new Character(stringValue.charAt(0));
                            }
                        }
                        return returnValue;
                    }
                    else {
                        return new Character(value.toString().charAt(0));
                    }
                // Type 10 expects an array and decodes each string with Byte.decode, so "0x1F" and
                // "31" both give 31. A single value fails the cast and is returned unchanged by
                // the catch.
                case 10:
                    Object[] objectValues = (Object[])value;
                    byte[] bytes = new byte[objectValues.length];
                    for(int i=0; i<objectValues.length; i++) {
                        bytes[i] = Byte.decode((String)objectValues[i]).byteValue();
                    }
                    return bytes;
                // Other types use a one-String constructor from JavaWrapperType, and arrays get a
                // typed array of that constructor's class. Example: with an Integer(String)
                // constructor, {"5", ""} becomes Integer[]{5, null}.
                default:
                    Constructor constructor = JavaWrapperType.getJavaWrapperTypeConstructor(javaWrapperType);
                    if (constructor == null) {
                        return value;
                    }
                    
                    if (value.getClass().isArray()) {
                        objectValues = (Object[])value;
                        Object[] returnValue = (Object[])Array.newInstance(constructor.getDeclaringClass(), objectValues.length);
                        for(int i=0; i<objectValues.length; i++) {
                            String stringValue = (String)objectValues[i];
                            if(stringValue != null && stringValue.length() > 0) {
                                returnValue[i] = constructor.newInstance(new Object[] {stringValue});
                            }
                        }
                        return returnValue;
                    }
                    else {
                        return constructor.newInstance(new Object[] {value.toString()});

                    }
            }
        }
        catch(Throwable t) {
            return value;
        }
    }

    private void handlePreserveNSPositionsOption(
            Object objectNode,
            CValues nodeVals,
            NSField fields[], 
            NSField nsField) {
        if (preserveNSPositions) {

            int size = attrList.size();
            for (int i = 0; i < size; i++) {
                Object objAttr = attrList.get(i);
                String nodeName = getNodeName(objAttr);
                String namespaceURI = getAttributeValue(objAttr);
                if ((nodeName.equals(XMLNS) || nodeName.startsWith(XMLNS_PREFIX))
                        && namespaceURI != null) {
                    //we need to honor the prefixes defined in the pipeline over the prefixes provided
                    //in the XML file.
                    String nName = ((NamespaceContext) namespaceContextStack.peek()).getPrefix(namespaceURI);

                    if (nName != null) {
                        String attrName = null;
                        nodeVals.complex = true;
                        String name = nName;
                        attrName = attrPrefix + XMLNS_PREFIX + name;
                        addElements(false, fields, nodeVals, attrName, (Object) namespaceURI,
                        											null);
                    }

                }
            }

        }
    }

    /**
     * Record references count as records; -1 means there is no document type or no such field.
     */
    private int getNsRecordType(NSField nsField, String element) {
        if (nsField == null) {
            return -1; // No such field
        }
        
        NSField nsChild = getFieldByName(nsField, element);
        if (nsChild != null) {
            int childType = nsChild.getType();
            if (childType == NSField.FIELD_RECREF) {
                childType = NSField.FIELD_RECORD; 				    
            }
            return childType;
        }
        else {
            return -1; // Field not found
        }
    }
	/**
	 * Used when the navigator has no ordering model. It tries the prefixed full name first, then
	 * the local name, which is accepted only when the field's namespace equals the element's.
	 */
	private NSField getNsRecordChild(NSField nsField, Object objectChild) {

		if (nsField == null) {
            return null;
        }
        
		if (nsField.getType() == NSField.FIELD_RECREF) {
            nsField = ((NSRecordRef) nsField).getNSRecord();
        }
        
		if (nsField.getType() == NSField.FIELD_RECORD) {
			String element = getFullName(objectChild);

			NSField nsChild = getFieldByName(nsField, element);
            if (nsChild != null) {
				return nsChild;
            }
			if (isElementNode(objectChild)) {

				String localName = getLocalName(objectChild);
				String namespaceURI = getNamespaceURI(objectChild);
				nsChild = getFieldByName(nsField, localName);
				if (nsChild != null && namespaceURI != null
						&& nsChild.getXmlNamespace() != null
						&& namespaceURI.equals(nsChild.getXmlNamespace()
								.toString())) {
					return nsChild;

		}
		}
        }
        
        return null;
    }
    
    /**
     * True only for record fields that declare *body.
     */
    private boolean hasStarBodyField(NSField nsField) {
        if (nsField == null) {
            return false;
        }
        if (nsField.getType() == NSField.FIELD_RECORD ||
                nsField.getType() == NSField.FIELD_RECREF) {
			return getFieldByName(nsField, OUT_STAR_BODY) != null;
        }
        else
        return false;
    }
       
    private boolean isRecord(NSField nsField) {
        if (nsField == null) {
            return false;
        }
        
        return (nsField.getType() == NSField.FIELD_RECORD || nsField.getType() == NSField.FIELD_RECREF);
    }


    /**
     * Inverts the prefix-to-URI list into URI-to-prefix, with each prefix wrapped in a Name, so
     * namespace contexts can be filled keyed by URI. Example: {p: urn:a} gives {urn:a: p}. A value
     * that is neither a Name nor a String becomes a null key.
     */
    private static IData makeURIList (IData nsdeclList) {
        IData uriList = null;
        if (nsdeclList != null) {
            uriList = IDataFactory.create(4);
            IDataCursor idc = nsdeclList.getCursor();
            IDataCursor uriListCursor = uriList.getCursor();
            while (idc.next()) {
            String nextkey = idc.getKey();
            Object val = idc.getValue();
              String value;
            if (val instanceof Name) {
                    value = ((Name) val).toString();
            }
                else if (val instanceof String) {
                    value = (String)val;
                }
                else {
                value = null;
            }
                uriListCursor.last();
                    uriListCursor.insertAfter(value, Name.create(nextkey));
            }
            idc.destroy();
            uriListCursor.destroy();
        }
        return uriList;
    }

    private boolean isXTD() {
        return _isXTD;
    }
    
    /**
     * Walks a document type's fields in declaration order as children arrive, counting occurrences
     * against each field's min and max. Once a child cannot be placed, the navigator is malformed
     * and returns null for the rest. It also holds the current array vector and preserve-text
     * state for recursiveCollect.
     */
    class Navigator
    {
        Object parsedObject;
        NSRecord record;
        boolean isRecord;
        int model;
        NSField curField;
        int maxCount;
        int minCount;
        int curCount; // may be > maxCount
        boolean malformed;
        int index;
        int recSize;
        CVector v;
        CVector textV;
        boolean canonical;
        int foundFields;
        Object curText;
        Object prevText;
        boolean firstText = false;
        String starBodySuffix;

    /**
     * A record with model 0, model 3 or no fields leaves curField null. canonical becomes true for
     * every model except 0.
     */
    Navigator(NSField f, Object pO) {
        parsedObject = pO;
        curField = null;
        if (f == null) {
            return;
        }
        if (f instanceof NSRecord == false) {
            return; // No nested fields expected
        }
        record = (NSRecord)f;
        if (record.getType() == NSField.FIELD_RECREF) {
            record = ((NSRecordRef)record).getNSRecord();
        }
        recSize = record.getFieldCount();
        model = record.modelType();
        if (model == 0) { 
            return; // stuff it all in there and leave it to the parser to handle
        }
        canonical = true;
        foundFields = 0;
        if (model == 3) {
            return; // We just verify at the end
        }
        if (recSize == 0) { 
            return; // no fields to match against
        }
        index = 0;
        curField = record.getField(index);
        if (maxCount == -1) {
            maxCount = Integer.MAX_VALUE;
        }
        curCount = 0;
        malformed = false;
    }

    /**
     * Model 0 falls back to lookup by name, and model 3 never matches here. Otherwise a match
     * counts an occurrence and returns the field while it is within max. A miss after at least min
     * occurrences moves to the next field and retries. A miss before min, or running past the last
     * field, marks the navigator malformed. Example: fields a (1..1) and b (0..unbounded) with
     * children a, b, b return a, b, b, while a first child b fails a's minimum.
     */
    NSField getNsRecordChild(Object objectChild) {
        if (model == 0) { 
                return DocumentToRecordService.this.getNsRecordChild(record, objectChild);
        }
        if (model == 3) {
            return null; // Can't safely do anything authoritative at this level.
        }
        if (malformed || curField == null) { // Kick out early because we know the answer
            return null;
        }
			if (isElementNode(objectChild) == false) {
            return null; // We won't navigate non-element nodes.
        }
        while(true) {
					String element = getFullName(objectChild);
					String namespaceURI = getNamespaceURI(objectChild);			
            maxCount = curField.getMax();
            if (maxCount == -1) {
                maxCount = Integer.MAX_VALUE;
            }
            minCount = curField.getMin();
					if (element.equals(curField.getName())
							|| curField.isAny(namespaceURI)) {
            curCount++;
            if (curCount <= maxCount) {
                if (curCount == 1) {
                    foundFields++;
                }
                // found it
                // If this is a choice fly until success or failure
                if (model == 2 && foundFields > 1) {
                    // Under model 2, a match on a second distinct field marks the navigator
                    // malformed.
                    malformed = true;
                    return null;
                }
                return curField;
            }
            // else we saw too many copies of the current field
				} else {
            if (curCount < minCount) {
                // definitely not it
                malformed = true;
                return null;
            }
            // else either optional or we've seen enough copies of current field
            // lets check the next one
				}
        // go for the next one or fail out completely
        index++;
        // Moving to another field resets the occurrence count and drops the array and text
        // vectors, so each vector belongs to one run of one field.
        curCount = 0;
            v = null;
            
        // Reset text bookkeeping no matter what.
            textV = null;
            
        if (index >= recSize) { // kick out early because we know the answer in advance
            malformed = true;
            return null;
        }
        curField = record.getField(index);
    }
    }

    CVector getCVector() {
        return v;
    }

    void setCVector(CVector cv) {
        v = cv;
    }

    boolean isCanonical() {
        return canonical;
    }

    void setCanonical(boolean b) {
        canonical = b;
    }

    /**
     * @return curCount
     */
    int getCurCount() {
        return curCount;
    }

    void initTextVector() {
        textV = new CVector(7);
        }

    CVector getTextVector() {
        return textV;
    }

    String getStarBodySuffix() {
        return starBodySuffix;
        }
        
    void setStarBodySuffix(String s) {
        starBodySuffix = s;
        }
	}

    /**
     * WS coder only: true when the field, or its *body field, is an object of the XOP wrapper
     * type.
     */
    private boolean isDataHandler(NSField field) {
		if (isInvokedFromWSCoder && (field != null)) {
			if (field.getType() == NSField.FIELD_OBJECT
					&& field.getJavaWrapperType() == JavaWrapperType.JAVA_TYPE_XOP_OBJECT) {
                return true;
            }
			if (hasStarBodyField(field)) {
				/*Else check for a field with *body*/
				NSField starBodyField = getFieldByName(field, OUT_STAR_BODY);
				if (starBodyField.getType() == NSField.FIELD_OBJECT
						&& starBodyField.getJavaWrapperType() == JavaWrapperType.JAVA_TYPE_XOP_OBJECT) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts a value where its field sits in the schema. Each earlier field already present sets
     * found and moves the cursor to it, so the value goes after the preceding fields and after
     * entries with its own name. A name with no matching field is appended at the end. A match
     * needs both the prefixed name and the namespace to agree, with two nulls counting as equal.
     */
    private void addElementsInOrder(boolean enhanced, NSField[] fields,
			String fieldName, Object fieldValue, IData nodeVals,
			Name namespaceUri) {

		IDataCursor idc = nodeVals.getCursor();
        boolean found = false;
        boolean fieldAdded = false;
        int dupDataNameCount = 0;
        
		for (int i = 0; i < fields.length; i++) {
			NSField f = fields[i];
            String fullName = getFullName(f);
			if (fieldName.equals(fullName)
					&& ((namespaceUri == null && f.getXmlNamespace() == null) 
						|| (namespaceUri != null
							&& f.getXmlNamespace() != null && namespaceUri
							.equals(f.getXmlNamespace())))) {
                if (found) {
                    dupDataNameCount = setCursorForDupNames(idc, fullName);
                    idc.insertAfter(fullName, fieldValue);
                }
                else { // ensure cursor is positioned at end of same data
                    dupDataNameCount = setCursorForDupNames(idc, fullName);
                    if (dupDataNameCount > 0) {
                        idc.insertAfter(fullName, fieldValue);
                    }
                    else {
                        idc.insertBefore(fullName, fieldValue);
                    }
                }
                dupDataNameCount++;
                fieldAdded = true;
                break;
            } else {
                if (idc.first(fullName)) {
                    found = true;
                }

            }
            
        }
        if (!fieldAdded) {
            idc.last();
            idc.insertAfter(fieldName, fieldValue);
        }
        
        // With keepDupData off, when the entries for this name outnumber the fields declaring it,
        // the first such entry is deleted. Example: a field declared once that appears twice keeps
        // only the second value.
        if ((keepDupData == false) && (dupDataNameCount > 1) &&
                dupDataNameCount > countDupFields(fields, fieldName, namespaceUri)
                && idc.first(fieldName)) {
            // drop the surplus duplicate entry
            idc.delete();
        }
        idc.destroy();
    }
    
    /**
     * Steps the cursor across the following entries with this name and returns how many it passed,
     * so a later insertAfter keeps same-named entries together.
     */
    private int setCursorForDupNames(IDataCursor idc, String fieldName) {
        int count = 0;
        while (idc.next(fieldName)) {
            count++;
        }
        return count;
    }

	/**
	 * Counts the schema fields with this name and namespace; this is the limit that keepDupData
	 * enforces.
	 */
	private int countDupFields(NSField[] fields, String fieldName,
			Name namespaceUri) {

        int count = 0;

		for (int i = 0; i < fields.length; i++) {
			NSField f = fields[i];
            String fullName = getFullName(f);

			if (fieldName.equals(fullName)
					&& ((namespaceUri == null && f.getXmlNamespace() == null) 
						|| (namespaceUri != null
							&& f.getXmlNamespace() != null && namespaceUri
							.equals(f.getXmlNamespace())))) {
        count++;
        }
    }
        return count;
    }
    
}
