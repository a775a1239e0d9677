package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.w3c.dom.NodeList;

/**
 * A utility class with methods useful for SOAP coders.
 */
@SuppressWarnings("deprecation")
public class SoapUtil {

    private final static String ITEM = "Item";
    private final static String ARRAY_OF = "ArrayOf";
    /**
     * Item names are built as "ArrayOf" + type + "Item", for example "ArrayOfstringItem";
     * removeWrappersForArrayTypes recognises wrappers only by that prefix and suffix, so both
     * sides must agree.
     */
    private final static String ARRAY_OF_STRING = ARRAY_OF + "string";
    // make sure never to change the toplevel order of the keys in this array.
    private final static String[] objecttypes = new String[] 
      {"anyType",   "boolean",   "byte",   "string",   "double",    "float", "int",
       "long"   ,   "short",     "dateTime", "byte",    "decimal",   "integer", "base64Binary"};
    
    
    /**

     * Take an IData document and add a next level of wrappers onto array objects
     * @param data  The data to add a wrapper to
     * @param record  The NSField representing the record
     *
     * e.g  before wrapper
     * field1, field2, field3 , arrayvalue1, arrayvalue2, arrayvalue3... 
     *
     * after wrapper
     * field1, field2, newWrapper(arrayvalue1, arrayvalue2, arrayvalue3...)
     *
     * @returns  void
     */
    public static void addWrappersForArrayTypes(IData data, NSField record) {       

        // Either input may be null; the call then does nothing and leaves data unchanged.
        if (data == null || record == null) {
            return ;
        }

        
        // Only records have child fields, so a leaf field ends the recursion here.
        if (!(record instanceof NSRecord)) {
            return;
        }
        NSField [] fields = ((NSRecord)record).getFields();
        
        for (NSField oneField : fields) {
            if (oneField instanceof NSRecord) {
                IDataCursor c = data.getCursor();
                if (c.first(oneField.getName())) {
                    Object o1 = c.getValue();

                    // if the arry value only has 1  single field that starts with  ArrayOf then do outer arrays
                    if (((NSRecord)oneField).getFieldCount() == 1) {
                    
                    
                        NSField arrayField = ((NSRecord)oneField).getField(0);
                        // A lone child that is an array and named "ArrayOf..." marks a wrapper
                        // added by the metadata variant of addWrappersForArrayTypes, so the value
                        // must get a matching extra level.
                        if (arrayField.getDimensions() != NSField.DIM_SCALAR && arrayField.getName().startsWith(ARRAY_OF)) {
                        	if( o1 instanceof String[][]) {
                        		// handle a String[][] value (string table)
                        		
                        		String[][] stringtable = (String[][])o1;
                        		// A string table becomes one IData per row, each holding its row
                        		// under "<ArrayOf name>Item", all placed under the ArrayOf key; a
                        		// 3x2 table yields three documents of two strings each.
                        		IData[] temp = new IData[stringtable.length];
                        		for( int i = 0; i < stringtable.length; i++) {
                        			temp[i] = IDataFactory.create();
                        			String[] stringarray = stringtable[i];
                        			IDataUtil.put(temp[i].getCursor(),  arrayField.getName() + ITEM, stringarray);
                        			
                        		}
                        		IData tempwrapper = IDataFactory.create();
                        		IDataUtil.put(tempwrapper.getCursor(),  arrayField.getName(), temp);
                        		o1 = tempwrapper;
                        		c.setValue(o1);
                        		// The rows are plain strings, so there is nothing deeper to
                        		// recurse into.
                        		continue;
                        	} else {
                        		IData wrapperData = IDataFactory.create();
                        		IDataCursor wrapperDataCursor = wrapperData.getCursor();
                        		// The original value moves one level down, under the array field's
                        		// name.
                        		wrapperDataCursor.insertAfter(arrayField.getName(), o1);
                        		wrapperDataCursor.destroy();
                        		c.setValue(wrapperData);
                        	
	                        
	                        // recursive call to deal with situations like arrayof arrayof simpletype            
	                            if (arrayField instanceof NSRecord) {
	                                // Only document lists are recursed into; other array values
	                                // are already in their final shape.
	                                if (o1 instanceof IData[]){
	                                    IData [] arrayValues = (IData [])o1;
	                                    for(IData eachArrayValue : arrayValues)
	                                        addWrappersForArrayTypes(eachArrayValue, arrayField);
	                                }
	                            }
                            }
                        }
                        // Not an outer array but just recurse again. - 2nd level
                        else {
                            if (arrayField instanceof NSRecord) {
                                if (o1 instanceof IData[]){
                                    IData [] arrayValues = (IData [])o1;
                                    for(IData eachArrayValue : arrayValues)
                                        addWrappersForArrayTypes(eachArrayValue, arrayField);
                                    }
	                            else {
	                                // A single document rather than a list is walked against the
	                                // same outer record.
	                                addWrappersForArrayTypes((IData)o1, oneField);
	                                }
	                         }
                            else {
                                addWrappersForArrayTypes((IData)o1, oneField);
                            }
                        }
                    }
                    else {
                           // Records with several fields get no wrapper and are only descended
                           // into; a value that is not an IData makes this cast throw
                           // ClassCastException.
                           addWrappersForArrayTypes((IData)o1, oneField);
                    }
                }
                // The cursor is released even when the key was absent.
                c.destroy();
            }
            
        }

    }
    
	private static String extractLocalName(NSField field)
	{
		return field != null?
			SoapUtil.extractLocalName(field.getName()):
			null;
	}

	/**
	 * Drops any prefix up to the first colon, so "tns:addr" gives "addr"; a name with no colon, or
	 * null, is returned as is.
	 */
	private static String extractLocalName(String str)
	{
		int colon = 0;
		if (str != null && (colon = str.indexOf(':')) > -1)
			return str.substring(colon + 1);
		return str;
	}

    
   

    /**
     * Inverse of addWrappersForArrayTypes for the data: a wrapper document whose first key is
     * "ArrayOf...Item" is replaced by the array it holds, and an "ArrayOfstring" key holding a
     * String[][] is lifted up as the table.
     */
    public static void removeWrappersForArrayTypes(IData data) {       

        if (data == null) {
            return ;
        }

        Object o = null;
        IDataCursor cursor = data.getCursor();
        while(cursor.next()) {
            o = cursor.getValue();
			if(o instanceof IData[]) {
				IData[] wrongArray = (IData[]) o;
				// A one-element document list is treated as a single document so its wrapper can
				// still be found; the unwrapped element replaces the list in the parent.
				if (wrongArray.length == 1) {
					o = wrongArray[0];
					cursor.setValue(o);
				}
			}
            if (!(o instanceof IData)) {
               continue;

            }
            
            IData idata = (IData)o;
            IDataCursor ic = idata.getCursor();
            Object o1 = null;
            if (ic.first()) {

                String fieldname = ic.getKey();
                if (fieldname.startsWith(ARRAY_OF) && fieldname.endsWith(ITEM)) {
                    o1 = ic.getValue();
                    if (o1 instanceof IData) {
                    	Vector tempV = new Vector();
                    	tempV.add(o1);
                        // Only the run of consecutive keys with the first key's name is collected;
                        // the first different key ends the run, and entries that are not IData are
                        // skipped.
                        while(ic.next() && fieldname.equals(ic.getKey())){
                            fieldname = ic.getKey();
                            Object item = ic.getValue();
                            if (item instanceof IData) {
                            	tempV.add(item);
                            }
                        }
                        
                        // put the collected items into an IData array
                        IData[] vv = new IData[tempV.size()];
                        tempV.copyInto(vv);
                        o1 = vv;
                    }
                }

                // is this a stringtable
                else if (fieldname.equals(ARRAY_OF_STRING)) {
					o1 = ic.getValue();
					// Only a real String[][] counts as a string table; anything else under
					// "ArrayOfstring" is left in place.
					if (!o1.getClass().isArray()
						|| !(o1 instanceof String[][]))
						o1 = null;
				}

            }
            
            ic.destroy();

            // deal with arrays of IData
            if (o1 != null && o1.getClass().isArray()) {
                // The unwrapped array replaces the wrapper document under the same parent key.
                cursor.setValue(o1);
                if (o1 instanceof IData[]){
                    IData [] arrayValues = (IData [])o1;
                    for(IData eachArrayValue : arrayValues)
                        removeWrappersForArrayTypes(eachArrayValue);
                }
            }
            // It's a nested IData or another array that we aren't handle currently 
            else {
                    // No wrapper found, so the nested document is searched for wrappers at deeper
                    // levels.
                    removeWrappersForArrayTypes((IData)o);
            }
            
        }
        
        cursor.destroy();
    }    

    
    /**
     * Take an IData document and add a next level of wrapper onto array objects in the metadata.
     * @param record  The NSField representing the record
     *
     * e.g  before wrapper
     * record[]{field1, field2, field3 , arrayvalue1, arrayvalue2, arrayvalue3...  }
     *
     * after wrapper
     * record[]{field1, field2, newWrapper(record[]{arrayvalue1, arrayvalue2, arrayvalue3...} ) }
     *
     */
    public static void addWrappersForArrayTypes(NSField record, List<String> stringTables, IData nsDecls, ArrayList<NSName> alreadyVisitedFields) {

        // The metadata variant edits the record tree in place, removing each array field and
        // inserting a wrapper record at the same index so field order does not change.
        if (record == null) {
            return;
        }
        if (record instanceof NSRecord) {
            NSField [] fields =  ((NSRecord)record).getFields();
            for (int i=0; i<fields.length; i++) {
                NSField oneField = fields[i];
                // Only array fields get wrapped; every field, array or not, is then recursed into
                // below.
                if (oneField.getDimensions() != NSField.DIM_SCALAR) {
                    ((NSRecord)record).removeField(oneField);
                    NSRecord wrapperRecord = null; 
                    
                    // two-dimensional string field (string table)
                    if ((oneField.getDimensions() == NSField.DIM_TABLE) && (oneField.getType() == NSField.FIELD_STRING) ) {
                        oneField.setDimensions(NSField.DIM_ARRAY);
                        // create an NSRecord that holds the array box
                        // let's give it the type name or when missing use a default
                        if (oneField.getSchemaTypeName() != null) {
                            wrapperRecord = new NSRecord(Namespace.current(), ARRAY_OF + oneField.getSchemaTypeName().getNCName(), 1);
                        } else {
							wrapperRecord = ((oneField.getContentType() != null?
									(new NSRecord(Namespace.current(), ARRAY_OF + SoapUtil.extractLocalName(oneField), 1)):
									(new NSRecord(Namespace.current(), ARRAY_OF_STRING, 1))));
                        }

                        // add the array value(s) to the box
                        wrapperRecord.addField(oneField);

                        // create an NSRecord to hold the record box
                        NSRecord nsr = new NSRecord(Namespace.current(), oneField.getName(), 0);
						nsr.setXmlNamespace(oneField.getXmlNamespace());
                        nsr.setOptional(oneField.isOptional());

                        // add the array box to the record box
                        nsr.addField(wrapperRecord); 

                        // insert the record box at the correct location in the parents array of fields
                        ((NSRecord)record).insertFieldAt(nsr, i);

                        // add the new element name to the list of arrays
                        if (stringTables != null) {
                            // The qualified name is recorded so the XML-to-IData binding can treat
                            // that element as a table, through the "tables" pipeline key.
                            stringTables.add(getFullName(oneField, nsDecls));
                        }
                        
                    }

                    // not doing an outer wrapper array of arrays just wrap the value in a useless record.
                    else {
                        // Other arrays just get a wrapper record that takes over the field's name,
                        // namespace and optional flag.
                        wrapperRecord = new NSRecord(Namespace.current(), oneField.getName(), 0);
                        wrapperRecord.setOptional(oneField.isOptional());
						wrapperRecord.setXmlNamespace(oneField.getXmlNamespace());
                        wrapperRecord.addField(oneField);
                        ((NSRecord)record).insertFieldAt(wrapperRecord, i);
                    }
                    // now give it the correct name. It matters when it's a anon complexType or simpletype
                    String fieldname = null;
                    // The field itself is renamed to the item element name; which parts go into
                    // the name depends on the field type.
                    switch(oneField.getType()) {
                        case 1:
                            if (oneField.getSchemaTypeName() != null){
                                fieldname = ARRAY_OF + oneField.getSchemaTypeName().getLocalName().toString() + ITEM;
                            }
                            else if (oneField.getContentType() != null) {
                                fieldname = ARRAY_OF + SoapUtil.extractLocalName(oneField) + ITEM;
                            }
                            else fieldname=ARRAY_OF_STRING + ITEM;
                            break;
                        case 2:
                            if (oneField.getSchemaTypeName() != null && oneField.getSchemaTypeName().getNamespace() != null){
                                fieldname = ARRAY_OF + oneField.getSchemaTypeName().getNCName() + ITEM;
                            }
                            else {
								fieldname = ARRAY_OF + SoapUtil.extractLocalName(oneField) + ITEM;
                            }
                            break;
                        case 3:
                            switch ( oneField.getJavaWrapperType()) {
                                case 3:
                                    fieldname = ARRAY_OF + SoapUtil.extractLocalName(oneField) + ITEM;
                                    break;
                                default:
                                    // getJavaWrapperType() indexes objecttypes directly, so each
                                    // slot's position is part of the contract; reordering or
                                    // inserting entries renames every wrapped array item. Index 3
                                    // never reaches here because that case takes the field's own
                                    // local name instead.
                                    fieldname = ARRAY_OF + objecttypes[oneField.getJavaWrapperType()]  + ITEM;
                                    break;
                            }
                            
                            break;
                        case 4:
                            // This cast assumes type 4 fields are always NSRecordRef instances.
                            fieldname = ARRAY_OF + ((NSRecordRef)oneField).getTargetName().getNodeName().toString() + ITEM;
                            break;
                    }
                    oneField.setName(fieldname);
					// The renamed item no longer carries its own namespace.
					oneField.setXmlNamespace(null);
                }
 
                if(oneField instanceof NSRecordRef){
                    NSName nsr = ((NSRecordRef)oneField).getTargetName();
                    if(nsr != null){
                        // Each referenced document type is descended into only once, which stops
                        // endless recursion on self-referencing or cyclic types.
                        // alreadyVisitedFields must therefore be non-null whenever a record
                        // reference can occur.
                        if(alreadyVisitedFields.contains(nsr)){
                            continue;
                        }else{
                            alreadyVisitedFields.add(nsr);
                        }
                    }
                }
                addWrappersForArrayTypes(oneField, stringTables, nsDecls, alreadyVisitedFields);
            }
        }         

    }

    /**
     * Get the full name with the prefix for the given node. If the given node is {namespaceURI} localName,
     * then it will find the corresponding prefix in the IData nsDecls which records the current namespace declarations
     * and combine it with the node.getName() to reconstruct qname and then return qname.
     * <p>
     * This is useful when you want to get name(ns:localName form) after resolving wsdl definition over several wsdl
     * and imported wsdls to be able to modularize your client application. For example, if ws proxy is wsdl first client
     * application, if the binding is as follows,
     * <code>
     * &lt;soapbind:body 
     *      namespace=&quot;http://ws.cdyne.com/CheckCreditCardAddressInformation&quot;
     *      use=&quot;literal&quot;&gt;
     *  &lt;/soapbind:body&gt;
     * </code>
     * , there will be a new namespace declaration as xmlns:pfx22=&quot;http://ws.cdyne.com/CheckCreditCardAddressInformation&quot;.
     * If you call getFullName for the node with the given namespace and name &quot;address&quot;,
     * it will return &quot;pfx22:address&quot;. If there is no namespace for the node, it will return name;
     * </p>
     * 
     * @param node
     * @return String name in ns:localName form. If the node is null, the empty string will be returned.
     */
    private static String getFullName(NSField node, IData nsDecls) {
        if (node == null)
            return "";
        
        // A name that already has a prefix is returned unchanged.
        if (node.getName().indexOf(":") != -1) {
            return node.getName();
        }
        
        StringBuffer sb = new StringBuffer();
 
        Name nName = null;
        
        if (node.getXmlNamespace() != null)
            nName = (Name) IDataUtil.get(nsDecls.getCursor(), node.getXmlNamespace().toString());
        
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
     * Accepts XML in DOM form and returns an IData based on how
     * the server serializes a soap request/response.
     *
     * @param xmlNode The XML to be converted.
     *
     * @return an IData representation of the XML.
     */
    public static IData convertXMLToIData(Object xmlNode) throws Exception {
        // These overloads use the plain SOAP coder path, while the five-argument public overload
        // always selects the web services coder.
        return convertXMLToIData(xmlNode, null, false, false, false, null);
    }

    /**
     * Accepts XML in DOM form and returns an IData based on how
     * the server serializes a soap request/response.
     *
     * @param xmlNode The XML to be converted.
     * @param metadata The NSRecord describing the schema of the given XML.
     *
     * @return an IData representation of the XML.
     */
    public static IData convertXMLToIData(Object xmlNode, NSRecord metadata) throws Exception {
        return convertXMLToIData(xmlNode, metadata, false, false, false, null);
    }

    /**
     * Accepts XML in DOM form and returns an IData based on how
     * the server serializes a soap request/response.
     *
     * @param xmlNode The XML to be converted.
     * @param metadata The NSRecord describing the schema of the given XML.
     * @param isProviderSideCoder True if this util method is being called from an Axis
     * (or similar) platform's provider.  False, otherwise.
     * @param isWsdlFirstProvider Whether wsdl first clients exist.
     * @param stringTables vector used to store the string tables
     *
     * @return an IData representation of the XML.
     */
    public static IData convertXMLToIData(Object xmlNode, NSRecord metadata, 
        boolean isProviderSideCoder, boolean isWsdlFirstProvider, Vector<String> stringTables) throws Exception {
        return convertXMLToIData(xmlNode, metadata, true, isProviderSideCoder, isWsdlFirstProvider, stringTables);
    }    

    private static IData convertXMLToIData(Object xmlNode, NSRecord metadata, boolean isWebServicesCoder, 
        boolean isProviderSideCoder, boolean isWsdlFirstProvider, Vector<String> stringTables) throws Exception {

        //build the pipeline
        IData pipelineData = buildPipelineForXMLToIDataService(metadata, stringTables);

        DocumentToRecordService dtrs = null;

        if (isWebServicesCoder) { //dealing with web services coder
            dtrs = new DocumentToRecordService(pipelineData, false, true, isProviderSideCoder, isWsdlFirstProvider);
        } else { //dealing with normal SOAP coder
            dtrs = new DocumentToRecordService(pipelineData, false);
        }
        //invoke the bind method to get the IData
        dtrs.setIsXTD(true);
        Object documentObj = dtrs.bind(xmlNode);
        IData document = (IData)documentObj;

        // A bind result of null becomes an empty document, so callers never get null back.
        if (document == null) {
            return IDataFactory.create();
        }

        return document;
    }

    private static IData buildPipelineForXMLToIDataService(NSRecord metadata,
        Vector<String> stringTables) {
        
        IData pipelineData = IDataFactory.create();
        IDataCursor cursor = pipelineData.getCursor();
        IDataUtil.put(cursor, "mixedModel", "true");
        IDataUtil.put(cursor, "treatXsiNilAsNull", "true");

        // The tables key is added only when there are entries; an empty vector leaves it out.
        if (stringTables != null && stringTables.size() > 0) {
			String[] tables = new String[stringTables.size()];
			stringTables.copyInto(tables);
            IDataUtil.put(cursor, "tables", tables);
		}
		
        // With metadata, array shapes follow the schema; without it, the binder must infer arrays
        // itself, so makeArrays is turned on.
        if (metadata != null) {
            IDataUtil.put(cursor, "documentTypeName", metadata);
            IDataUtil.put(cursor, "makeArrays", "false");
        } else {
            IDataUtil.put(cursor, "makeArrays", "true");
        }

        IDataUtil.put(cursor, "useNamespacesOfDocumentType", "true");

        return pipelineData;
    }

    /**
     * Accepts an IData instance and an associated NSRecord with metadata and
     * produces a com.wm.lang.xml.Document representing a serialized SOAP
     * request/response.
     *
     * @param data contains the data to be serialized to XML.   
     * @param encoding Identifies the desired encoding for the generated
     * XML.  If null the current default file encoding is used.       
     *
     * @return the XML Document holding the serializated input data.
     */
    public static ElementNode convertIDataToXMLNode(IData data, String encoding) throws Exception {
        // With no metadata, the serializer writes the document from the data alone.
        return convertIDataToXMLNodeInternal(data, null, false, false, false, encoding);
    }

    /**
     * Accepts an IData instance and an associated NSRecord with metadata and
     * produces a com.wm.lang.xml.Document representing a serialized SOAP
     * request/response.
     *
     * @param data contains the data to be serialized to XML.         
     * @param metadata  The NSRecord or NSRecordRef describing the schema of the
     * given IData that is to be serialized to XML.      
     * @param encoding Identifies the desired encoding for the generated
     * XML.  If null the current default file encoding is used.       
     *
     * @return the XML Document holding the serializated input data.
     */
    public static ElementNode convertIDataToXMLNode(IData data, NSRecord metadata, 
    					String encoding) throws Exception {
        return convertIDataToXMLNodeInternal(data, metadata, false, false, false, encoding);
    }

    /**
     * Accepts an IData instance and an associated NSRecord with metadata and
     * produces a com.wm.lang.xml.Document representing a serialized SOAP
     * request/response.
     *
     * @param data contains the data to be serialized to XML.         
     * @param metadata  The NSRecord or NSRecordRef describing the schema of the
     * given IData that is to be serialized to XML.
     * @param isProviderSideCoder True if this util method is being called from an Axis
     * (or similar) platform's provider.  False, otherwise.
     * @param isWsdlFirstProvider Whether wsdl first clients exist.
     * @param encoding Identifies the desired encoding for the generated
     * XML.  If null the current default file encoding is used.       
     *      
     * @return the XML Document holding the serializated input data.
     */
    public static ElementNode convertIDataToXMLNode(IData data, NSRecord metadata, 
        boolean isProviderSideCoder, boolean isWsdlFirstProvider, 
        String encoding) throws Exception {
        return convertIDataToXMLNodeInternal(data, metadata, true, isProviderSideCoder, isWsdlFirstProvider, encoding);
    }    

    private static ElementNode convertIDataToXMLNodeInternal(IData data, NSRecord metadata, 
       boolean isWebServicesCoder, boolean isProviderSideCoder, boolean isWsdlFirstProvider, 
       String encoding) throws Exception {
        IData pipelineForIDataToXMLService = buildPipelineForIDataToXMLService(data, metadata);

        String xmlData = convertIDataToXMLString(pipelineForIDataToXMLService, isWebServicesCoder, isProviderSideCoder, isWsdlFirstProvider);
        
        //now convert the XML to a Document and execute the decoder.
        return xmlStringToXMLNode(xmlData, encoding);
    }    

    private static String convertIDataToXMLString(IData pipelineForIDataToXMLService, boolean isWebServicesCoder,
        boolean isProviderSideCoder, boolean isWsdlFirstProvider) throws Exception {
        String xmlData = null;
        if (isWebServicesCoder) {
            //pass in a null service error map - this will cause all service errors to throw ServiceExceptions
            //and will utilize the added pipeline name value pairs for webServices serialization
            xmlData = RecordToDocumentService.getDocument(pipelineForIDataToXMLService, false, true, 
                isProviderSideCoder ,isWsdlFirstProvider, null);
        } else {
            xmlData = RecordToDocumentService.getDocument(pipelineForIDataToXMLService, false);
        }
        return xmlData;
    }

    private static ElementNode xmlStringToXMLNode(String xmldata, String encoding) 
        throws WMDocumentException, Exception {
        Document node = null;

        //instantiate and populate the bodyDocument(XML Instance) variable
        //use the document class to hold the data
        //first parse the XML into a document node that is then used as input to the decoder
        if (encoding == null) {
			// With no encoding given, the platform file encoding is used, mapped to its IANA name.
			encoding = EncUtil.getFileEncoding();
		}
		
        node = new Document(xmldata, null, EncodingNames.getIANAName(encoding), false, true);

        //now complete load the Document.  Load the entire document 
        node.completeLoad();
        
        // Only the first element is returned; anything else at the top level of the document is
        // dropped.
        return (ElementNode)node.getFirstElement();
    }
    
    
    /**
     * Accepts an IData instance and an associated NSRecord with metadata and
     * produces a com.wm.lang.xml.Document representing a serialized SOAP
     * request/response.
     *
     */
    public static OMElement convertIDataToAxiomNode(IData data) throws Exception {
        return convertIDataToAxiomNode(data, null, false, false, false, null);
    }

    /**
     * Accepts an IData instance and an associated NSRecord with metadata and
     * produces a com.wm.lang.xml.Document representing a serialized SOAP
     * request/response.
     *
     */
    public static OMElement convertIDataToAxiomNode(IData data, NSRecord metadata) throws Exception{
        return convertIDataToAxiomNode(data, metadata, false, false, false, null);
    }

    /**
     * Accepts an IData instance and an associated NSRecord with metadata and
     * produces a com.wm.lang.xml.Document representing a serialized SOAP
     * request/response.
     *
     * @param data contains the data to be serialized to XML
     * @param metadata this NSRecord holds the correct schema/metadata representation
     * for the IData input.
     * @param isProviderSideCoder True if this util method is being called from an Axis
     * (or similar) platform's provider.  False, otherwise.
     * @param isWsdlFirstProvider Whether wsdl first clients exist.
     * @param soapVersion String version of Soap to be serialized.
     *
     * @return the XML Document holding the serializated input data.
     */
    public static OMElement convertIDataToAxiomNode(IData data, NSRecord metadata, 
        boolean isProviderSideCoder, boolean  isWsdlFirstProvider, 
        String soapVersion) throws Exception{
        return convertIDataToAxiomNode(data, metadata, true, isProviderSideCoder, isWsdlFirstProvider, soapVersion);
    }

    private static  OMElement convertIDataToAxiomNode(IData data, NSRecord metadata, 
        boolean isWebServicesCoder, boolean isProviderSideCoder, 
        boolean  isWsdlFirstProvider, String soapVersion) throws Exception{

        IData pipelineForIDataToXMLService = buildPipelineForIDataToXMLService(data, metadata);

        OMDocument axiomDocument = null;
        //now just get the Axiom Document using the same approach as before
        if (isWebServicesCoder) {
            //pass in a null service error map - this will cause all service errors to throw ServiceExceptions
            //and will utilize the added pipeline name value pairs for webServices serialization
            axiomDocument = RecordToDocumentService.getAxiomDocument(pipelineForIDataToXMLService,
                    false, true, isProviderSideCoder, isWsdlFirstProvider, soapVersion, null);
        } else {
            // The plain coder path always passes false for the web services flags, whatever the
            // caller supplied.
            axiomDocument = RecordToDocumentService.getAxiomDocument(pipelineForIDataToXMLService,
                    false, false, false, false, soapVersion, null);
        }

        if (axiomDocument != null) {
            return axiomDocument.getOMDocumentElement();
        }
        // Returns null when the serializer produces no document.
        return null;
    }

    private static IData buildPipelineForIDataToXMLService(IData data, NSRecord metadata) {
        //place the data into the pipeline with the required document key
        IData docToStr = IDataFactory.create();
        IDataCursor docToStrCursor = docToStr.getCursor();
        IDataUtil.put(docToStrCursor, "document", data);
        IDataUtil.put(docToStrCursor, "addHeader", "true");
        IDataUtil.put(docToStrCursor, "encode", "true");

        //need to tell DocumentService that I want this generate required tags
        IDataUtil.put(docToStrCursor, "generateRequiredTags", "true");

        // Nil tags are generated unless the property is set to something other than true; they
        // also need an xsi prefix declaration, or the nil attributes cannot be written.
        if(Boolean.parseBoolean(Config.getProperty("true", "watt.server.SOAP.generateNilTags"))){
        	IDataUtil.put(docToStrCursor, "generateNilTags", "true");
        	//Also need to specify the xsi here else it will not be generated
        	IData nsDeclsObj = IDataFactory.create();
        	IDataCursor nsDeclsObjCur = nsDeclsObj.getCursor();
        	IDataUtil.put(nsDeclsObjCur, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
        	IDataUtil.put(docToStrCursor, "nsDecls", nsDeclsObj);
        }
        IDataUtil.put(docToStrCursor, "useNamespacesOfDocumentType", "true");

        if (metadata != null) {
            // A record reference is resolved to the record it points to before being handed to the
            // serializer.
            if (metadata instanceof NSRecordRef) {
                IDataUtil.put(docToStrCursor,"documentTypeName", ((NSRecordRef)metadata).getNSRecord());                
            } else {
                IDataUtil.put(docToStrCursor,"documentTypeName", metadata);                
            }
        }
        return docToStr;
    }
        
    
    /**
     * Convert the given QName into String representation of Flow Name.
     * 
     * @param qName  fully qualified name
     * @return String representation of Flow Name, or null if corresponding Flow Name can't be found from the given QName.
     * @throws Exception
     */
    public static String getNSRecordNameFromQName(QName qName) throws Exception{
        if(qName == null) return null;   

        NSName nsName = UIDRegistry.find(qName);

        // Returns null when the QName is unknown, or when it names a node that is not an NSRecord.
        if(nsName == null) return null;

        NSNode node = Namespace.current().getNode(nsName);

        String nsRecordName = null;

        if(node != null && node instanceof NSRecord && node.getNSName() != null){
            nsRecordName = node.getNSName().toString();
        }else{
            return null;
        }
        return nsRecordName;
    }


    /**
     * Make sure the namespace prefix in name space decs is unique
     * 
     * @param nsDecls  ethe namespace declaration in the existing doc
     * @param namespacePrefix     the namespace prefix to be munged
     */
    public static String mungePrefix(IData nsDecls, String namespacePrefix) {

        if (namespacePrefix == null || nsDecls == null)  {
            return namespacePrefix;
        }

        IDataCursor c = nsDecls.getCursor();
        int i = 1;
        // Each clash appends a further suffix to the name already built, so if "ns" and "ns_1" are
        // both taken the result is "ns_1_2", not "ns_2".
        while (c.first(namespacePrefix)) {
            namespacePrefix = namespacePrefix + "_" + i++;
        }
        
        return namespacePrefix;
    }

    /**
     * The block of code constructs the CoderConstants.STYLE_USE emunn with the
     * style and USE which are passed in. This is done so that the combination of
     * style/use can be identified at a later point.
     * 
     * @param style
     *            String SOAP style i.e. rpc or document
     * @param use
     *            String SOAP use i.e. encoded or literal
     * 
     * @return CoderConstants.STYLE_USE This emunn returns reference to the
     *         appropriate style/use combination which is used to identify
     *         styles/use at later point
     */

    public static final CoderConstants.STYLE_USE deriveStyleAndUse(String style, String use) {
        // The values are joined with an underscore and looked up by enum name; the case must match
        // the constant exactly, and an unknown pair throws IllegalArgumentException.
        return CoderConstants.STYLE_USE.valueOf(style + "_" + use);
    }

    /**
     * This function extractes the style/use out of the STYLE_USE reference.
     * Reverses function of deriveStyleAndUse.
     * 
     * @param styleAndUse
     * 
     * @return String[] where String[0] will be SOAP Style and String[1] will be
     *         SOAP use.
     */
    public static final String[] extractStyleAndUse(CoderConstants.STYLE_USE styleAndUse) {
        String str = styleAndUse.name();
        StringTokenizer tokens = new StringTokenizer(str, "_");
        // Assumes the enum name has exactly two parts around a single underscore; a name with
        // fewer tokens throws NoSuchElementException.
        return new String[] { tokens.nextToken(), tokens.nextToken() };
    }

    /**
     * Checks if SoapRPC.debug debug flag is set... If this flag is set, we debug statements is SOAPRPC exectuted.
     * @return
     */
    public static final boolean isDebug() {
        return Boolean.valueOf(System.getProperty("watt.server.SoapRPC.debug", "false"));
    }


    public static NSRecord wrapRecord(NSRecord recordTobeWrapped, String prefix, String localName,
            String namespaceURI) {
        String wrapperFieldName = "";
        // When the record's own namespace matches namespaceURI, the prefix is taken from the
        // record's prefixed name and overrides the caller's prefix.
        if ((recordTobeWrapped.getName() != null) && (namespaceURI != null)) { 
            if(recordTobeWrapped.getXmlNamespace() != null){
                if(namespaceURI.equals(recordTobeWrapped.getXmlNamespace().toString())){
                    String recordName = recordTobeWrapped.getName();
                    if (recordName.indexOf(':') > 0){
                        prefix = recordName.substring(0, recordName.indexOf(':'));
                    }
                }
            }
        }       
        
        // A null or blank prefix leaves the wrapper name unqualified.
        if (prefix == null || prefix.trim().length() == 0){
            wrapperFieldName = localName;
        }else{
            wrapperFieldName = Strings.cat(prefix, ":", localName);
        }

        NSRecordRef wrappedMetadata = new NSRecordRef(Namespace.current(), wrapperFieldName,
                recordTobeWrapped, 0);
        // An empty URI is treated the same as no namespace.
        if((namespaceURI != null) && !namespaceURI.equals("")){
            wrappedMetadata.setXmlNamespace(Name.create(namespaceURI));
        }
        NSRecord rootElementRecord = new NSRecord(Namespace.current());

        rootElementRecord.addField(wrappedMetadata);

        return rootElementRecord;
    }

    /**
     * Unwrap the given root wrapper element.
     * 
     * @param wrapperElement
     *            ElementNode which represents root wrapper element.
     * @return
     */
    public static final ElementNode unwrapElement(ElementNode wrapperElement) {
        if (wrapperElement == null)
            return null;

        Node childNode = null;
        ElementNode firstChildElement = null;
        NodeList children = wrapperElement.getChildNodes();
        // Returns the first element child, or null if there is none. Every element child receives
        // copies of the wrapper's own namespace declarations so it stays valid once the wrapper is
        // removed.
        if (children != null && children.getLength() > 0) {
            childNode = (Node) children.item(0);

            try {
                while (childNode != null) {
                    // element node
                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        if (firstChildElement == null)
                            firstChildElement = (ElementNode) childNode;

                        NamespaceDecl nextNSDecl = wrapperElement.getFirstNamespaceDecl();
                        // The loop stops at the first declaration owned by another node, so only
                        // declarations made directly on the wrapper are copied.
                        while ((nextNSDecl != null) && (nextNSDecl.getOwner() == wrapperElement)) {
                            ((ElementNode) childNode).assignNamespaceDecl(nextNSDecl
                                    .getPrefixWm(), nextNSDecl.getUri());
                            nextNSDecl = nextNSDecl.getNext();
                        }

                    }
                    childNode = childNode.getNextSiblingWm();
                }
            } catch (WMDocumentException e) {
                throw new SoapCoderRuntimeException(e);
            }
            return firstChildElement;
        }
        return null;
    }
    
    /**
     * Get the SOAP Action attribute from the content-type string.
     */
    public static String getSoapAction(String cTypeStr) throws ParseException {
        // An invalid Content-Type throws ParseException; a missing action parameter returns null.
        ContentType cType = new ContentType(cTypeStr);
        return cType.getParameter("action");
	}
    
    /**
     * Trim leading and trailing quotes from the given SoapAction and returns the trimmed value.
     * 
     * @param soapAction
     * @return
     */
    public static String trimSoapAction(String soapAction)
    {
        if (soapAction == null)
            return null;

        // At most one quote is removed from each end, and the rest is trimmed afterwards.
        if (soapAction.startsWith("\""))
            soapAction = soapAction.substring(1);
        
        if (soapAction.endsWith("\"")) {
            soapAction = soapAction.substring(0, soapAction.length()-1);
        }

        soapAction = soapAction.trim();
        // A value that is empty after trimming is returned as null, so "\"\"" and blank input both
        // give null.
        return ( (soapAction.length() == 0) ? null : soapAction );
    }
    
}
