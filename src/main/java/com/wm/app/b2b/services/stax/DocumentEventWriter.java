package com.wm.app.b2b.services.stax;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.JavaWrapperType;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.XMLUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class DocumentEventWriter implements XMLEventWriter {
    private static final ISO8601DateTimeCoder dateTimeCoder =  new ISO8601DateTimeCoder();
    public static final QName XSI_TYPE_QNAME = new QName(
            "http://www.w3.org/2001/XMLSchema-instance", "type");

    Map<String, String> makeRecord;
    Map<String, String> nodeArrays;
    // list of node names that are turned into String tables
    Map<String, String> nodeTables;

    // maps element names to the name of the collection they are gathered in
    IData nodeCollect;

    IData uriDecls; // from createNsDecls
    IData orgURIDecls; // from createNsDecls
    protected boolean preserveUndeclaredNS;
    protected boolean preserveNSPositions;
    protected boolean treatXsiNilAsNull;

    protected String attrPrefix = "@";
    protected boolean arraysByDefault;
    protected boolean mixedModel;
    protected String nsRecordName; // used with validate() to check rootRecord
    protected NSRecord rootRecord; // if not null, interpret every element by this record

    boolean _isXTD;
    protected boolean keepDupData = false; //flag to keep duplicate records

    protected boolean isInvokedFromWSCoder = false;
    protected boolean isInvokedFromProviderSideWSCoder = false;
    protected boolean isInvokedForWSDLFirstProvider = false;

    private Stack<DocumentEventWriterTransitionState> transitionStatesStack = new Stack<DocumentEventWriterTransitionState>();

    /**
     * Store the maps of all data elements. The key in the top level of map is
     * qualified name of element and value is "hard" value of data. It can be
     * simple value (String), a vector of values CVector or another top-level
     * map. The reserved key "*body" stores value for "body" content.
     */
    private CValues result = null;

    private DocumentEventWriter() {
    }

    /**
     * CVector is used for saving vector values of key in parent map.
     */
    class CVector<T extends CValues> extends ArrayList<T> {
        boolean hasComplex = false;

        public CVector(int sz) {
            super(sz);
        }

        @Override
        public boolean add(T val) {
            boolean result = super.add(val);
            if (val.isComplex())
                hasComplex = true;
            return result;
        }
    }

    private IDataCursor nodeCollectCursor;

    private List<Attribute> attributeList = new ArrayList<Attribute>(20);

    public static DocumentEventWriter getWriter(IData pipeline, boolean isDeprecated, boolean isXTD, boolean isInvokedFromWSCoder,
            boolean isInvokedFromProviderSideWSCoder,
            boolean isInvokedForWSDLFirstProvider) throws WMDocumentException {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String[] na = null;
        String[] nt = null;
        IData nc = null;
        String ap = null;
        String abd = null;
        Object nsDecls = null;
        boolean preserveUndeclaredNS = false;
        boolean preserveNSPositions = false;
        boolean treatXsiNilAsNull = false;
        String[] recs = null;
        Object documentTypeName = null;
        String mixedModel = null;

        na = IDataUtil.getStringArray(pipelineCursor, "arrays");
        if(isInvokedFromWSCoder){
            nt = IDataUtil.getStringArray(pipelineCursor, "tables");
        }
        nc = (IData) IDataUtil.get(pipelineCursor, "collect");
        ap = IDataUtil.getString(pipelineCursor, "attrPrefix");
        abd = IDataUtil.getString(pipelineCursor, "makeArrays");
        nsDecls = IDataUtil.get(pipelineCursor, "nsDecls");
        preserveUndeclaredNS = 
            IDataUtil.getBoolean(pipelineCursor, "preserveUndeclaredNS");
        preserveNSPositions = 
            IDataUtil.getBoolean(pipelineCursor, "preserveNSPositions");
        if(!isDeprecated){
            recs = IDataUtil.getStringArray(pipelineCursor, "documents");
        } else{
            recs = IDataUtil.getStringArray(pipelineCursor, "records");
        }
        if(!isDeprecated){
            documentTypeName = IDataUtil.get(pipelineCursor, "documentTypeName");
        } else{
            documentTypeName = IDataUtil.get(pipelineCursor, "recordName");
        }
        mixedModel = IDataUtil.getString(pipelineCursor, "mixedModel");
        treatXsiNilAsNull = 
            IDataUtil.getBoolean(pipelineCursor, "treatXsiNilAsNull");
        pipelineCursor.destroy();
        DocumentEventWriter writer = new DocumentEventWriter();
        writer._isXTD = isXTD;
        writer.isInvokedFromWSCoder = isInvokedFromWSCoder;
        writer.isInvokedFromProviderSideWSCoder = isInvokedFromProviderSideWSCoder;
        writer.isInvokedForWSDLFirstProvider = isInvokedForWSDLFirstProvider;
        writer.init(na, nt, nc, ap, abd, nsDecls, preserveUndeclaredNS, 
            preserveNSPositions, recs, documentTypeName, mixedModel, treatXsiNilAsNull);
        return writer;
    }

    private void init(String[] na, String[] nt, IData nc, String ap, 
                    String abd, Object nsDecls, boolean preserveUndeclaredNS,
                    boolean preserveNSPositions, String[] recs,
                    Object recordName,
                    String mixedModel, boolean treatXsiNilAsNull)
                    throws WMDocumentException {

        // Prepare convenient "name" => "name" maps
        if (this.isInvokedFromProviderSideWSCoder) {
            // table nodes got special treatment on service side
            nodeTables = new HashMap<String, String>();
            if (nt != null) {
                for (String oneNodeTable : nt) {
                    nodeTables.put(oneNodeTable, oneNodeTable);
                }
            }
        }
        nodeCollect = nc;
        if (ap == null) {
            attrPrefix = "@";
        } else {
            attrPrefix = ap;
        }
        // makeArrays defaults to true when absent, so a rootRecord without makeArrays=false fails
        // validate().
        arraysByDefault = abd == null || abd.equalsIgnoreCase("true");
        this.mixedModel = 
            mixedModel != null && mixedModel.equalsIgnoreCase("true") ? true
                                                                      : false;
        nodeArrays = new HashMap<String, String>();
        if (na != null) {
            for (String oneNodeArray : na) {
                nodeArrays.put(oneNodeArray, oneNodeArray);
            }
        }
        makeRecord = new HashMap<String, String>();
        if (recs != null) {
            for (String oneRec : recs) {
                makeRecord.put(oneRec, oneRec);
            }
        }

        // XML Namespace prefix => Name prefix map
        IData nsdeclList = null;
        // The original declarations are copied before "xsi" is added, so preserveUndeclaredNS can
        // tell which namespaces the caller declared.
        nsdeclList = QueryDocument.createNsDecls(nsDecls, "xmlNodeToDocument");

        // store original nsdecls for comparison
        IDataCursor nsdeclListCursor = nsdeclList.getCursor();
        IData orgNSdeclsList = IDataFactory.create();
        IDataCursor orgIDC = orgNSdeclsList.getCursor();
        while (nsdeclListCursor.next()) {
            orgIDC.insertAfter(nsdeclListCursor.getKey(), nsdeclListCursor.getValue());
        }
        orgIDC.destroy();

        // also map the XML namespace "http://www.w3.org/2001/XMLSchema-instance" to prefix "xsi"
        nsdeclListCursor.first();
        // "xsi" is put first so xsi attributes always map to that prefix.
        nsdeclListCursor.insertBefore("xsi",
                                      "http://www.w3.org/2001/XMLSchema-instance");

        nsdeclListCursor.destroy();

        // The caller's own nsDecls document is also changed here, so it gains an "xsi" entry.
        if (nsDecls != null && nsDecls instanceof IData) {
            IDataCursor nsDeclsCursor = ((IData) nsDecls).getCursor();
            nsDeclsCursor.first();
            nsDeclsCursor.insertBefore("xsi",
                                       "http://www.w3.org/2001/XMLSchema-instance");
            nsDeclsCursor.destroy();
        }

        uriDecls = makeURIList(nsdeclList); // from QueryDocument
        orgURIDecls = makeURIList(orgNSdeclsList);

        /**
         * Schema-based transformation options
         */
        this.preserveUndeclaredNS = preserveUndeclaredNS;
        this.preserveNSPositions = preserveNSPositions;
        this.treatXsiNilAsNull = treatXsiNilAsNull;

        // The record may be given by name or as an NSRecord; a name that does not resolve makes
        // validate() throw.
        if (recordName instanceof String) {
            Namespace ns = Namespace.current();
            rootRecord = (NSRecord) ns.getNode(((String)recordName));
            nsRecordName = (String) recordName;
        } else if (recordName instanceof NSRecord) {
            rootRecord = (NSRecord) recordName;
            nsRecordName = rootRecord.getName();
        }

        validate();

        if (nodeCollect != null) {
            nodeCollectCursor = nodeCollect.getCursor();
        }
    }

    /**
     * Some input arguments are not compatible together.
     * 
     * @throws WMDocumentException
     */
    private void validate() throws WMDocumentException {
        // check how recordName is resolved
        // skip check if nsRecordName (recordName) is null
        if (nsRecordName != null && rootRecord == null) {
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.RECORD_NOT_FOUND, "",
                new String[] { nsRecordName });
        }
        // A rootRecord rules out "collect", "makeArrays", "arrays" and "documents"; each conflict
        // throws with the document-type or record variant of the message.
        if (nodeCollect != null && rootRecord != null) {
            if(_isXTD){
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.COLLECTION_PARA_MUST_BE_NULL, "");
            } else{
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.COLLECTION_PARA_MUST_BE_NULL_REC, "");
        }
        }
        if (arraysByDefault /*= true by default*/ && rootRecord != null) {
            if(_isXTD){
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.MAKEARRAY_PARA_MUST_BE_FALSE, "");
            } else{
            throw new WMDocumentException(ServiceAllExceptionBundle.class,      
                ServiceAllExceptionBundle.MAKEARRAY_PARA_MUST_BE_FALSE_REC, "");
        }
        }
        if (nodeArrays != null && nodeArrays.size() > 0 && rootRecord != null) {
            if(_isXTD){
                throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.ARRAY_PARA_MUST_BE_NULL, "");
            } else{
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.ARRAY_PARA_MUST_BE_NULL_REC, "");
        }
        }
        if (makeRecord != null && makeRecord.size() > 0 && rootRecord != null) {
            if(_isXTD){
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.DOCUMENTS_PARA_MUST_BE_NULL, "");
            } else{
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.RECORD_PARA_MUST_BE_NULL, "");
        }
    }
    }

    /**
     * Inverts a prefix => namespace list into a namespace URI => prefix Name
     * list.
     */
    private IData makeURIList(IData nsdeclList) {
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
                } else if (val instanceof String) {
                    value = (String) val;
                } else {
                    value = null;
                }
                uriListCursor.last();
                // Keys become namespace URIs and values become prefixes; an entry that is neither
                // Name nor String is stored under a null key.
                uriListCursor.insertAfter(value, com.wm.util.Name.create(nextkey));
            }
            idc.destroy();
            uriListCursor.destroy();
        }
        return uriList;
    }

    public IData getResult() {
        // The top level is flattened only here, since no end element completes it.
        if (result != null)
            postProcessVectorsIntoArrays(rootRecord, result);
        return result;
    }

    @Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			add(reader.nextEvent());
		}
	}

    @Override
	public void add(XMLEvent event) throws XMLStreamException {
		switch (event.getEventType()) {
		case XMLStreamConstants.START_ELEMENT:
			processStartElement(event.asStartElement());
			break;
		case XMLStreamConstants.END_ELEMENT:
			processEndElement();
			break;
		case XMLStreamConstants.CHARACTERS:
			processCharacters(event.asCharacters());
			break;
		case XMLStreamConstants.START_DOCUMENT:
			processStartDocument((StartDocument) event);
			break;
		case XMLStreamConstants.END_DOCUMENT:
			processEndDocument();
			break;
		default:
			break;
		}
	}

    private void processEndElement() {
        // Each end element pops the state its start element pushed; the whole writer relies on
        // events arriving properly nested.
        DocumentEventWriterTransitionState correspondingStartElementState = this.transitionStatesStack.pop();
		NSField currentField = correspondingStartElementState.getField();
		NSField[] currentFields = correspondingStartElementState.getFields();
        
        CValues currentNodeValues = correspondingStartElementState.data;
        StartElement correspondingStartElement = (StartElement) correspondingStartElementState.startXMLEvent;
        
        // Attributes are applied only at the end, after all character events, because the xsi:nil
        // handling depends on whether the element ended up with body content.
        addAttributes(correspondingStartElement, currentField, currentFields,
                currentNodeValues);

        // 2 = record, 4 = record reference
        if (currentField != null
                && (currentField.getType() == NSField.FIELD_RECORD || currentField
                        .getType() == NSField.FIELD_RECREF)) {
            currentNodeValues.setComplex(true);
        }

        /*
         * TREAT XSI:NIL AS NULL IS ENABLED ... To handle nil attribute in the
         * def/node field, we need to know if the def field allows node
         * null/xsi:nil value. The def field allows node null/xsi:nil value when
         * its type is document and it allows "*body"
         */
        if (treatXsiNilAsNull && currentNodeValues.hasNil()
                && !currentNodeValues.hasBody()) {
            handleTreatXsiNilAsNull(currentField, currentNodeValues,
                    currentFields);
        }

		// the document node has body data
        String currentFieldValue = null;
		// One text node may arrive as several CHARACTERS events, so they are joined before use;
		// "ab" split into "a" and "b" yields "ab".
		if (!correspondingStartElementState.charactersEvents.isEmpty()) {

			/* fetch the complete value from multiple (if any) CHARACTERS events */
			StringBuffer fieldValueBuffer = new StringBuffer();
			for (Characters oneCharacters : correspondingStartElementState.charactersEvents) {
				fieldValueBuffer.append(oneCharacters.getData());
			}
			currentFieldValue = fieldValueBuffer.toString();
        }
        
        // No body, no NODE child, the def node is a simple value, set an empty
        // string.
        if (!currentNodeValues.hasBody() && !currentNodeValues.hasChld() &&
                currentField != null && currentField.getDimensions() == NSField.DIM_ARRAY &&
                currentField instanceof NSRecord == false)
            addElements(currentField, currentFields,
                    currentNodeValues, getFullName(currentField),
                "", null);
        
        // 'body' content
        if (currentNodeValues.hasBody() && !currentNodeValues.hasChld())
            addElements(currentField, 
                      currentFields,
                      currentNodeValues, "*body",
                currentFieldValue, null);
        else if (currentNodeValues.hasBody() && mixedModel && 
                 hasStarBodyField(currentField)) {
            String tmp = currentFieldValue;
            if (tmp != null && tmp.trim().length() > 0)
                addElements(currentField,
                          currentFields,
                          currentNodeValues, "*body",
                    tmp, null);
        }

		// check if there are any arrays that still have to be flattened
		postProcessVectorsIntoArrays(currentField, currentNodeValues);

        addChildValuesToParent(correspondingStartElement,
                currentField, currentNodeValues);

		correspondingStartElementState.clear();
	}

    private void addChildValuesToParent(StartElement currentStartElement,
            NSField currentField, CValues currentNodeValues) {

        DocumentEventWriterTransitionState parentStateElementState = null;
        NSField parentField = null;
        NSField[] parentFields = null;
        CValues parentNodeValues = null;

        // With an empty stack the node is top level and attaches to result, interpreted against
        // rootRecord when one is set.
        if (!this.transitionStatesStack.isEmpty()) {
            // has parent DocumentEventStateStackElement
            parentStateElementState = this.transitionStatesStack.peek();
            parentField = parentStateElementState.getField();
            parentFields = parentStateElementState.getFields();
            parentNodeValues = parentStateElementState.data;
        } else {
            // no more parent DocumentEventStateStackElement
            // current node has no parent
            parentField = rootRecord;
            if (parentField != null && 
                parentField instanceof NSRecord)  
                parentFields = ((NSRecord) parentField).getFields();
            
            if (result == null)
                result = new CValues();
            parentNodeValues = result;
        }

        parentNodeValues.setComplex(true);
        parentNodeValues.setHasChld(true);
        String collect = null;
        String elName = getFullName(currentField, currentStartElement);
        Name namespaceUri  = Name.create(getNamespaceURI(currentStartElement.getName()));

		// An element becomes a vector when listed in "arrays", when its field has dimension 1, or,
		// for a provider-side web service coder, when the field is typed byte[]; this test runs
		// before "collect" and "makeArrays", so it wins over both.
		if (nodeArrays.get(elName) != null
                || (currentField != null && currentField.getDimensions() == NSField.DIM_ARRAY)
                || (isInvokedFromProviderSideWSCoder
						&& currentField != null && currentField
						.getJavaWrapperType() == JavaWrapperType.JAVA_TYPE_BYTE_ARRAY)) {
            // Vector Case
                        CVector<CValues> v = (CVector<CValues>) parentNodeValues
                    .get(elName);
                        // The vector is placed in the parent once, on the first occurrence; later
                        // siblings only append to it, so its position among the parent's keys is
                        // where the first one appeared.
                        if (v == null) {
                                v = new CVector<CValues>(7);
                                parentNodeValues.setVectors(true);
                addElements(parentField, parentFields, parentNodeValues,
                        elName, v, namespaceUri);
                                v.add(currentNodeValues);
			} else {
                        v.add(currentNodeValues);
			}
        } else if (nodeCollect != null
                && nodeCollectCursor.first(elName)) {
            // Collect NODE Case
            collect = IDataUtil.getString(nodeCollectCursor);
            CVector<CValues> v = (CVector<CValues>) parentNodeValues.get(collect);
            if (v == null) {
                v = new CVector<CValues>(7);
                parentNodeValues.setVectors(true);
                parentNodeValues.put(collect, v);
                v.add(currentNodeValues);
                currentNodeValues.setComplex(true);
                currentNodeValues.put("*name", getFullName(
                    currentStartElement.getName()));
			} else {
				v.add(currentNodeValues);
				currentNodeValues.put("*name", getFullName(
						currentStartElement.getName()));
			}
        } else if (arraysByDefault) {
            // Make Arrays Case
            Object o = parentNodeValues.get(elName);
            if (o != null) {
				if (o instanceof CVector) {
                                ((CVector<CValues>) o).add(currentNodeValues);
				} else if (o instanceof CValues) {
                                CVector<CValues> v = new CVector<CValues>(7);
                                v.add((CValues) o);
                                v.add(currentNodeValues);
                                parentNodeValues.put(elName, v);
                                parentNodeValues.setVectors(true);
                      parentNodeValues
                          .setArrayMaybe(parentNodeValues.getArrayMaybe()- 1);
                        } else {
                                // A value here that is neither a CVector nor a CValues is only
                                // reported; the current node is not added to the parent.
                                new Exception("bad element [" + o + "]").printStackTrace();
                        }
			} else {
                parentNodeValues.setArrayMaybe(parentNodeValues.getArrayMaybe()
                        + 1);
                parentNodeValues.put(elName, currentNodeValues);
            }
        } else if (currentNodeValues.hasBody() && !currentNodeValues.isComplex()) {
            // Only Body Case
            // <hello>value</hello> -> pipeline["hello"]="value"
            addElements(parentField, parentFields, parentNodeValues, elName,
                    convertToJavaWrapperType(
                            getFieldByName(parentField, elName),
                            currentNodeValues.getString("*body")),
                    namespaceUri);
        } else if (currentNodeValues.size() == 0 
                && makeRecord.get(elName) == null 
                && (currentField instanceof NSRecord == false)) {
            // <hello></hello> -> pipeline["hello"]=""
            // <hello/> -> pipeline["hello"]=""
            addElements(parentField, parentFields, parentNodeValues,
                elName, "", namespaceUri);
        } else {

            if (parentFields != null) {
                // Find Place in parentFields Case

                if (treatXsiNilAsNull && currentNodeValues.hasNil()
                        && currentNodeValues.size() == 0)
                    currentNodeValues = null;

                addElementsInOrder(parentFields, (NSRecord) parentField,
                        elName, currentNodeValues, parentNodeValues,
                        namespaceUri);

            } else if (isInvokedFromWSCoder) {
                // Make pipeline.hello a vector case
                Object o = parentNodeValues.get(elName);
                if (o != null) {
                    if (o instanceof CVector) {
                        ((CVector<CValues>) o).add(currentNodeValues);
                    } else if (o instanceof CValues) {
                        CVector<CValues> v = new CVector<CValues>(7);
                        v.add((CValues) o);
                        v.add(currentNodeValues);
                        parentNodeValues.put(elName, v);
                        parentNodeValues.setVectors(true);
                        parentNodeValues
                                .setArrayMaybe(parentNodeValues
                                        .getArrayMaybe() - 1);
                    }
                } else {

                    if (treatXsiNilAsNull && currentNodeValues.hasNil()
                            && currentNodeValues.size() == 0)
                        currentNodeValues = null;

                    o = parentNodeValues.put(elName, currentNodeValues);
                }

            } else { // Make Any Children Scalars Case

                if (treatXsiNilAsNull && currentNodeValues.hasNil()
                        && currentNodeValues.size() == 0)
                    currentNodeValues = null;

                parentNodeValues.put(elName, currentNodeValues);
            }
        }

    }

    /**
     * @param name
     * @return the namespace URI of the name, null if it is empty
     */
    private String getNamespaceURI(QName name) {
        String namespaceURIStr = name.getNamespaceURI();
        return "".equals(namespaceURIStr) ? null : namespaceURIStr;
    }

    /**
     * flatten CVectors into arrays
     * 
     * @param nsField
     * @param nodeValues
     */
    private void postProcessVectorsIntoArrays(NSField nsField,
            CValues nodeValues) {
        // The pass is skipped unless the node holds a vector or some array-maybe scalar; otherwise
        // there is nothing to flatten or trim.
        if ((nodeValues.isVectors() || nodeValues.getArrayMaybe() > 0)) {
            IDataCursor nodeValuesCursor = nodeValues.getCursor();
            while (nodeValuesCursor.next()) {
                String k = nodeValuesCursor.getKey();
                Object o = nodeValuesCursor.getValue();
                if (o instanceof CVector) {
                    CVector<CValues> v = (CVector<CValues>) o;
                    // there were children
                    if (v.hasComplex) {
					// replace nil elements by null
                        if (treatXsiNilAsNull) {
                                for (int i = 0; i < v.size(); i++) {
                                CValues eachValue = v.get(i);
                                if (eachValue != null
                                        && eachValue.hasNil()
                                        && eachValue.size() == 0){
                                        v.set(i, null);
                                    }
                            }
                        }
                        IData[] vv = new IData[v.size()];
                        v.toArray(vv);
                        // For table nodes in a provider-side web service call, entries that each
                        // hold only a single String[] become a String[][] padded to the longest
                        // row; rows [a,b] and [c] give a 2x2 table with [1][1] null.
                        if (this.isInvokedFromProviderSideWSCoder
                                    && nodeTables.containsKey(getFullName(nsField))) {						
                            Vector<String[]> stringarrays = new Vector<String[]>();
                                int maxsize = 0;
                            for (IData idata : vv) {
                                if (idata == null) {
                                    // nil row becomes a row of nulls
                                    stringarrays.add(new String[0]);
                                    continue;
                                }
                                IDataCursor vvidc = idata.getCursor();
                                if (vvidc.first()) {
                                    Object oo = vvidc.getValue();
                                    if (oo instanceof String[] &&
                                        !vvidc.next()) {
                                        // String[] record, done
                                        String[] onearray = (String[]) oo;
                                        stringarrays.add(onearray);
                                        if (onearray.length > maxsize) 
                                                maxsize = onearray.length;
                                    } else {
                                        // we're trying for String[][]
                                            stringarrays.clear();
                                            break;
                                    };
                                };
                                    }
                            if (stringarrays.size() > 0) {
                                String[][] sTable =
                                    new String[stringarrays.size()] 
                                        [maxsize];
						int i = 0;
                                    while (stringarrays.size() > 0) {
                                        String[] onearray = stringarrays.remove(0);
                                        for (int j = 0;j < onearray.length; j++) 
                                          sTable[i][j] = onearray[j];
                                    i++;
                                }
                                    nodeValues.put(k, sTable);
                                } else {
                                    nodeValues.put(k, vv);
                                }
                        } else {
						// put an array of remaining data
                                nodeValues.put(k, vv);
                        };
                    } else {
                        // all elements just values of themselves, return a condensed array
                        String[] s = new String[v.size()];
                        for (int i = 0; i < v.size(); i++) {
                            if (v.get(i) instanceof CValues) {
                                CValues values = v.get(i);
                                if (values.hasBody()) {
                                    s[i] = ValuesEmulator.getString(values, "*body");
                                } else {
                                s[i] = ValuesEmulator.getString(values, k);
                                }
                            } else {
                                s[i] = ValuesEmulator.getString(v.get(i), "*body");
                            }
                        }
                        nodeValues.put(k, convertToJavaWrapperType(
                                getFieldByName(nsField, k), s));
                    }
                } else if (o instanceof CValues) {
                    // remove empty scalars if set
                    CValues cv = (CValues) o;
                    // A document whose only entry is "*body" is reduced to its text value, unless
                    // it is listed in "documents" or its declared field is a record or record
                    // reference.
                    if (cv.size() == 1 && makeRecord.get(k) == null && 
                        getNsRecordType(nsField, k) != NSField.FIELD_RECORD) {
                        IDataCursor cursor = cv.getCursor();
                        if (cursor.first("*body")) {
                            String s = cv.getString("*body");
                            if (s != null) {
								nodeValues.put(k, convertToJavaWrapperType(
									getFieldByName(nsField, k), s));
                            } else if (treatXsiNilAsNull && cv.hasNil()){
                                nodeValues.put(k, null);
                            }
                        }
                        cursor.destroy();
                    } else if (!cv.isComplex() && makeRecord.get(k) == null &&
                               getNsRecordType(nsField, k) != NSField.FIELD_RECORD) {
                        // fill in the outer record: <outer><inner/><outer/>
                        if (treatXsiNilAsNull && cv.hasNil()){
                            nodeValues.put(k, null);
                        } else {
                            nodeValues.put(k, ""); 
                        }                       
                    } else if (cv.isComplex() && cv.size() == 0 && makeRecord.get(k) == null &&
                    		getNsRecordType(nsField, k) != NSField.FIELD_RECORD) {
                        // fill in simple elements without data: <person  id="0002"><name/></person>
                        if (treatXsiNilAsNull && cv.hasNil()){
                            nodeValues.put(k, null);
                        } else {
                            nodeValues.put(k, ""); 
                        }                   	
                    }
                    
                }
            }
            nodeValuesCursor.destroy();
            
		}
	}

    /**
     * Obtains the current field name. 
     * 
     * @param currentField - current field
     * @param parentStartElement - StartElement for corresponding Field
     * @return fieldname corresponding to the current field, blank string if not able to obtain
     */
    private String getFullName(NSField currentField,
            StartElement parentStartElement) {
        String elName;
		if (currentField == null) {
			elName = getFullName(parentStartElement.getName());
        } else {
            elName = getFullName(currentField);
        }
        return elName;
    }

	private void processCharacters(Characters characters) {
        if (!this.transitionStatesStack.isEmpty()) {
            DocumentEventWriterTransitionState correspondingStartElementState = this.transitionStatesStack.peek();
            correspondingStartElementState.charactersEvents.add(characters);
            correspondingStartElementState.data.setHasBody(true);
        }

    }

    private void processStartElement(StartElement startElement) {
        DocumentEventWriterTransitionState previousState = null;
        NSField nsField = null;
        if (!this.transitionStatesStack.isEmpty()) {
            previousState = this.transitionStatesStack.peek();
			/* current start element is a child of the previous level */
			previousState.data.setHasBody(true);
            nsField = getNsRecordChild(previousState.getField(), startElement);
        } else {
            nsField = getNsRecordChild(rootRecord, startElement);
        }
        DocumentEventWriterTransitionState newState = 
            new DocumentEventWriterTransitionState(startElement, nsField, 
                                                   new CValues());
        NSName derivedType = processXsiType(startElement, nsField);
        newState.setXsiType(derivedType);
        this.transitionStatesStack.push(newState);
    }

    /**
     * Determine if the xsi:type attribute is present in the XML event and if so,
     * attempt to derive and return the NSName.
     * 
     * @param event - the DocumentEventWriterState Event representing the output of
     *            Parser.
     * @param field - the current document field.
     * @return NSName - derived NSName (may be null)
     */
    protected NSName processXsiType(StartElement event, NSField field)
    {
        NSName retval = null;

        if (event != null && field instanceof NSRecord) 
        {
            if (field instanceof NSRecordRef)
            {
                field = ((NSRecordRef) field).getNSRecord();
            }

            Attribute attribute = event.getAttributeByName(XSI_TYPE_QNAME);
            if (attribute != null) 
            {
                String value = attribute.getValue();
                if (value != null) 
                {
                    javax.xml.soap.Name n = com.wm.app.b2b.server.saaj.Name.create(value);
                    String prefix = n.getPrefix();
                    if (prefix == null)
                    	prefix = "";
                    
                    String nsURI = event.getNamespaceContext().getNamespaceURI(
                            prefix);
                    com.wm.util.QName qname = com.wm.util.QName.create(nsURI, n
                            .getLocalName());
                    retval = 
                        SchemaDoctypeRegistry.resolve(qname, (NSRecord) field);
                }
            }
        }
        return retval;
    }

	private void processEndDocument() {
        if (!this.transitionStatesStack.isEmpty()) {
            DocumentEventWriterTransitionState correspondingStartDocumentState = this.transitionStatesStack.pop();
            StartDocument startDocument = (StartDocument) correspondingStartDocumentState.startXMLEvent;
			// The XML declaration's version, encoding and standalone are stored as prefixed
			// attribute keys on the document data.
			if (startDocument.getVersion() != null) {
                addElements(correspondingStartDocumentState.getField(),
                        correspondingStartDocumentState.getFields(),
                        correspondingStartDocumentState.data,
						Strings.cat(attrPrefix, "version"),
                        startDocument.getVersion(), null);
			}
			if (startDocument.getCharacterEncodingScheme() != null) {
                addElements(correspondingStartDocumentState.getField(),
                        correspondingStartDocumentState.getFields(),
                        correspondingStartDocumentState.data,
						Strings.cat(attrPrefix, "encoding"),
						startDocument.getCharacterEncodingScheme(), null);
			}
			if (startDocument.standaloneSet()) {
                addElements(correspondingStartDocumentState.getField(),
                        correspondingStartDocumentState.getFields(),
                        correspondingStartDocumentState.data,
						Strings.cat(attrPrefix, "standalone"),
						startDocument.isStandalone() ? "yes" : "no", null);
			}
            // The start-document state holds the top-level data, so on END_DOCUMENT its data
            // replaces result.
            this.result = correspondingStartDocumentState.data;
            correspondingStartDocumentState.clear();
        }
    }

	private void processStartDocument(StartDocument startDocument) {
        DocumentEventWriterTransitionState startDocumentState =
            new DocumentEventWriterTransitionState(startDocument, rootRecord,
                                                   new CValues());
        this.transitionStatesStack.push(startDocumentState);
    }

    private int getNsRecordType(NSField nsField, String element) {
        if (nsField == null)
            return -1;
        NSField nsChild = getFieldByName(nsField, element);
        if (nsChild != null) {
            int childType = nsChild.getType();
            // a record reference counts as a record
            if (childType == NSField.FIELD_RECREF)
                childType = NSField.FIELD_RECORD;
            return childType;
        }
        return -1;
    }

    private void handleTreatXsiNilAsNull(NSField nsField, CValues nodeVals,
                                         NSField[] fields) {
        // We're going to make a complex element with an empty children
        // collection. Set a body value, so as to indicate the XSI:nil
        // value, and remove/ignore it if there are children (below).
        nodeVals.setHasBody(true);
        // With a declared "*body" field the nil becomes an explicit null "*body" in a complex
        // node; a complex node without one drops the body flag again.
        if (hasStarBodyField(nsField)) {
            nodeVals.setComplex(true);
            addElementsInOrder(fields, null, "*body", null, nodeVals, null);
        } else if (nodeVals.isComplex()){
            nodeVals.setHasBody(false);
        }else{
            // if there's no children, then the element becomes *body only
            addElements(null, fields, nodeVals, "*body", null, null);
        }
    }

    private void addAttributes(StartElement startElement, NSField nsField,
            NSField[] fields, CValues nodeVals) {
        // Fire attributes
        LinkedList<Integer> ignorableXsiNilAttrs = null;
        if (treatXsiNilAsNull)
            ignorableXsiNilAttrs = 
                    processXsiNilAttr(startElement, nsField, nodeVals);
        
        attributeList.clear();
        Iterator<Attribute> attributes = startElement.getAttributes();
        // The attributes are buffered so they can be walked backwards; each one is inserted at the
        // front, so walking backwards keeps the document order, and the index i matches the
        // positions processXsiNilAttr recorded.
        for(int i	=	0;	attributes.hasNext(); i++)	{
            Attribute oneAttribute = attributes.next();
            attributeList.add(oneAttribute);
        }

        for	(int i	=	attributeList.size() - 1;	i	>=	0; i--)	{
            Attribute oneAttribute = attributeList.get(i);
            if (treatXsiNilAsNull) {
                if (ignorableXsiNilAttrs != null && ignorableXsiNilAttrs.contains(i))
                    continue;
            }

            String namespaceURI = oneAttribute.getName().getNamespaceURI();
			/*
			 * For web service coders, xsi attributes other than xsi:nil on
			 * simple fields (types 1 and 3) are not treated as node
			 * attributes.
			 */
            if (isInvokedFromWSCoder
                    && !isXSINilAttr(
                            oneAttribute.getName().getLocalPart(),
							namespaceURI)
					&& isXSIAttr(namespaceURI)
					&& nsField != null
					&& (nsField.getType() == NSField.FIELD_STRING || nsField
							.getType() == NSField.FIELD_OBJECT)) {
                continue;
            }
            // Any kept attribute makes the node complex, so a text-only element with attributes
            // stays a document.
            nodeVals.setComplex(true);
            String userNodeName = 
                getUserNodeName(namespaceURI,
                                oneAttribute.getName().getPrefix(),
                                oneAttribute.getName().getLocalPart());

            String attributeFieldName = Strings.cat(attrPrefix, userNodeName);
            NSField childAttributeField = getFieldByName(nsField, attributeFieldName);
			// When the record declares the attribute field, its exact declared name is used as the
			// key.
			if (childAttributeField != null) { // *sync up with use child
											   // field name directly*
                attributeFieldName = childAttributeField.getName();
            }

            Name namespaceURIName = null;
            if (namespaceURI != null && namespaceURI.length() > 0) {
                namespaceURIName = com.wm.util.Name.create(namespaceURI);
            }
            addElements(nsField, fields, nodeVals, attributeFieldName,
                    convertToJavaWrapperType(childAttributeField,
                            oneAttribute.getValue()), namespaceURIName);
        } // end of for
        
        handlePreserveNSPositionsOption(startElement, nodeVals, fields, nsField);

        handlePreserveUndeclaredNSOption(startElement, nodeVals, fields,
                nsField);
    }

    private void handlePreserveNSPositionsOption(StartElement startElement,
                                                 CValues nodeVals,
                                                 NSField[] fields,
                                                 NSField nsField) {
        if (preserveNSPositions && uriDecls != null) {
            Iterator<javax.xml.stream.events.Namespace> namespaces = 
                startElement.getNamespaces();
            while (namespaces.hasNext()) {
                javax.xml.stream.events.Namespace oneNamespace = namespaces.next();
                String namespaceURI = oneNamespace.getNamespaceURI();
                if (namespaceURI != null) {
                    Name nName = null;
                    if (uriDecls != null) {
                        nName = (Name) ValuesEmulator.get(uriDecls, namespaceURI);
                    }
                    if (nName != null) { // found stuff in DECLS
                        nodeVals.setComplex(true);
                        addElements(nsField, fields, nodeVals, attrPrefix
                                + "xmlns:" + nName.toString(), namespaceURI, null);
                    }
                }	
            }
        }
    }

    private void handlePreserveUndeclaredNSOption(StartElement startElement,
                                                  CValues nodeVals,
                                                  NSField[] fields,
                                                  NSField nsField) {
        if (preserveUndeclaredNS) {
			Iterator<javax.xml.stream.events.Namespace> namespaces =
				startElement.getNamespaces();

			while (namespaces.hasNext()) {
                javax.xml.stream.events.Namespace oneNamespace = namespaces.next();
                String namespaceURI = oneNamespace.getNamespaceURI();
				if (namespaceURI != null) {
					Name nName = null;
					if (orgURIDecls != null) {
                        nName =
                                (Name) ValuesEmulator.get(orgURIDecls, namespaceURI);
                    }
                    if (nName == null) {
						// Name prefix for attribute name, could be "xmlns" or
						// "xmlns:foo"
						String prefix = oneNamespace.getPrefix();
						String attrName = null;
						if (prefix != null && prefix.length() > 0) {
							attrName =
								attrPrefix + "xmlns:" + oneNamespace.getPrefix();
						} else {
							attrName = attrPrefix + "xmlns";
						}
						nodeVals.setComplex(true);
						addElements(nsField, fields, nodeVals, attrName,
								namespaceURI, null);
                    }
                }
            }
        }
    }

    private void addElements(NSField nsField, NSField[] fields,
                             CValues nodeVals, 
                             String elName, Object value, Name namespaceUri) {
        if (fields != null) {
            addElementsInOrder(fields, (NSRecord) nsField, elName,
                    value, nodeVals, namespaceUri);
        } else {
            IDataCursor idc = nodeVals.getCursor();
            // attribute keys go to the front, all others to the end
            if (elName.startsWith(attrPrefix)) {
                idc.first();
                idc.insertBefore(elName, value);
            } else {
                idc.last();
                idc.insertAfter(elName, value);
            }
            idc.destroy();
        }
    }

    /**
     * Find the proper place to insert element when NS Record/typedef or use
     * field or (containing) document field is specified
     * 
     * @param fields NS definitions
     * @param record
     * @param fieldName XML field name
     * @param fieldValue
     * @param nodeVals
     * @param namespaceUri
     */
    private void addElementsInOrder(NSField[] fields, NSRecord record,
            String fieldName, Object fieldValue,
            IData nodeVals, 
            Name namespaceUri) {
        IDataCursor idc = nodeVals.getCursor();
        boolean found = false;
        boolean fieldAdded = false;
        int dupDataNameCount = 0; 
        for (int i = 0; i < fields.length; i++) {
            NSField f = fields[i];
            String fullName = (uriDecls == null)? f.getName() : getFullName(f);
            // fieldName is senderNS:element
            // fullName is empty or prefix is not
            // in the NSref list
            if (!fieldName.equals(fullName) ||
                ((namespaceUri != null || f.getXmlNamespace() != null) &&
                    (namespaceUri == null || f.getXmlNamespace() == null || 
                            !namespaceUri.equals(f.getXmlNamespace()))))
                {
                // fieldName may already exist and duplicate data is populate
                // We prefer to find the last duplicate match, so we don't unmatch
                // document structure. We just want to find if there is hard value for it.
                if (idc.first(fullName))
                    found = true;

                continue;
            }
            
            // With earlier data present, the value goes after the last entry of the same name, so
            // repeated elements keep their document order.
            if (found) {
                // maintain input like <A/><B/><B/> => <A/><B/><B/>
                // not like <A/><B/><B/> => <B/><B/><A/>
                dupDataNameCount = setCursorForDupNames(idc, fullName);
                idc.insertAfter(fullName, fieldValue);
            } else {

                // maintain input like <A/><Z/><B/><A/><B/> => <A/><A/><Z/><B/><B/>
                dupDataNameCount = setCursorForDupNames(idc, fullName);

                // With no earlier data, a same-named entry makes the value follow it; otherwise
                // the cursor sits past the end and insertBefore keeps declared order ahead of
                // later fields.
                if (dupDataNameCount > 0) {
                    // found duplicate data before this element placement
                    // insert at current location before continuing
                    idc.insertAfter(fullName, fieldValue);
                } else {
                    // save current place and start search at top of list
                    idc.insertBefore(fullName, fieldValue);
                }
            }
            // Counts the element just inserted, so dupDataNameCount is one more than the
            // same-named entries already present; with two existing "B" entries it becomes 3 and
            // the duplicate-pruning block below can fire.
            dupDataNameCount++; //increment to inform block at end of subroutine
            fieldAdded = true;
            break;
        }

        /*
         * If we couldn't find anything in which to insert table, then: - if
		 * the field name starts with @-sign, and insert it at the beginning -
		 * otherwise, insert it at the end.
         */
		if (!fieldAdded) {
			if (fieldName.startsWith(attrPrefix)) {
                idc.first();
                idc.insertBefore(fieldName, fieldValue);
            } else {
                idc.last();
                idc.insertAfter(fieldName, fieldValue);
            }
        }

        // Handle case where duplicate data names exist where there is
		// no mapping record/typedef to define proper XMLNS prefix in
		// namespace was used to display prefix name. The flag keepDupData
		// can be set to keep this duplicate data.
		if (!keepDupData && dupDataNameCount > 1 &&
				(dupDataNameCount > countDupFields(fields,
                                                   fieldName, namespaceUri))) {
			// previously added duplicate data name remove now
            // idc is at the end, search for first occurrence
			if (idc.first(fieldName)) { // use subfield name
                idc.delete();
            }
        }
        idc.destroy();
    }

    /**
     * Set cursor for duplicate field names
     * @param idc - IDataCursor for Values
     * @param fieldName - name of field
     * @return number of dup occurrences
     */
    private int setCursorForDupNames(IDataCursor idc, String fieldName) {
        int count = 0;
        // Leaves the cursor on the last entry of this name and returns how many there are.
        while(idc.next(fieldName)) {            
            count++;
        }
        return count;       
    }
    
    /**
     * Count duplicate field names when namespace is defined
     * @param fields - field names from NSField[]
     * @param fieldName = name of field
     * @param namespaceUri = name of namespace - can be null
     * @return number of dup occurrences
     */
    private int countDupFields(NSField[] fields, String fieldName,
                               Name namespaceUri) {
        int count = 0;
        for(int i = 0; i < fields.length; i++) {
            NSField f = fields[i];
            String fullName = (uriDecls == null) ? f.getName() : getFullName(f);
            if (fieldName.equals(fullName) &&
                (namespaceUri == null && f.getXmlNamespace() == null ||
                    (namespaceUri != null && f.getXmlNamespace() != null && 
                            namespaceUri.equals(f.getXmlNamespace())))) {
                count++;
            }
        }
        return count;
    }
    
    private Object convertToJavaWrapperType(NSField nsField, Object value) {
        // Conversion applies only to web service coder calls and only when both a value and a
        // field are present; anything else is returned unchanged.
        if (! this.isInvokedFromWSCoder || value == null || nsField == null)
            return value;

        int javaWrapperType = nsField.getJavaWrapperType();
        try {
            switch (javaWrapperType) {
            case 0:
                return value;
            case 3
                    /* Character[] */:
                if (value instanceof String[]) {
                    String[] stringValues = (String[]) value;
                    Character[] returnValue =
                        new Character[stringValues.length];
                    for (int i = 0; i < stringValues.length; i++) {
                        if (stringValues[i] != null &&
                                stringValues[i].trim().length() > 0) {
                              returnValue[i] = stringValues[i].charAt(0);
                        }
                    }
                    return returnValue;
                } else {
                    return value.toString().charAt(0);
                }
            case 9: /* Date[] */
                if (value instanceof String[]) {
                    String[] stringValues = (String[]) value;
                    Date[] returnValue = new Date[stringValues.length];
                    for (int i = 0; i < stringValues.length; i++) {
                        if (stringValues[i] != null &&
                                stringValues[i].trim().length() > 0) {
                              // The string should be
                              // in XML Schema dateTime
                              // format
                              returnValue[i] =
                                      (Date) dateTimeCoder.decode(stringValues[i]);
                        }
                    }
                    return returnValue;
                } else {
                    return dateTimeCoder.decode(value.toString());
                }
            case 10
                    /* byte[] */: {
                // This branch assumes a String[]; each item is parsed by Byte.decode, so "0x1F"
                // gives 31, and any failure falls to the catch and returns the original value.
                String[] stringValues = (String[]) value;
                byte[] bytes = new byte[stringValues.length];
                for (int i = 0; i < stringValues.length; i++) {
                    bytes[i] = Byte.decode(stringValues[i]).byteValue();
                    }
                return bytes;
            }
            default: {
                // if null, we don't or can't handle it
                Constructor constructor = 
                    JavaWrapperType.getJavaWrapperTypeConstructor(javaWrapperType);

                if (constructor == null) {
                    return value;
                }

                if (value instanceof String[]) {
                    String[] stringValues = (String[]) value;
                    Object[] returnValue =
                        (Object[])Array.newInstance(constructor.getDeclaringClass(), stringValues.length);

                    // Blank or null strings stay null in typed arrays rather than failing the
                    // conversion.
                    for (int i = 0; i < stringValues.length; i++) {
                        if (stringValues[i] != null &&
                                stringValues[i].trim().length() > 0) {
                              returnValue[i] =
                                      constructor.newInstance(new Object[] {stringValues[i]});
                            }
                    }
                    return returnValue;
                    } else {
                        return constructor.newInstance(new Object[] {
                            value.toString()});
                    }
                }
                }
            } catch (Throwable t) {
                return value;
            }
        }

    /**
     * This method is part of processing of xsi:nil attribute.
     * 
     * Looks at all xsi:nil attributes and returns their index positions.
     * Index positions that shouldn't be ignored either omitted (index by
     * absence in the returning list) or added in the list to be handled
     * "normally" as in other attributes.
     * 
     * @param startElement
     * @param field
     * @param nodeVals
     * @return LinkedList<Integer>
     */
    private LinkedList<Integer> processXsiNilAttr(StartElement startElement,
                                                  NSField field, 
                                                  CValues nodeVals) {
        // A field that is not nillable leaves xsi:nil attributes as ordinary attributes.
        if (field != null && !field.isNillable()) {
            // Request document field/def node/use field is not nillable.
            // Ignore xsi:nil attribute, pass it as is.
            return null;
        }

        LinkedList<Integer> list = null;
        boolean nonXSIAttr = false;

        /*
         * find all occurrences of xsi:nil attributes, and note the positions
         * (0-based index)
         */
        Iterator<Attribute> attributes = startElement.getAttributes();
        Attribute firstXsiNilAttribute = null;
		for (int i = 0; attributes.hasNext(); i++) {
            Attribute oneAttribute = attributes.next();
            QName attributeName = oneAttribute.getName();
            String namespaceURI = attributeName.getNamespaceURI();
            String localName = attributeName.getLocalPart();

            if (isXSINilAttr(localName, namespaceURI)) {
                if (list == null) {
                    list = new LinkedList<Integer>();
                    firstXsiNilAttribute = oneAttribute;
                }
                list.add(Integer.valueOf(i));
            } else {
                nonXSIAttr = true;
            }
        }

        if (list == null) {
            // nothing to do, no xsi:nil attribute at all
            return null;
        }
        // Only the first xsi:nil attribute's value is checked; any value other than true, 1, false
        // or 0 leaves all of them as ordinary attributes.
        String nodeValue = firstXsiNilAttribute.getValue();
        if (!("true".equals(nodeValue) || "1".equals(nodeValue) ||
              "false".equals(nodeValue) || "0".equals(nodeValue))) {
            // Invalid value of nil attribute, ignore nil attribute(s), pass them
            // as is (or their value instead).
            return null;
        }
        /*
         * At this point, list contains all positions of attributes to ignore.
         * Consider if these attributes shall actually be ignored, or added to
         * the output collection. This depends on: - It is xsi:nil/absent
         * without "*body" and it has non-xsi:nil attributes -> invisible
         * attributes - It is xsi:nil/absent with "*body" -> explicitly ignore
         * xsi:nil (remove it from list, treat as any other attribute)
         */
        if (("true".equals(nodeValue) || "1".equals(nodeValue)) &&
            nodeVals.hasBody()) {
            // => add xsi:nil explicitly, only checks the first value of nil
            // attr.
            return null;
        } else if (("true".equals(nodeValue) || "1".equals(nodeValue)) &&
                   !nodeVals.hasBody()) {
            // If the element has "invisible attributes", pass the nil
            // attribute as is; otherwise flag the node as nil.
            if ((field == null && nonXSIAttr) ||
                (field != null && field instanceof NSRecord &&
                 !hasStarBodyField(field) && nonXSIAttr)) {
                // Explicitly ignore nil attribute
                return null;
            } else {
                nodeVals.setHasNil(true);
            }
        } else if (("false".equals(nodeValue) || "0".equals(nodeValue)) &&
                   !nodeVals.hasBody()) { // => ignore value
            // do nothing: would explicitly ignore xsi:nil here
        } else if (("false".equals(nodeValue) || "0".equals(nodeValue)) &&
                   nodeVals.hasBody()) { // => exception state
            // do nothing
        }
        // The returned positions are skipped by addAttributes; a false or 0 value is skipped
        // without marking the node nil.
        return list;
    }

    private boolean hasStarBodyField(NSField nsField) { // for treatXsiNilAsNull treatment: DEF record contains *body
														// field
        if (nsField == null)
            return false;
        if (nsField.getType() != NSField.FIELD_RECORD
                && nsField.getType() != NSField.FIELD_RECREF)
            return false;
        return getFieldByName(nsField, "*body") != null;
    }

    private boolean isXSIAttr(String namespaceURI) { // namespaces in which the xsi:nil attribute is contained
        return ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceURI) ||
                "http://www.w3.org/2000/10/XMLSchema-instance".equals(namespaceURI));
    }

    private boolean isXSINilAttr(String localName, String namespaceURI) {
        if (!isXSIAttr(namespaceURI))
            return false;
        return "nil".equals(localName) || "null".equals(localName);
    }

    private NSField getNsRecordChild(NSField nsField, StartElement startElement) {
        if (nsField == null) return null;
		if (nsField.getType() == NSField.FIELD_RECREF) {
            NSRecordRef nsRecordRef = (NSRecordRef) nsField;
            nsField = nsRecordRef.getNSRecord();
        }

        if (nsField.getType() == NSField.FIELD_RECORD) {
            QName elementName = startElement.getName();
            // The child field is first looked up by its mapped prefixed name; a match on the local
            // part alone must also share the element's namespace.
            NSField nsChild = getFieldByName(nsField, getFullName(elementName));
            if (nsChild != null) {
                return nsChild;
            }
            nsChild = getFieldByName(nsField, elementName.getLocalPart());
            if (nsChild != null) {
                String namespaceURI = getNamespaceURI(elementName);
                if (namespaceURI != null
                        && nsChild.getXmlNamespace() != null
                        && namespaceURI.equals(nsChild.getXmlNamespace().toString())) {
                    return nsChild;
                }
            }
        }
        return null;
    }

    /**
     * Get the "full name" (namespace prefix-qualified name) from a QName.
     * 
     * @param elementName - 
     * @return The namespace prefix-qualified name or blank string if unable
     *         to obtain.
     */
    private String getFullName(QName elementName) {
        if (elementName == null)
            return null;
        String localName = elementName.getLocalPart();
        String origPrefix = elementName.getPrefix();
        String namespaceURI = elementName.getNamespaceURI();

        String fullName = getUserNodeName(namespaceURI, origPrefix, localName);
        if (fullName == null)
            fullName = "";
        return fullName;
    }

    /**
     * Get the namespace prefix-qualified Name from an NSField Field. This
     * mapping is done via the prefix nsDecls.
     * 
     * @param node
     * @return String - the namespace prefix-qualified name.
     */
    private String getFullName(NSField node) {
        if (node == null || node.getName() == null) {
            return "";
        } else if (node.getName().indexOf(":") != -1) {
            return node.getName();
        }

        StringBuffer sb = new StringBuffer();
        Name nName = null;

        // The prefix comes from the URI-to-prefix mapping built from nsDecls; without a mapping
        // the bare field name is used.
        if (node.getXmlNamespace() != null) {
           nName = 
                (Name) ValuesEmulator.get(uriDecls, node.getXmlNamespace().toString());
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
     * Helper for mapping from the document namespace and prefix to a fully
     * qualified name local to the tmp pipeline.
     * 
     * @param namespaceURI
     * @param origPrefix
     * @param localName
     * @return String - for the mapped User defined full name.
     */
    private String getUserNodeName(String namespaceURI, String origPrefix,
            String localName) {
		String userPrefix = getUserPrefix(namespaceURI, origPrefix);
		if (userPrefix == null || userPrefix.trim().length() == 0) {
            return localName;
        } else {
            return Strings.cat(userPrefix, ":", localName);
        }
    }

    /**
     * Helper for mapping from the document namespace prefix to a local
     * namespace for the pipeline/utility pipeline. If no mapping takes place,
     * then the original prefix is returned.
     * 
     * @param namespaceURI - original namespaceURI
     * @param origPrefix - original Prefix
     * @return namespace mapped prefix (if no mapping -> original prefix)
     */
    private String getUserPrefix(String namespaceURI, String origPrefix) {
        Name newPrefix = null;
		if (namespaceURI != null && namespaceURI.trim().length() > 0) {
            newPrefix = (Name) ValuesEmulator.get(uriDecls, namespaceURI);
        }
		// Namespaces missing from nsDecls keep the document's own prefix, so the key can vary with
		// the input's prefixes.
		if (newPrefix == null) {
            return origPrefix;
        }
        return newPrefix.toString();
    }

	private NSField getFieldByName(NSField nsField, String fieldName) {
                NSField childField = null;
                if (fieldName != null && nsField != null &&
                        nsField instanceof NSRecord) {
			NSRecord nsRecord = (NSRecord) nsField;
                        childField = nsRecord.getFieldByName(fieldName);
                        // Web service coders also try the decoded QName form of the name when the
                        // direct lookup fails.
                        if (childField == null && isInvokedFromWSCoder) {
                    childField = nsRecord.getFieldByName(XMLUtils.decodeQName(fieldName));
				}
			}
                return childField;
	        }

	/**
	 * Releases the collect cursor opened in init; it is not reset if close is called again.
	 */
	public void close() throws XMLStreamException {
        if (nodeCollectCursor != null)
            this.nodeCollectCursor.destroy();
	}

	public void flush() throws XMLStreamException {
	}

	public NamespaceContext getNamespaceContext() {
		return null;
	}

	public String getPrefix(String prefix) throws XMLStreamException {
		return null;
	}

	public void setDefaultNamespace(String arg0) throws XMLStreamException {
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
	}
}
