/*
 * Converts between IData pipelines and SOAP RPC-encoded XML, in both directions. Encoding runs
 * through encodeAsStream. It writes either the envelope with a root tag or a header wrapper
 * element, then builds an encode Context with a style encoder. Each pipeline key then goes through
 * one of two paths: keys that match a field of the output record take the schema-driven path
 * (computePrimaryType and computeSecondaryType), and all other keys take the class-driven path
 * (computeType). Decoding builds a decode Context, feeds every element to a StyleDecoder
 * recursively, and then resolves forward multi-references, turning values into strings where the
 * record says so. The instance flags (legacy call, provider side, WSDL-first, root,
 * rootElementName) are copied into each Context, so they must be set before encode or decode is
 * called.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.ArrayType;
import com.wm.soap.coder.ArrayTypeParser;
import com.wm.soap.coder.Context;
import com.wm.soap.coder.EncodingRegistry;
import com.wm.soap.coder.EncodingStyles;
import com.wm.soap.coder.IComplexTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.soap.coder.ITypeCoder;
import com.wm.soap.coder.ProcessingState;
import com.wm.soap.coder.SchemaUtil;
import com.wm.soap.coder.SoapCoderException;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.SoapConstants;
import com.wm.soap.coder.SoapForwardRef;
import com.wm.soap.coder.StyleDecoder;
import com.wm.soap.coder.StyleEncoder;
import com.wm.soap.coder.TypeInformation;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.soap.encoding.CharacterCoder;
import com.wm.soap.encoding.XOPObjectCoder;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.XMLUtils;
import com.wm.util.XOPObject;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.ValuesCodable;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * SoapCoder implements the SOAP encoding rules.
 * 
 */

public class SoapCoder extends IDataCoder implements ISoapCoder {
	
	private static final boolean debug = false;
	private static final boolean debug2 = false;
	private static final boolean debugDecode = false;
	private static final boolean debugNS = false;
	private static final boolean debugVerbose = false;
   
    /**
     * Static, so it is shared by all instances; encodeAsStream and decode re-read it from a system
     * property on each call, and the other debug paths test it.
     */
    private static boolean debugSoap = false;

	/**
	 * Read only when a body is encoded; header encoding never writes a declaration.
	 */
	private boolean _useXMLDeclaration = true;
	/**
	 * Picks the writer's charset (UTF8 or _fileEncoding) and which form of XML declaration is
	 * written, so the declared and actual encodings agree.
	 */
	private boolean _useUTF8 = true;
	/**
	 * Starts from the server config in the constructor. When true, each value whose class is in
	 * MUTABLE_TYPES gets an id on first sight, and later sightings of the same object are written
	 * as href references instead of being written again.
	 */
	private boolean _useMultiReferences = true;
    private boolean _makeItPretty = true;
    private boolean _useSoapBlankMessage = false;
	/**
	 * Used for the writer and the declaration only when _useUTF8 is false, and for the generic
	 * header conversion.
	 */
	private String _fileEncoding;
    private String _protocol;
    /**
     * Used for the body root tag, for parsing array types, as the namespace fallback when type
     * names are made, and as the root of the decode context.
     */
    private QName root;
    /**
     * When set, header encoding wraps the values in this element. Non-legacy decodeNode overwrites
     * it with each body entry's namespace and an empty local name.
     */
    private QName rootElementName;
    /**
     * Passed to the encode context as the nominated URI, and only for body encoding.
     */
    private Name aURI;
    private boolean wsdlFirstProvider;
	private boolean wsdlFirstProviderCreatedFromISGeneratedWSDL;
	/**
	 * Switches computeSecondaryType to context-created type names. encodeAsStream only ever sets
	 * it to true, so once set it stays set for later calls on the same instance.
	 */
	private boolean useSecondryType;
	/**
	 * Read once in the constructor from a system property that defaults to false; it is one of the
	 * conditions for turning on useSecondryType.
	 */
	private boolean configSecondryType;
	
    public boolean isWsdlFirstProvider() {
		return wsdlFirstProvider;
	}

	public void setWsdlFirstProvider(boolean isWsdlFirstProvider) {
		this.wsdlFirstProvider = isWsdlFirstProvider;
	}
	
    public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL() {
		return wsdlFirstProviderCreatedFromISGeneratedWSDL;
	}

	public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(
			boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL) {
		this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
	}

	private boolean providerSideCoder = false;
    /**
     * Defaults to true. It selects the legacy rules for accessor names, type names and unmatched
     * record keys.
     */
    private boolean legacyCall = true;

	/**
	 * Root tag used for the body when no root QName is passed in.
	 */
	private static final QName _defaultRoot = SoapConstants.DEFAULT_ROOT;
	/**
	 * Style whose encoder is registered first and used for every key that has no field style of
	 * its own.
	 */
	private static final Name _defaultEncodingStyle = SoapConstants.DEFAULT_ENCODING_STYLE;

	/**
	 * The leading spaces indent the root tags inside the Body element of the written envelope.
	 */
	private static final String LESS_THAN="      <";
	private static final String LESS_THAN_ENDTAG="\n      </";
	private static final String GREATER_THAN=">";
	private static final String GREATER_THAN_AND_NEW_LINE=GREATER_THAN+"\n";
	private static final String COLON=":";
	private static final String EXPLICIT_NAMESPACE_PREFIX="ser-root";
	private static final String EXPLICIT_NAMESPACE_DECL_PREFIX=" xmlns:";
	private static final String EQUALS_QUOTE="=\"";
	// fixed markup length of a namespaced open tag, used to size the buffer
	private static final int OPENTAG_DEAD_LENGTH=12;
	private static final String QUOTE="\"";

	private static final String XML_DECLARATION="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
	private static final String XML_DECLARATION_OPEN_TAG="<?xml version=\"1.0\" encoding=\"";
	private static final String XML_DECLARATION_CLOSE_TAG="\" ?>\n";
	/**
	 * Pipeline key whose value names the concrete document type of a generic document field. It
	 * drives getStarDocumentTypeField, and encodeRecord leaves it out of the output.
	 */
	private static final String STAR_DOC_TYPE = "*doctype";
	/**
	 * Together with SOAP_NS this reads the SOAP-ENV:encodingStyle attribute of each decoded
	 * element.
	 */
	private static final Name ENCODING_STYLE = Name.create("encodingStyle");

	private static final Name SOAP_NS=Name.create("http://schemas.xmlsoap.org/soap/envelope/");
	private static final QName SOAP_BODY=QName.create(SOAP_NS,Name.create("Body"));

	/**
	 * Multi-reference tracking looks up the exact runtime class of a value here, so subclasses of
	 * a listed class take part only if they are listed themselves.
	 */
	private static final MutableTypes MUTABLE_TYPES = new MutableTypes();
	/**
	 * Codes shared by computeType (untyped values) and computePrimaryType (field-driven values).
	 * TYPE_HREF is package visible and stands for a value already written under an id.
	 */
	private static final int TYPE_NULL = 0;
	private static final int TYPE_OBJECT_ARRAY = 1;
	private static final int TYPE_CLASS = 2;
	private static final int TYPE_IDATA = 3;
	static final int TYPE_HREF = 4;
	private static final int TYPE_STRING = 5;
	private static final int TYPE_RECORD = 6;
	private static final int TYPE_OBJECT = 7;
	private static final int TYPE_STRING_ARRAY = 8;
	private static final int TYPE_RECORD_ARRAY = 9;
	private static final int TYPE_ORPHAN = 10;
	private static final int TYPE_IDATACODABLE = 12;
	private static final int TYPE_IDATAPORTABLE = 13;
	private static final int TYPE_VALUESCODABLE = 14;
	private static final int TYPE_TABLE = 15;
	private static final int TYPE_UNKNOWN = 500;        // also TYPE_OTHER

	/**
	 * Package-private. It reads the multi-reference setting through Config and the secondary-type
	 * switch from a system property, so both are fixed when the coder is created, although
	 * setUseMultiReferences can still change the first one later.
	 */
	SoapCoder() {
		_useMultiReferences = Boolean.valueOf(Config.getProperty("true", "watt.server.SOAP.useMultiReference")).booleanValue();
		
        configSecondryType = new Boolean(System.getProperty("watt.server.SoapRPC.useSecondaryType","false")).booleanValue();
		
		_fileEncoding = EncUtil.getFileEncoding();
		rootElementName=null;
		providerSideCoder = false;
		
	}

	public void setUseXMLDeclaration(boolean use) {
		_useXMLDeclaration = use;
	}
	
	public void setUseUTF8(boolean use) {
		_useUTF8 = use;
	}
	
	public void setEncoding(String encoding) {
		_fileEncoding = encoding;
	}
	
	public String getEncoding() {
		return _fileEncoding;
	}
	
	
	
	public void setUseMultiReferences(boolean use) {
		_useMultiReferences = use;
	}

    public void setMakeItPretty(boolean makeItPretty) {
        _makeItPretty = makeItPretty;
    }
    
     public void setProtocol(String protocol) {
        this._protocol = protocol;
     }
    public String getProtocol() {
        return this._protocol;
     }
     public QName getRootElementName() {
         return rootElementName;
    }

    public void setRootElementName(QName responseName) {
        rootElementName = responseName;
    }

    public void setProviderSideCoder(boolean isProviderSideCoder) {
        this.providerSideCoder = isProviderSideCoder;
    }

    public boolean isProviderSideCoder() {
        return providerSideCoder;
    }
    
    public void setLegacyCall(boolean isLegacyCall) {
        this.legacyCall = isLegacyCall;
    }
    
    public boolean isLegacyCall() {
        return legacyCall;
    }
     
    public void setWrappedArray(boolean isWrappedArrays) {
        // Do nothing
    }
    
    /**
     * Arrays are written as SOAP-encoded arrays or unwrapped inline, never as wrapped arrays,
     * whatever setWrappedArray receives.
     */
    public boolean isWrappedArray() {
        // Always false
        return false;
    }

	/**
	 * With no record, root or URI, every key takes the class-driven path and the default root tag
	 * is written.
	 */
	public void encode(OutputStream os, IData data) throws IOException, SoapCoderRuntimeException {
		encode(os, data, null, null, null);
	}

    public SOAPMessage encode(IData data, NSRecord record) throws SoapCoderRuntimeException {
        return encode(data, null, record);
    }
	
    /**
     * Uses the instance's root and aURI fields. The full envelope is built in memory and then
     * parsed back by the SAAJ MessageFactory, so the result is a complete message and not a
     * stream.
     */
    public SOAPMessage encode(IData data, NSRecord inputRecord, NSRecord record) throws SoapCoderRuntimeException {
        SOAPMessage response;
        try {
            // Get the outputstream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Encode to a byte array stream
            encode(bos, data, inputRecord, record, root, aURI);
            // Get the soap message from another ByteArrayInputStream
            response = (SOAPMessage) MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(bos.toByteArray()));
            bos.close();
        } catch (Exception e) {        
            // Any failure, whether in encoding or in parsing, reaches the caller as a
            // SoapCoderRuntimeException that carries only the text of the cause.
            throw new SoapCoderRuntimeException(e.toString());
        }
        return response;
    }
    
    /**
     * Picks one of three routes. If there is no record and rootElementName is set, the values are
     * encoded inside that wrapper and parsed back. If there is no record and no wrapper name, the
     * generic IData-to-XML conversion is used. If a record is given, encodeNode is used.
     */
    public ElementNode encodeHeaderElement(IData document, NSRecord record) throws SoapCoderRuntimeException{
        ElementNode node=null;
        
        if(record==null) {
            try {
                if(getRootElementName()!=null){
                    // Encode into a document wrapped in the root element
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // isEncodingBody is false, so there is no envelope and no declaration, and
                    // writeOpenRootElementTag supplies the single top element that getFirstElement
                    // returns.
                    encodeAsStream(bos, document, null, record, null, null, false);
                    bos.close();
                    InputStream is=new ByteArrayInputStream(bos.toByteArray());
                    Document documentNode=new Document(is, null, EncUtil.getFileEncoding(), false, true);
                    documentNode.completeLoad();
                    node=(ElementNode)documentNode.getFirstElement();
                }else {
                    // convert
                    node = SoapUtil.convertIDataToXMLNode(document,_fileEncoding);
                }
                
            } catch(Exception e) {
                throw new SoapCoderRuntimeException(e.getLocalizedMessage());
            }
        }else {
            try {
                node=encodeNode(document,record);
            }catch(Exception e) {
                throw new SoapCoderRuntimeException(e.getLocalizedMessage());
            }
        }
        
        return node;
    }
    
    
    /**
     * Encodes with header rules (no envelope) into memory, loads the bytes as a Document in the
     * file encoding, and returns its first element.
     */
    public ElementNode encodeNode(IData document, NSRecord record) {
        ElementNode elemNode=null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
           
        try {
             encodeAsStream(bos, document, null, record, null, null,false);
             bos.close();
             InputStream is=new ByteArrayInputStream(bos.toByteArray());
             Document node=new Document(is, null, EncUtil.getFileEncoding(), false, true);
             //The root element carries no namespace metadata,
             //so the default SOAP namespaces are declared on the document
             node.assignNamespaceDecl(Name.create("SOAP-ENV"), Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
             node.assignNamespaceDecl(Name.create("SOAP-ENC"), Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
             node.assignNamespaceDecl(Name.create("xsd"), Name.create("http://www.w3.org/2001/XMLSchema"));
             node.assignNamespaceDecl(Name.create("xsi"), Name.create("http://www.w3.org/2001/XMLSchema-instance"));

             node.completeLoad();
             elemNode=(ElementNode)node.getFirstElement();
           
            }catch(SoapCoderRuntimeException e){
                throw e;
            }catch (WMDocumentException wmd) {
                throw new SoapCoderRuntimeException(wmd);
            }catch(Exception e) {
                throw new SoapCoderRuntimeException(e.getLocalizedMessage());
            }
        return elemNode;
    }
    
	public void encode(OutputStream os, IData data, NSRecord record, QName root, Name aURI) throws IOException, SoapCoderRuntimeException {
		encode(os, data, null, record, root, aURI);
	}
    
	public void encode(OutputStream os, IData data, NSRecord inputRecord, NSRecord record, QName root, Name aURI) throws IOException, SoapCoderRuntimeException {
        encodeAsStream(os, data, inputRecord, record, root, aURI,true);
    }
	
	/**
	 * Order matters. The caller's record is matched against the data, then the opening markup is
	 * written, the Context and style encoders are set up, and type names are registered before any
	 * value is written. After that each key is encoded, the closing markup mirrors the opening
	 * markup, and the writer is flushed.
	 */
	private void encodeAsStream(OutputStream os, IData data, NSRecord inputRecord, NSRecord record, QName root, Name aURI,boolean isEncodingBody) throws IOException, SoapCoderRuntimeException {
		
      	debugSoap = new Boolean(System.getProperty("watt.server.SoapRPC.debug","false")).booleanValue();
	
        
        if (debugSoap) {
            JournalLogger.logDebug(24, 88, new Object []{"IData", (data!=null?data.toString():"")});
            JournalLogger.logDebug(24, 88, new Object []{"NSRecord 1",(inputRecord!=null?inputRecord.toString():"")});
            JournalLogger.logDebug(24, 88, new Object []{"NSRecord 2",(record!=null?record.toString():"")});
        }
		
		
		// Runs before the writer is created, so it happens before any output.
		if (record != null)
            SoapCoderUtil.match(data, record);

		NSField field = null;
        int index = -1;
		
		// Buffered writer wrapping the caller's stream. It is flushed at the end but not closed,
		// so the stream stays open and remains the caller's to close.
		Writer writer = _useUTF8 ?
							new BufferedWriter(new OutputStreamWriter(os, "UTF8")) :
							new BufferedWriter(new OutputStreamWriter(os, _fileEncoding));
        //Only the body gets the declaration, envelope and root tag

		if (isEncodingBody){
			if (_useXMLDeclaration) {
				if (_useUTF8)
					writer.write(XML_DECLARATION);
				else
					writer.write(Strings.cat(XML_DECLARATION_OPEN_TAG,
											 EncodingNames.getIANAName(_fileEncoding),
											 XML_DECLARATION_CLOSE_TAG));
			}
			
			// Declares the SOAP-ENV, SOAP-ENC, xsd and xsi prefixes that the
			// addNamespaceDeclaration calls below register with the context.
			writer.write("<SOAP-ENV:Envelope\n xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n  <SOAP-ENV:Body>\n");
			writeOpenRootTag(writer, root);
		}else {
		    writeOpenRootElementTag(writer);
		}
		
		
		
		// Encode-side context; the decode paths create theirs with create(1). The coder's flags
		// are copied in here, so changing them mid-call has no effect on this encoding.
		Context context = Context.create(0);
        context.setLegacyCall(isLegacyCall());
        context.setProviderSideCoder(isProviderSideCoder());
		context.setWsdlFirstProvider(isWsdlFirstProvider());
		if (isEncodingBody)
		  	context.setNominatedURI(aURI);
		context.setMakeItPretty(_makeItPretty);
        // The default style encoder must be registered before any key is encoded, because every
        // key that has no field style pushes the default style and then looks up its encoder.
        context.putStyleEncoder(_defaultEncodingStyle,
							    EncodingStyles.createStyleEncoder(_defaultEncodingStyle, writer, context));
						    
		if (isEncodingBody) {
			// Registered only for the body, because in header mode the wrapper tag text declares
			// these prefixes itself.
			context.addNamespaceDeclaration(SoapConstants.SCHEMA_10_NS,
											SoapConstants.PREFIX_FOR_SCHEMA_10_NS);
			context.addNamespaceDeclaration(SoapConstants.SCHEMA_10_RELATED_MARKUP,
											SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP);
			context.addNamespaceDeclaration(SoapConstants.SOAP_ENCODING_11_NS,
											SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);

            // Secondary type names are registered from both records on a configured non-legacy
            // provider that is not WSDL-first, or on a legacy call that has both records.
            // populateTypeNames does nothing when the output record is null.
            if (configSecondryType && this.providerSideCoder && !this.wsdlFirstProvider && !this.isLegacyCall()) {
                useSecondryType = true;
                populateTypeNames(inputRecord, record, context, writer);
            } else if(this.isLegacyCall() && inputRecord !=null && record !=null ){
            	useSecondryType = true;
                populateTypeNames(inputRecord, record, context, writer);
            }
		} else {
            // In header mode only the configured non-legacy provider case applies, and only the
            // output record is walked.
            if (configSecondryType && this.providerSideCoder && !this.wsdlFirstProvider && !this.isLegacyCall()) {
                useSecondryType = true;
                populateTypeNames(null,record,context,writer);
            }
        }
		
		// data must be non-null; the cursor is walked in pipeline order, so elements come out in
		// the same order as the keys.
		IDataCursor dataCursor = data.getCursor();
		
		// Changes only when a key matches a field. A key with no matching field therefore inherits
		// the style of the most recent matched key, or the default style if none has matched yet.
		Name currentEncodingStyle = _defaultEncodingStyle;
        
		while(dataCursor.next()) {
			String key = dataCursor.getKey();
			
			field = (record!=null) ? record.getFieldByName(key) : null;
            
			if (field != null) {
                index++;
				String style = field.getEncodingStyle();
				
				// A field's explicit style gets one encoder per style name, created on first use
				// and cached in the context for later fields.
				if (style != null) {
					currentEncodingStyle = Name.create(style);
					StyleEncoder currentStyleEncoder = context.getStyleEncoder(currentEncodingStyle);
					
					if (currentStyleEncoder == null) {
						currentStyleEncoder = EncodingStyles.createStyleEncoder(currentEncodingStyle, writer, context);
						context.putStyleEncoder(currentEncodingStyle, currentStyleEncoder);
					}
				} else {
					currentEncodingStyle = _defaultEncodingStyle;			
				}
			}
            
			// Pushed before and popped after each key, so context.getStyleEncoder() in the nested
			// encode calls returns this key's encoder.
			context.pushEncodingStyle(currentEncodingStyle);
			// Keys that match a field take the schema-driven overload; all other keys fall back to
			// class-driven encoding.
			if (field != null) {
				encode(dataCursor.getKey(), dataCursor.getValue(), field, -1, context, null);
			} else {
				encode(dataCursor.getKey(), dataCursor.getValue(), -1, context, null, null);
			}
			context.popEncodingStyle(); 
		}
		dataCursor.destroy();
        // Must use the same root and mode as the opening markup so that the tags balance.
        if (isEncodingBody){
		    writeCloseRootTag(writer, root);
		    writer.write("  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
		} else {
			writeCloseRootElementTag(writer);
		}
		
           
		// Needed because the writer is buffered; without it the tail of the document could stay in
		// the buffer.
		writer.flush();
	}
	
	/**
	 * Class-driven encoding for a value with no usable field. The element's type comes from the
	 * value's runtime class and the encoding registry. The optional field supplies only the
	 * namespace, the accessor name and the array-wrapping rule.
	 */
	private void encode(String key, Object value, int position, Context context, String parentKey, NSField field) throws IOException, SoapCoderRuntimeException {	    
        boolean isArrayEncodingUsed = true;
        // The accessor name is built from the key, so a null key fails before anything is written
        // for it.
        if(key == null){
            JournalLogger.log(15, 76, 1, key);
            throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
            		SoapCoderRuntimeExceptionBundle.NCNAME,
            		"",
            		key);
        }
        
        // If we have been given a field that is STAR_DOC_TYPE we cannot use it.  Instead we need to
        // determine the correct field to use based upon the *doctype field in the IData.
        NSRecord starDocumentTypeField = getStarDocumentTypeField(value, field);
        if (starDocumentTypeField != null)
            field = starDocumentTypeField;

		int type = TYPE_UNKNOWN;
		Name id = null;
		// The first time a mutable object is met, an id is created and the value is written in
		// full under that id. If the same object appears again, for example one IData under two
		// keys, the id is found and only an href tag is written.
		if (value != null && _useMultiReferences && MUTABLE_TYPES.contains(value.getClass())) {
			id = context.getOID(value);
			if (id == null) {
				id = context.createOID(value);
			}
			else
				type = TYPE_HREF;
		}

		if (type != TYPE_HREF)
			type = computeType(value, context);

		EncodingRegistry er = context.getEncodingRegistry();
		StyleEncoder stylist = context.getStyleEncoder();
		ITypeCoder coder = null;
		QName schemaType;
		
		Name xmlns = null;
		String accessor = null;
		
        // Legacy: a key with a colon and a namespaced field is turned into a qualified name, and
        // other keys are NCName-encoded. Non-legacy: provider-side coders that are not WSDL-first
        // always qualify the key, and the rest use it as given.
        if (this.isLegacyCall()) {
            xmlns = field != null ? field.getXmlNamespace() : null;
            if (xmlns != null && key.indexOf(COLON) != -1) {
                accessor = XMLUtils.encodeQName(field, key);                
            } else {
                accessor = NCName.encode(key);                
            }           
        } else {
			if(field != null)
            	xmlns = field.getXmlNamespace();
            if(this.isProviderSideCoder() && !this.isWsdlFirstProvider()) {
                accessor = XMLUtils.encodeQName(field, key);
            } else {
                accessor = key;
            }
        }
        Class clazz;
		
		switch (type) {
			case TYPE_NULL:
				stylist.writeNullOpenTag(accessor, xmlns, null, position);
				break;
			// The array's type is parsed from its contents and the coder's root.
			case TYPE_OBJECT_ARRAY:
				Object[] array = (Object[]) value;
				ArrayType arrayType = ArrayTypeParser.parse(array, er, root, key);
                // The wrapper element carrying the array type is written only for untyped arrays,
                // fields that use SOAP array encoding, or provider-side coders. Otherwise items
                // are written inline, and the flag stops the close tag at the end.
                if (field == null || field.isSoapArrayEncodingUsed() || this.isProviderSideCoder()){
				    stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);
                }else{
                    isArrayEncodingUsed = false;
                }
				encode(array, arrayType, context, key, field);
				break;
			case TYPE_CLASS:
				clazz = value.getClass();
                // Character and XOPObject get their own coder instances, created by reflection,
                // and do not use the registry.
                if (clazz.equals(Character.class)) {
                    try {
                        coder = (ITypeCoder) CharacterCoder.class.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else if (clazz.equals(XOPObject.class)) {
                    try {
                        coder = (ITypeCoder) XOPObjectCoder.class.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    coder = er.getTypeCoder(clazz);
                }
				schemaType = er.getSchemaType(clazz);

				// Character and XOPObject values have no registered schema type;
				// derive one from the root namespace or the field's namespace.
				if (schemaType == null && clazz.equals(Character.class)) {
					if (root != null && parentKey != null) {
						schemaType = QName.create(root.getNamespace(), parentKey);
					} else {
					   if (field != null && field.getXmlNamespace() != null && key !=null) {
					   	schemaType = QName.create(field.getXmlNamespace().toString(), key);
					   	}	
					}	
				}
				if (schemaType == null && clazz.equals(XOPObject.class)) {
					if (root != null && parentKey != null) {
						schemaType = QName.create(root.getNamespace(), parentKey);
					} else {
					   if (field != null && field.getXmlNamespace() != null && key !=null) {
					   	schemaType = QName.create(field.getXmlNamespace().toString(), key);
					   	}	
					}	
				}
				
				stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);

				// A simple coder writes the value as text. A complex coder splits it into an IData
				// whose entries are encoded as children, with this key as their parent key.
				if (coder.isSimpleTypeCoder()) {
					ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder) coder;
					stylist.writeValue(simpleCoder.encode(value));
				} else {
					IComplexTypeCoder complexCoder = (IComplexTypeCoder) coder;
					IData children = complexCoder.breakup(value);				
					encode(children, context, key, field);
				}
				break;
			// IData-like values all carry the default IData schema type and pass the enclosing
			// parentKey down, not their own key.
			case TYPE_IDATA:
				schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
				stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
				encode((IData) value, context, parentKey, field);
				break;
			case TYPE_VALUESCODABLE:
				schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
				stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
				encode(((ValuesCodable) value).getValues(), context, parentKey, field);
				break;
			case TYPE_IDATAPORTABLE:
				schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
				stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
				encode(((IDataPortable) value).getAsData(), context, parentKey, field);
				break;
			case TYPE_IDATACODABLE:
				schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
				stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
				encode(((IDataCodable) value).getIData(), context, parentKey, field);
				break;
			// A Table is written as an array of its IData rows; the wrapper is written whatever
			// the field's array-encoding setting.
			case TYPE_TABLE:
				IData[] array3 = ((Table) value).getValues();
				ArrayType arrayType3 = ArrayTypeParser.parse(array3, er, root, key);
				stylist.writeOpenTag(accessor, xmlns, arrayType3, id, position);
				encode(array3, arrayType3, context, key, field);
				break;
			// Second sighting of a tracked object: only the reference tag is written, with no
			// content.
			case TYPE_HREF:
			    	stylist.writeOpenTag(accessor, xmlns, id, position);	
				break;
			// Values with no recognised type are logged and written as text by the registry's
			// String coder.
			default:
				// Fall back to string coder.
				JournalLogger.log(16, 76, 2, key);
				clazz = String.class;
				coder = er.getTypeCoder(clazz);
				schemaType = er.getSchemaType(clazz);
				if (schemaType == null && clazz.equals(Character.class) && root != null && key != null)
					schemaType = QName.create(root.getNamespace(), key);
				stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);

				 ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder) coder;
				 stylist.writeValue(simpleCoder.encode(value));
				break;
		}
        // The close tag is skipped only in the unwrapped-array case, where no open tag was
        // written.
        if (isArrayEncodingUsed){				
            stylist.writeCloseTag();
        }
	}
	
	/**
	 * Each child takes the class-driven path and receives the enclosing field, not a field of its
	 * own.
	 */
	private void encode(IData children, Context context, String parentKey, NSField field) throws IOException, SoapCoderRuntimeException {
		
		IDataCursor cursor = children.getCursor();
		while (cursor.next()) {
			encode(cursor.getKey(), cursor.getValue(), -1, context, parentKey, field);
		}
		cursor.destroy();
	}
	
	/**
	 * Nested arrays (other than byte[]) are flattened into the same wrapper, and every leaf is
	 * written as an "item" element. For example, [[a,b],[c]] gives three items in one array
	 * element.
	 */
	private void encode(Object[] array, ArrayType arrayType, Context context, String parentKey, NSField field) throws IOException, SoapCoderRuntimeException {	

		for (int i = 0; i < array.length; i++) {
			if (array[i] != null && array[i].getClass().isArray() && array[i].getClass().getComponentType() != byte.class ) {
				encode((Object[]) array[i], arrayType, context, parentKey, field);
			} else {
				encode("item", array[i], -1, context, parentKey, field);
			}
		}
	}
	
	/**
	 * The order of the checks decides the result. A registered coder for the value's class wins
	 * over the IData, ValuesCodable, Table, IDataCodable and IDataPortable checks, while Character
	 * and XOPObject count as class-coded even with no registry entry.
	 */
	private int computeType(Object value, Context context) {

		if (value == null) {
	    		return TYPE_NULL;
		}

		Class clazz = value.getClass();

		if (value instanceof Object[] && clazz != byte[].class) {	// byte[] is not treated as an object array
			return TYPE_OBJECT_ARRAY;
		}
		
		EncodingRegistry er = context.getEncodingRegistry();
		// Only non-array, non-null values reach this point, and they cannot be typed without a
		// registry for the current style.
		if (er == null) {
			JournalLogger.log(17, 76, 1);
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
											    SoapCoderRuntimeExceptionBundle.NO_ENCODING_REGISTRY,
											    context.getEncodingStyle().toString());
		}
        
		// Character and XOPObject values are always encoded with a class coder.
		if (value instanceof Character)
		   return TYPE_CLASS;
        
        if (value instanceof XOPObject)
            return TYPE_CLASS;
		
		if (er.getTypeCoder(clazz) != null) {
			return TYPE_CLASS;
		}
		if (value instanceof IData) {
			return TYPE_IDATA;
		}
		if (value instanceof ValuesCodable) {
			return TYPE_VALUESCODABLE;
		}
		if (value instanceof Table) {
			return TYPE_TABLE;
		}
		if (value instanceof IDataCodable) {
			return TYPE_IDATACODABLE;
		}
		if (value instanceof IDataPortable) {
			return TYPE_IDATAPORTABLE;
		}

		return TYPE_UNKNOWN;			// also TYPE_OTHER
	}
    
	/**
	 * Walks the input record's fields and then the output record's, registering encoding type
	 * names in the context before any value is written. Nothing at all is done when the output
	 * record is null, even if an input record is given.
	 */
	private void populateTypeNames(NSRecord inRecord, NSRecord outRecord, Context context, Writer writer) {
	    NSField[] inFields =null;
	    if(inRecord!=null)
	        inFields=inRecord.getFields();
	    NSField[] outFields =null;
	    if(outRecord!=null)
	        outFields=outRecord.getFields();
	    else
	        return;
	        
	    NSField field;
        for(int i=0;inFields!=null && i<inFields.length;i++){
    	    field=inFields[i];
    	    if(field!=null)
    	        computeTypeNames(field, context, writer);
    	}
        for(int i=0;outFields!=null && i<outFields.length;i++){
            field=outFields[i];
            if(field!=null)
                computeTypeNames(field, context, writer);
        }
	}
    
    /**
     * Called for its side effects: computeSecondaryType registers the field's type name in the
     * context, and the returned TypeInformation is discarded. The accessor is built by the same
     * rules as in encode, but from the field name.
     */
    private void computeTypeNames(NSField field, Context context, Writer writer) {
        int primaryType = TYPE_UNKNOWN;
        TypeInformation secondaryType = null;      
        String accessor = null;
        
        if (this.isLegacyCall()) {
            String key = field.getName();
            
            Name xmlns = field != null ? field.getXmlNamespace() : null;
            if (xmlns != null && key.indexOf(COLON) != -1) {
                accessor = XMLUtils.encodeQName(field, key);                
            } else {
                accessor = NCName.encode(key);                
            } 
        } else {
            if(this.isProviderSideCoder() && !this.isWsdlFirstProvider()) {
                accessor = XMLUtils.encodeQName(field, field.getName());     
            } else {
        		accessor = field.getName();
			}
        }
        
        String style = field.getEncodingStyle();
        Name currentEncodingStyle = _defaultEncodingStyle;
        
		// The field's style encoder is created and cached the same way as in encodeAsStream, and
		// the style is pushed while this field and its subfields are processed.
		if (style != null) {
			currentEncodingStyle = Name.create(style);
			StyleEncoder currentStyleEncoder = context.getStyleEncoder(currentEncodingStyle);
			
			if (currentStyleEncoder == null) {
				currentStyleEncoder = EncodingStyles.createStyleEncoder(currentEncodingStyle, writer, context);
				context.putStyleEncoder(currentEncodingStyle, currentStyleEncoder);
			}
		} else {
			currentEncodingStyle = _defaultEncodingStyle;			
		}
        
        context.pushEncodingStyle(currentEncodingStyle);
        secondaryType = computeSecondaryType(accessor, null, field, context);
        
        // records and record references
        if (field.getType() == NSField.FIELD_RECORD || field.getType() == NSField.FIELD_RECREF) {
            NSField fields[] = ((NSRecord)field).getFields();
            for (int j= 0; j< fields.length; j++) {
                computeTypeNames(fields[j], context, writer);
            }
        }
        context.popEncodingStyle();
    }
    
	/**
	 * Field-driven encoding. The primary type comes from the field's kind and dimensions, and the
	 * secondary type gives the xsi type and the coder key. Values with no field, or that are
	 * objects or object arrays, are handed to the class-driven overload.
	 */
	private void encode(String key, Object value, NSField field, int position, Context context, String parentKey) throws IOException, SoapCoderRuntimeException {
        boolean isArrayEncodingUsed = true;
        
        if(key == null){
            JournalLogger.log(15, 76, 1, key);
            throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
            		SoapCoderRuntimeExceptionBundle.NCNAME,
            		"",
            		key);
        }
                
        // If we have been given a field that is STAR_DOC_TYPE we cannot use it.  Instead we need to
        // determine the correct field to use based upon the *doctype field in the IData.
        NSRecord starDocumentTypeField = getStarDocumentTypeField(value, field);
        if (starDocumentTypeField != null)
            field = starDocumentTypeField;
		
		Name xmlns = null;
		int primaryType = TYPE_UNKNOWN;
		TypeInformation secondaryType = null;
		Name id = null;
		// Tracks whether this call created the id, so that the id can be withdrawn before the
		// value is handed to the class-driven overload.
		boolean createdOID = false;

		if (value != null && _useMultiReferences && MUTABLE_TYPES.contains(value.getClass())) {
			id = context.getOID(value);
			if (id == null) {
				id = context.createOID(value);
				createdOID = true;
			}
			else
				primaryType = TYPE_HREF;
		}

		if (primaryType != TYPE_HREF)
			primaryType = computePrimaryType(value, field);

		EncodingRegistry er = context.getEncodingRegistry();
		StyleEncoder stylist = context.getStyleEncoder();
		String accessor = null;

        if (this.isLegacyCall()) {
            xmlns = field != null ? field.getXmlNamespace() : null;
            if (xmlns != null && key.indexOf(COLON) != -1) {
                accessor = XMLUtils.encodeQName(field, key);                
            } else {
                accessor = NCName.encode(key);                
            }           
        } else {
			if(field != null)
            	xmlns = field.getXmlNamespace();
            if(this.isProviderSideCoder() && !this.isWsdlFirstProvider()) {
                accessor = XMLUtils.encodeQName(field, key);
            } else {
                accessor = key;
            }
        }
		switch (primaryType) {
			case TYPE_HREF:
			    	stylist.writeOpenTag(accessor, xmlns, id, position); 	
				break;				
			case TYPE_ORPHAN:
				// If created id in place of href def but we aren't going to write it
				if (createdOID)
					context.removeOID(value);
				encode(key, value, position, context, parentKey, field);
				return;
			case TYPE_OBJECT:
				// If created id in place of href def but we aren't going to write it
				if (createdOID)
					context.removeOID(value);
				encode(key, value, position, context, parentKey, field);
				return;
			case TYPE_OBJECT_ARRAY:
				// If created id in place of href def but we aren't going to write it
				if (createdOID)
					context.removeOID(value);
				encode(key, value, position, context, parentKey, field);
				return;
			default:
				// The secondary type is needed for every case that writes here, including null,
				// whose nil tag still carries the schema type.
				secondaryType = computeSecondaryType(accessor, value, field, context);
		}

		ITypeCoder coder;		

		switch (primaryType) {
			case TYPE_NULL:
				stylist.writeNullOpenTag(accessor, xmlns, secondaryType.getSchemaType(), position);
				break;
			case TYPE_OBJECT:
			case TYPE_OBJECT_ARRAY:
			case TYPE_ORPHAN:
				// Already covered above but java can't tell
				break;
			case TYPE_STRING:
				stylist.writeOpenTag(accessor, xmlns, secondaryType.getSchemaType(), id, position);
				// The coder is looked up by the secondary coder type. It falls back to the String
				// coder, with a log entry, when that type is missing or names a complex coder, so
				// that text output is assured.
				if (secondaryType.getCoderPrimitiveType() != null)
					coder = er.getTypeCoder(secondaryType.getCoderPrimitiveType());
				else {
					JournalLogger.log(16, 76, 2, key);
					coder = er.getTypeCoder(String.class);
				}
				if (coder.isComplexTypeCoder()) {
				            JournalLogger.log(16, 76, 2, key);
					coder = er.getTypeCoder(String.class);
				}
				ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder) coder;
				stylist.writeValue(simpleCoder.encode(value));
				break;
			case TYPE_RECORD:
				stylist.writeOpenTag(accessor, xmlns, secondaryType.getSchemaType(), id, position);
				// Records need a complex coder. A simple coder found for the type is replaced by
				// the default IData coder, and the value is unwrapped to IData first.
				coder = er.getTypeCoder(secondaryType.getCoderPrimitiveType());
				if (coder.isSimpleTypeCoder()) {
				        JournalLogger.log(16, 76, 2, key);
					coder = er.getTypeCoder(SoapConstants.DEFAULT_IDATA);
				}
				IComplexTypeCoder complexCoder;
				value = getIData(value);
				complexCoder = (IComplexTypeCoder) coder;
				encodeRecord(complexCoder.breakup(value), field, context, parentKey);
				break;
			case TYPE_HREF:
				break;					
			case TYPE_STRING_ARRAY:
			case TYPE_RECORD_ARRAY:
				// getIData unwraps a Table to its IData[] rows. The wrapper rule is the same as
				// for untyped arrays, and here the secondary type is passed to the array type
				// parser.
				Object[] array = (Object[]) getIData(value);
				ArrayType arrayType = ArrayTypeParser.parse(array, secondaryType, er, root, key);
                
                if (field == null || field.isSoapArrayEncodingUsed() || this.isProviderSideCoder()){              
    				stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);
                }else{
                    isArrayEncodingUsed = false;
                }
   				
                if (secondaryType.getCoderPrimitiveType() != null)
					coder = er.getTypeCoder(secondaryType.getCoderPrimitiveType());
				else if (primaryType == TYPE_STRING_ARRAY || primaryType == TYPE_OBJECT_ARRAY) {
					JournalLogger.log(16, 76, 2, key);
					coder = er.getTypeCoder(String.class);
				}
				else {
					JournalLogger.log(18, 76, 2, key);
					coder = er.getTypeCoder(SoapConstants.DEFAULT_IDATA);
				}
				// String arrays must end up with a simple coder and record arrays with a complex
				// one; a coder of the wrong kind is swapped for String or the default IData coder.
				if (primaryType == TYPE_STRING_ARRAY ||
					primaryType == TYPE_OBJECT_ARRAY) {
					if (coder.isComplexTypeCoder()) {
						JournalLogger.log(16, 76, 2, key);
						coder = er.getTypeCoder(String.class);
					}
				}
				else {
					if (coder.isSimpleTypeCoder()) {
						JournalLogger.log(18, 76, 2, key);
						coder = er.getTypeCoder(SoapConstants.DEFAULT_IDATA);
					}
				}
				encodeArray(array, primaryType, secondaryType, coder, field, context, parentKey, accessor);
				break;
			default:
				break;
		}
        if (isArrayEncodingUsed){
		    stylist.writeCloseTag();
        }
	}
	
	/**
	 * Replaces a generic document field with a reference to the concrete record named by the
	 * value's *doctype. This happens only when the unwrapped value is an IData, the field is a
	 * record that declares *doctype, and the name resolves to a record node in the field's
	 * namespace. Otherwise the result is null and the caller keeps the original field.
	 */
	private NSRecord getStarDocumentTypeField(Object value, NSField nsField) {
        value = getIData(value);
        if (!(value instanceof IData) || nsField == null)
            return null;
            
		if (!(nsField instanceof NSRecord))
		    return null;

		// Retrieve the namespace for this field
		NSRecord docTypeDomainRecord = (nsField instanceof NSRecordRef ? ((NSRecordRef)nsField).getNSRecord() : (NSRecord)nsField);

		// Retrieve the *doctype, if present, and determine if the namespace contains the given doctype.
		IDataCursor cur = ((IData)value).getCursor();
		String doctype = IDataUtil.getString(cur, STAR_DOC_TYPE);
		if (doctype != null) {
			if (docTypeDomainRecord != null && docTypeDomainRecord.getFieldByName(STAR_DOC_TYPE) != null) {
				Namespace ns = docTypeDomainRecord.getNamespace();
				NSNode tmp = ns.getNode(NSName.create(doctype));
				if (tmp!=null && tmp.getNodeTypeObj().equals(NSRecord.TYPE)) {
					// Construct a new NSField with a name = to the *doctype identified in the IData
					// The ns name is set to the *doctype records namespace
					// The ns type is set to the type of the new field in the namespace
					// The ns field's type is set to NSRecordRef, the record is obtained from the namespace
					// The namespace of the field is set to the document's xmlNamespace (Example:  in <ns0:evaluateResponse> ns0 points to the namespace for operation response
					NSRecord starDocTypeField = new NSRecordRef(ns, nsField.getName(), (NSRecord)tmp, nsField.getDimensions());
					starDocTypeField.setXmlNamespace(nsField.getXmlNamespace());
					starDocTypeField.setOptional(nsField.isOptional());
					starDocTypeField.setNillable(nsField.isNillable());
					if (nsField.getType() == NSField.FIELD_RECORD || nsField.getType() == NSField.FIELD_RECREF) {
						starDocTypeField.setClosed(((NSRecord)nsField).isClosed());
					}
					return starDocTypeField;
				}
			}
		}
		return null;        
	}
	
	/**
	 * Unwraps Table, ValuesCodable, IDataCodable and IDataPortable to their IData or IData[] form.
	 * IData is tested first, so an IData that also implements one of these interfaces is returned
	 * as is. Anything else comes back unchanged.
	 */
	private Object getIData(Object value) {

		if (value instanceof IData) {
			return (IData)value;
		}
		if (value instanceof Table) {
			return ((Table)value).getValues();
		}
		if (value instanceof ValuesCodable) {
			return ((ValuesCodable)value).getValues();
		}
		if (value instanceof IDataCodable) {
			return ((IDataCodable)value).getIData();
		}
		if (value instanceof IDataPortable) {
			return ((IDataPortable)value).getAsData();
		}
		return value;
	}

	/**
	 * Encodes a record's entries in cursor order, matching each key to a field of the record by a
	 * linear scan of the field names. *doctype entries are not written because they only select
	 * the field type.
	 */
	private void encodeRecord(IData children, NSField field, Context context, String parentKey) throws IOException, SoapCoderRuntimeException {		
	        int index = 0;		
		IDataCursor cursor = children.getCursor();
                NSField fields[] = ((NSRecord)field).getFields();

		while (cursor.next()) {
                        String key = cursor.getKey();
                        if(STAR_DOC_TYPE.equals(key)) 
                            continue;
                             
                        for(index=0; index < fields.length; index++){
       	                    String fieldName = fields[index].getName();
                            if(key.equals(fieldName)){                           
                                encode(cursor.getKey(), cursor.getValue(), fields[index], -1, context, parentKey);
                                break;
                            }
                        }
                        // index reaching fields.length means no field matched. Such keys are
                        // written untyped for legacy calls or open records, but dropped from
                        // closed records on non-legacy calls. For example, a closed record with
                        // fields a and b, given data {a, b, c}, writes only a and b.
                        if (index == fields.length && (context.isLegacyCall() || !((NSRecord)field).isClosed()))
			    encode(key, cursor.getValue(), -1, context, parentKey, null);				
		}
		cursor.destroy();
	}
	
	/**
	 * Nested arrays are flattened, with every leaf written as an item using the same coder and
	 * types. This gives the same item sequence as the untyped array encoder.
	 */
	private void encodeArray(Object[] array, int primaryType, TypeInformation secondaryType, ITypeCoder coder, NSField field, Context context, String parentKey, String accessor) throws IOException, SoapCoderRuntimeException {	
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null && array[i].getClass().isArray()) {
				encodeArray((Object[]) array[i], primaryType, secondaryType, coder, field, context,parentKey, accessor);
			}
			else
				encodeArrayMember(array[i], primaryType, secondaryType, coder, field, context, parentKey, accessor);
		}
	}
	
	private void encodeArrayMember(Object value, int primaryType, TypeInformation secondaryType, ITypeCoder coder, NSField field, Context context, String parentKey, String accessor) throws IOException, SoapCoderRuntimeException {
        // A member that names its own *doctype gets its field, types and coder recomputed, so
        // members of one array can each be written with a different concrete record.
        NSRecord starDocumentTypeField = getStarDocumentTypeField(value, field);
        if (starDocumentTypeField != null)
        {
            field = starDocumentTypeField;
    		secondaryType = computeSecondaryType(accessor, value, field, context);
            if (primaryType != TYPE_HREF)
                primaryType = computePrimaryType(value, field);
    		EncodingRegistry er = context.getEncodingRegistry();
    		if (secondaryType.getCoderPrimitiveType() != null)
    			coder = er.getTypeCoder(secondaryType.getCoderPrimitiveType());
    		else
    			coder = er.getTypeCoder(SoapConstants.DEFAULT_IDATA);

        }
		int memberType = TYPE_UNKNOWN;

		Name id = null;
		// Members take part in multi-reference tracking like top-level values, so a repeated
		// member object becomes an href.
		if (value != null && _useMultiReferences && MUTABLE_TYPES.contains(value.getClass())) {
			id = context.getOID(value);
			if (id == null)
				id = context.createOID(value);
			else
				memberType = TYPE_HREF;
		}

		// Members are written with no position and no namespace, so every member element is the
		// unqualified name "item".
		int position = -1;
		Name xmlns = null;

		// The array's primary type decides how members are written: string arrays give text items,
		// and arrays of any other non-object type give record items. A null member gives a nil tag
		// carrying the schema type.
		if (memberType != TYPE_HREF) {
			if (value == null) {
				memberType = TYPE_NULL;
			} else if (primaryType == TYPE_STRING_ARRAY) {
				memberType = TYPE_STRING;
			} else if (primaryType == TYPE_OBJECT_ARRAY) { 	  
				memberType = TYPE_OBJECT;	            
			} else {
		   		memberType = TYPE_RECORD;
		        }
		}	        
		StyleEncoder stylist = context.getStyleEncoder();

		String key = "item";
		switch (memberType) {
		        case TYPE_HREF:
			    	stylist.writeOpenTag(key, xmlns, id, position); 	
				break;
			case TYPE_NULL:
				stylist.writeNullOpenTag(key, xmlns, secondaryType.getSchemaType(), position);
				break;
			case TYPE_STRING:
 			case TYPE_OBJECT:
				stylist.writeOpenTag(key, xmlns, secondaryType.getSchemaType(), id, position);
				ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder) coder;
				stylist.writeValue(simpleCoder.encode(value));
				break;
			case TYPE_RECORD:
				stylist.writeOpenTag(key, xmlns, secondaryType.getSchemaType(), id, position);
				IComplexTypeCoder complexCoder = (IComplexTypeCoder) coder;
				encodeRecord(complexCoder.breakup(value), field, context, parentKey);
				break;
			default:
				break;
		}
		stylist.writeCloseTag();
	}
	
	/**
	 * Maps a field to a primary type. A null value gives NULL and a missing field gives ORPHAN.
	 * Scalar fields give OBJECT, STRING or RECORD. All other dimensions, tables as well as arrays,
	 * give the matching array type.
	 */
	private int computePrimaryType(Object value, NSField field) {

		if (value == null) {
	   		return TYPE_NULL;
		}
		if (field == null) {
		    return TYPE_ORPHAN;
		}
		int fieldType = field.getType();
		int dimensions = field.getDimensions();
		// field types: 1 simple, 3 object, anything else is a record
		if (dimensions == NSField.DIM_SCALAR) {
			if (fieldType == NSField.FIELD_OBJECT) {
				return TYPE_OBJECT;
			}
			if (fieldType == NSField.FIELD_STRING) {
	    			return	TYPE_STRING;
			}
			return TYPE_RECORD;
		}
		else {
			if (fieldType == NSField.FIELD_OBJECT) {
				return TYPE_OBJECT_ARRAY;
			}
			if (fieldType == NSField.FIELD_STRING) {
	    			return	TYPE_STRING_ARRAY;
			}
	   		return TYPE_RECORD_ARRAY;
		}
	}
	
	/**
	 * Works out two names for a field. The schema type is written as the element's type, and the
	 * coder primitive type is the registry key for the coder. The first phase invents or reuses an
	 * encoding type name, and the second fills in built-in mappings and default coders.
	 */
	private TypeInformation computeSecondaryType(String accessor, Object value, NSField field, Context context) throws SoapCoderRuntimeException {

		QName schemaType = null;
		QName coderPrimitiveType = null;
		EncodingRegistry er = context.getEncodingRegistry();

		if (er == null) {
			JournalLogger.log(17, 76, 1);
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
											    SoapCoderRuntimeExceptionBundle.NO_ENCODING_REGISTRY,
											    context.getEncodingStyle().toString());
		}

		int type = field.getType();

		schemaType = field.getSchemaTypeName();
		// Type names are generated only when the field lacks a namespaced schema type name and the
		// context is set to generate names.
		if ((schemaType == null || schemaType.getNamespaceName() == null) && context.generateEncodingTypeName()) {

			switch (type) {
				case NSField.FIELD_STRING: // simple field
					SimpleType st = (SimpleType) field.getContentType();

                    if (useSecondryType && root!=null) {
                        if (field.getXmlNamespace() != null){
                            // The prefix is stripped from the accessor. For example, "ns0:price"
                            // becomes "price", and "price" stays whole because indexOf returns -1,
                            // giving substring(0).
                            schemaType = context.createEncodingTypeName(field.getXmlNamespace().toString(), accessor.substring(accessor.indexOf(':')+1));
                            
                        }
                        if (schemaType == null && root != null)
                            schemaType = context.createEncodingTypeName(root.getNamespace(), accessor);
                        

                    } else if (this.isLegacyCall()) {
                        schemaType = context.createEncodingTypeName(accessor);
                    }
					// A string field without a SimpleType keeps no generated name; the second
					// phase then falls back to the default simple coder type.
					if (st == null) {
						schemaType = null;
						break;
					}
					// Proxy simple types share one generated name per id, cached in the context.
					if (st.isProxy()) {
						QName id = schemaType;
						schemaType = context.getEncodingTypeName(id);
						if (schemaType == null) {
							schemaType = context.createEncodingTypeName(id);
							context.addEncodingTypeName(id, schemaType);
						}
						break;
					}
					// The name is registered once per field. Falling through into the record case
					// then reads it back, or derives one from the field namespace or the root if
					// it is still missing.
					if (schemaType != null && context.getEncodingTypeName(field) == null) {
						context.addEncodingTypeName(field, schemaType);
					}
					// falls through: the type name is then resolved like a record's
				case NSField.FIELD_RECORD: // record
                    schemaType = context.getEncodingTypeName(field);
                    if (schemaType == null) {
                        if (this.isLegacyCall()) {
                            schemaType = context.createEncodingTypeName(accessor);
                        } else if (useSecondryType) {
                            if (field.getXmlNamespace() != null){
                                schemaType = context.createEncodingTypeName(field.getXmlNamespace().toString(), accessor.substring(accessor.indexOf(':')+1));
                            }
                            if (schemaType == null && root != null)
                                schemaType = context.createEncodingTypeName(root.getNamespace(), accessor);
                        } else {
                            if (field.getXmlNamespace() != null){
                                schemaType = QName.create(field.getXmlNamespace().toString(), accessor.substring(accessor.indexOf(':')+1));
                            }
                            if (schemaType == null && root != null)
                                schemaType = QName.create(root.getNamespace(), accessor);
                        }
                        // Registered even when it is null, so later lookups for this field find
                        // the entry.
                        context.addEncodingTypeName(field, schemaType);
                    }
					break;
				case NSField.FIELD_RECREF: // record reference
					NSRecordRef ref = (NSRecordRef) field;
					NSName targetName = null;
					targetName = ref.getTargetName();
					if (targetName != null) {
						// Names are cached by target, so every reference to the same record shares
						// one type name.
						schemaType = context.getEncodingTypeName(targetName);
						if (schemaType == null) {
                            if (this.isLegacyCall()) {
                                schemaType = context.createEncodingTypeName(targetName);
                            } else {
                       
                                //Original Namespace Name for WSDL
                                QName oldTargetName = ref.getNSRecord().getUniversalName();
                                if (oldTargetName != null) {
                                    String localName = oldTargetName.getLocalName().toString();
                                    // A trailing "Ref" is removed from the referenced record's
                                    // universal name; for example, "AddressRef" becomes "Address".
                                    if (localName.endsWith("Ref")) {
                                        localName = localName.substring(0,localName.length()-3);
                                    }
                                    if (useSecondryType && oldTargetName !=null) {
                                        schemaType = context.createEncodingTypeName(oldTargetName.getNamespace(), localName);
                                    }else {
                                        schemaType = QName.create(oldTargetName.getNamespace(), localName);
                                    }
                                } else if(useSecondryType && root !=null) {
                                    if (targetName.getNodeName() != null)
                                    schemaType = context.createEncodingTypeName(root.getNamespace(), targetName.getNodeName().toString());
                                } else if(root !=null) {
                                    if (targetName.getNodeName() != null)
                                    	schemaType = QName.create(root.getNamespace(), targetName.getNodeName().toString());
                                }
                            }
							context.addEncodingTypeName(targetName, schemaType);
						}
					}
					break;
				default:
					break;
			}
		}
		switch (type) {
			case NSField.FIELD_STRING:
				// If no name was found, it is derived from the simple type, and failing that the
				// default simple coder type is used for both the schema type and the coder type.
				if (schemaType == null) {
					schemaType = SchemaUtil.computeCoderPrimitiveType((SimpleType) field.getContentType(), er);
				}
				if (schemaType == null) {
					schemaType = SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;
					coderPrimitiveType = SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;
				} else {
					// Built-in schema types are mapped to their registry form first. If the
					// registry has no coder for the mapped name, the simple type decides the coder
					// type.
					if (BuiltInSimpleTypes.isBuiltIn(schemaType))
						schemaType = BuiltInSimpleTypes.map(schemaType);
					if (coderPrimitiveType == null) {
						if (er.getTypeCoder(schemaType) != null) {
							coderPrimitiveType = schemaType;
						} else {
							SimpleType simpleType = (SimpleType) field.getContentType();
							if (simpleType != null) {
								coderPrimitiveType = SchemaUtil.computeCoderPrimitiveType(simpleType, er);
							}
						}
					}
				}
				break;
			case NSField.FIELD_RECORD:
			case NSField.FIELD_RECREF:
				// A record's schema type is used as its coder key only when the registry has a
				// coder for it; otherwise the default complex coder type is used.
				if (schemaType != null && er.getTypeCoder(schemaType) != null) {
					coderPrimitiveType = schemaType;
				}
				if (coderPrimitiveType == null) {
					coderPrimitiveType = SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE;
				}
				break;
			default:
				// Other field kinds are typed as anyType and given no coder type.
				schemaType = SoapConstants.ANY_TYPE;
				break;
		}
		return TypeInformation.create(schemaType, coderPrimitiveType);
	}
 
	public IData decode(InputStream is) throws IOException, SoapCoderRuntimeException {
	    // Not Implemented
	    return null;
	}
	
	public IData decode(SOAPMessage message, NSRecord record) throws SoapCoderRuntimeException {                                                         
		
		debugSoap = new Boolean(System.getProperty("watt.server.SoapRPC.debug","false")).booleanValue();
        
        if (debugSoap) {
            JournalLogger.logDebug(26, 88, new Object []{"Document",(message!=null?message.toString():"")});
            JournalLogger.logDebug(26, 88, new Object []{"NSRecord",(record!=null?record.toString():"")});
        }
        
		    // The record is cloned because decodeNode changes its namespace and its name, and the
		    // caller's record must not be changed.
		    if (record != null)
				  record = (NSRecord)record.clone();
	        try {
					return decodeNode((ElementNode)message.getBodyNode(), record,true);
			} catch (SOAPException se) {
					throw new SoapCoderRuntimeException (se); 
			}
	}
    
    public IData decodeNode(ElementNode elementNode, NSRecord record){
        return  decodeNode(elementNode,record,false);
    }
    /**
     * Builds a decode Context holding the record as its schema and the coder's root, with a SOAP
     * 1.1 style decoder pushed. Each entry is passed to the recursive decodeNode, forward
     * references are then resolved, and the pipeline the context has built is returned.
     */
    private IData decodeNode(ElementNode elementNode, NSRecord record, boolean isDecodingBody) {
        Name effectiveEncodingStyle = SoapConstants.SOAP_ENCODING_11_NS;
        boolean changedStylist = false;

        Context context = Context.create(1);
        context.setLegacyCall(isLegacyCall());
        context.setProviderSideCoder(isProviderSideCoder());
		context.setWsdlFirstProvider(isWsdlFirstProvider());
        context.setRoot(root);
        context.setSchema(record);

        StyleDecoder stylist = EncodingStyles.createStyleDecoder(effectiveEncodingStyle, context);
        context.putStyleDecoder(effectiveEncodingStyle, stylist);
        context.pushEncodingStyle(effectiveEncodingStyle);
        try {
            String encodingStyle = XMLUtils.getAttributeValue(elementNode, SOAP_NS, ENCODING_STYLE);
            if (encodingStyle != null) 
                effectiveEncodingStyle = Name.create(encodingStyle);
            
            encodingStyle = XMLUtils.getAttributeValue(elementNode, SOAP_NS, ENCODING_STYLE);
            if (encodingStyle != null)
                effectiveEncodingStyle = Name.create(encodingStyle);
            
            // When the element declares a different encodingStyle, a decoder for it is created,
            // registered and pushed, and changedStylist records the extra push so that it is
            // popped at the end.
            if (effectiveEncodingStyle != context.getEncodingStyle()) {
                stylist = EncodingStyles.createStyleDecoder(effectiveEncodingStyle, context);
                
                if (stylist != null)
                    context.putStyleDecoder(effectiveEncodingStyle, stylist);
                context.pushEncodingStyle(effectiveEncodingStyle);
                changedStylist = true;
            }
    		
    		if (stylist == null) {
    			JournalLogger.log(19, 76, 1);
    			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
    											    SoapCoderRuntimeExceptionBundle.NO_ENCODING_STYLE,
    											    context.getEncodingStyle().toString()); 
    		}
    
    		// A root processing state must be on the stack before startDecoding and the first
    		// element.
    		ProcessingState parentState = new ProcessingState();
    		parentState.setRoot(true);
    		context.pushState(parentState);
    
    		stylist.startDecoding();
            
            String originalRecordName = "";
            if (record != null && record.getName()!=null)
                originalRecordName = record.getName();
        	ElementNode bodyEntry;
        
        	// For a body, its child elements are decoded one after another. Otherwise decoding
        	// starts at the given element, and the loop continues through that element's following
        	// siblings.
        	if(isDecodingBody) {
		    	
			    	bodyEntry = XMLUtils.getFirstChildElement(elementNode);
        	}else {
			    	bodyEntry = elementNode;
        	}
        
            
            while (bodyEntry != null) {
                // Non-legacy: while entries are decoded, the record takes the entry's namespace
                // and has the entry's prefix added to its name. For example, "getQuote" under
                // prefix ns0 becomes "ns0:getQuote". The original name is restored after the loop.
                if (! this.isLegacyCall()) {
                    Name prefix = bodyEntry.getNamespacePrefix();
                    Name uri = bodyEntry.getNamespaceUri();
                    setRootElementName(QName.create(uri, Name.create("")));
                    if (record != null) {
                        record.setXmlNamespace(uri);
                    }
                    if (record!=null && record.getName()!=null && (prefix!=null && prefix.toString()!=null && !prefix.toString().trim().equals("")))
                        record.setName(prefix.toString()+":"+record.getName());
                        
                        
                    try {
                        Node child = bodyEntry.getFirstChildWm();
                        // Moves past one leading non-element node, such as whitespace text, to
                        // reach the first element child.
                        if (child !=null && !(child instanceof ElementNode))
                            child = child.getNextSiblingWm();
                        //ROOT node information must be asked form first level children not from the document
                        if (child == null || !child.getLocalName().equals(originalRecordName)) {
                            if (record != null && record.getName() == null && record.getFieldNodes().length > 0) {
                                if (record.getFieldNodes()[0].getName().equals(bodyEntry.getLocalName())) {
                                    //move body for first level keys
                                    bodyEntry = (ElementNode)bodyEntry.getParentNode();                      
                                }
                            }
                        }
                    } catch(WMDocumentException wde) {
                        throw new SoapCoderRuntimeException(wde);
                    }
                }
                decodeNode(bodyEntry,context);
                
                bodyEntry = XMLUtils.getNextSiblingElement(bodyEntry);
            }
            
            if (record!=null && record.getName() !=null)
                record.setName(originalRecordName);
        	
            // Runs after every element has been decoded, so that all ids are known when the
            // references are resolved, and before endDecoding.
            fixupForwardMultiRefs(context);
    		stylist.endDecoding();
    		
    		if (changedStylist)
    			context.popEncodingStyle();
	    } catch (WMDocumentException wmd) {
            throw new SoapCoderRuntimeException(wmd);
	    } 
	    // Pops the initial SOAP 1.1 style pushed before the try block.
	    context.popEncodingStyle();
        
	    if (debugSoap)
	        JournalLogger.logDebug(27, 88, new Object []{""+context.getPipeline()});
	        
	    return context.getPipeline();
    }
    
    /**
     * Without a record the element is converted generically. With a record it follows the same
     * steps as the body decode, but uses rootElementName as the context root and decodes just this
     * element. It does not read an encodingStyle attribute here, so changedStylist stays false.
     */
    public IData decodeHeaderElement(ElementNode soapElem , NSRecord record) throws SoapCoderRuntimeException{
        if(record==null) {
            try{
                return SoapUtil.convertXMLToIData(soapElem);
            }catch(Exception e) {
                throw new SoapCoderRuntimeException(e.getLocalizedMessage());
            }
        }else {
            // else we can assume that they record node will have the correct root name and ns
            // of the header element we are working on
            
            if (record != null)
                record = (NSRecord)record.clone();
            
            Name encodingStyle = SoapConstants.SOAP_ENCODING_11_NS;
    
            boolean changedStylist = false;
            
            Context context = Context.create(1);
            context.setLegacyCall(isLegacyCall());
            context.setProviderSideCoder(isProviderSideCoder());
			context.setWsdlFirstProvider(isWsdlFirstProvider());
            context.setRoot(rootElementName);
            context.setSchema(record);
            
            StyleDecoder stylist = EncodingStyles.createStyleDecoder(encodingStyle, context);
            context.putStyleDecoder(encodingStyle, stylist);
            context.pushEncodingStyle(encodingStyle);
        
            ProcessingState parentState = new ProcessingState();
            parentState.setRoot(true);
            context.pushState(parentState);
            
            stylist.startDecoding();
            
            String originalRecordName = "";
            if (record != null && record.getName() != null)
                originalRecordName = record.getName();
            
            ElementNode elemEntry=soapElem;
        
            Name prefix = elemEntry.getNamespacePrefix();
            Name uri = elemEntry.getNamespaceUri();
            
            if (record != null) {
                record.setXmlNamespace(uri);
            }
            if (record != null && record.getName() != null &&
                (prefix != null && prefix.toString() != null && !prefix.toString().trim().equals("")))
                record.setName(prefix.toString()+":"+record.getName());
            
            
            decodeNode(elemEntry,context);
            
            if (record != null && record.getName() != null)
                record.setName(originalRecordName);
            
            fixupForwardMultiRefs(context);
            stylist.endDecoding();
            
            if (changedStylist)
                context.popEncodingStyle();
            
            context.popEncodingStyle();
            
            return context.getPipeline();
        }
    }
    
    /**
     * Fills in references that pointed at ids not yet decoded when they were met. They are
     * resolved from the last recorded to the first.
     */
    void fixupForwardMultiRefs(Context context) {
		IData forwardRefData = context.getForwardRefIData();
		SoapForwardRef fr = null;
    		if(forwardRefData==null) {
    			return;
    		}
		IDataCursor forwardRefCursor = forwardRefData.getCursor();
		ArrayList forwardRefs = new ArrayList();
    		Name id = null;
    		Object value = null;

    		while (forwardRefCursor.next()) {
		    	fr = (SoapForwardRef)forwardRefCursor.getValue();   
		    	forwardRefs.add(fr);
		}
		
		// resolve the references in reverse order
		for (int i = forwardRefs.size() - 1; i >= 0; i--) {                            
			fr = (SoapForwardRef)forwardRefs.get(i);                                                   
			id = fr.getID();
			value = context.getObject(id);
			// An id with no decoded object is logged and its reference is left as it was.
			if (value == null) {
				JournalLogger.log(20, 76, 2, id.toString());
			} else {
				try {
					fr.setValue(fixupValue(context, fr.getField(), value));
				} catch (SoapCoderException sce) {
					// the reference keeps its previous value
				}
			}
    		}
    		forwardRefCursor.destroy();
    }
    
    /**
     * With no field the value is returned unchanged. String fields get a converted copy, and
     * records are converted in place, with the same object returned.
     */
    private Object fixupValue(Context context, NSField meta, Object value) {
    	if(meta == null) {
    		return value;
    	} 
    	if(meta.getType() == NSField.FIELD_STRING) {
    		return fixupStringValue(context, meta, value);
    	} 
    	if(meta.getType() == NSField.FIELD_RECORD || meta.getType() == NSField.FIELD_RECREF) {
    		fixupRecordValue(context, (NSRecord)meta, value);
    	}
    	return value;
    }
    
    private Object fixupOneStringValue(Context context, Object value) {

		if (value == null) {
			return value;
		}

		if (value instanceof String) {
			return value;
		}

		EncodingRegistry er = context.getEncodingRegistry();
		if (er == null) {
			EncodingStyles es = EncodingStyles.current();
			if (es == null)
				return value;
			er = es.getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
		}
				
		Class clazz = null;
		ISimpleTypeCoder coder = null;

				
		clazz = value.getClass();
		coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);

		if(coder != null) {
	    	return coder.encode(value);
		} 

		return value;

    }    


    /**
     * Converts decoded objects to strings for a string field of any dimension, using the registry
     * for the current style or else the SOAP 1.1 registry of the current EncodingStyles.
     */
    private Object fixupStringValue(Context context, NSField meta, Object value) {

		int dim = meta.getDimensions();

		if (value == null) {
			return value;
		}

		EncodingRegistry er = context.getEncodingRegistry();
		if (er == null) {
			EncodingStyles es = EncodingStyles.current();
			if (es == null)
				return value;
			er = es.getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
		}
				
		Class clazz = null;
		ISimpleTypeCoder coder = null;
		if (dim == NSField.DIM_SCALAR) {
			if (value instanceof String) {
				return value;
			} else {
				ContentType ct = meta.getContentType();
				// A field typed by a datatype reference is encoded with the coder for that type
				// first, and only then with the coder for the value's class.
				if (ct != null && (ct instanceof DatatypeRef)) {
					QName schemaType = ((DatatypeRef)ct).getTargetName();
					if (schemaType != null) {
						coder = (ISimpleTypeCoder) er.getTypeCoder(schemaType);
						if (coder != null) {
							return coder.encode(value);
						}
					}
				}		
				clazz = value.getClass();
				coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
				if(coder != null) {
					return coder.encode(value);
				} else {
					return value;
				}
			}
		} 
		// For arrays, a String[] is returned as is and other non-array values unchanged. Otherwise
		// each element is encoded by the coder for its class; for example, {someDate, null}
		// becomes {its text, null}.
		if (dim == NSField.DIM_ARRAY) {
			if (value instanceof String[]) {
				return value; 
			}
			if (!(value instanceof Object[])){
				return value;
			}
			Object[] values = (Object[]) value;
			String[] result = new String[values.length];
			for (int i=0; i < values.length; i++) {
				// A coder is looked up from each element's class. Null elements stay null, and if
				// any element has no coder the value is returned unconverted.
				if (values[i] == null) {
					continue;
				}
				clazz = values[i].getClass();
				coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
				if(coder == null) {
					return value;
				}
				result[i] = coder.encode(values[i]);
			}
			return result;
		} 
		// Tables are handled row by row with the same rules as arrays: nulls stay null, and an
		// element with no coder makes the whole original value come back.
		if (dim == NSField.DIM_TABLE) {
			if (value instanceof String[][]) {
				return value;
			}
			if (!(value instanceof Object[][])) {
				return value;
			}
			Object[][] values = (Object[][]) value;
			// Each row is sized from its own length.
			String[][] result = new String[values.length][];
			for (int i=0; i < values.length; i++) {
				result[i] = new String[values[i].length];
				for (int j=0; j < values[i].length; j++) {
					if (values[i][j] == null) {
						continue;
					}
					clazz = values[i][j].getClass();
					coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
					if(coder == null) {
						return value;
					}
					result[i][j] = coder.encode(values[i][j]);
				}
			}
			return result;
		} 
    
    	return value;
    }

    /**
     * Each entry is replaced through the cursor with its fixed value. Keys that match no field get
     * a null field and so stay unchanged.
     */
    private void fixupOneRecordValue(Context context, NSRecord record, IData value) {
    	if(value == null) {
    		return;
    	}
	    record.getFieldNodes();
    	IDataCursor ic = value.getCursor();
		while (ic.next()) {
			ic.setValue(fixupValue(context, record.getFieldByName(ic.getKey()), ic.getValue()));
		}
		ic.destroy();
	}

    /**
     * Only an IData or an IData[] is changed, and array members are fixed one by one; any other
     * value is ignored.
     */
    private void fixupRecordValue(Context context, NSRecord record, Object value) {
    	if(record == null) {
    		return;
    	}
    	if(value == null) {
    		return;
    	}
    	if(value instanceof IData[]) {
    		IData[] result = (IData[])value;
    		for (int i=0; i < result.length; i++) {
    			fixupOneRecordValue(context, record, result[i]);
    		}	   
    	} else if(value instanceof IData) {
    		fixupOneRecordValue(context, record, (IData)value);
    	}
	}

        /**
         * Recursive step: applies an element's own encodingStyle, reports the start of the
         * element, then either recurses into its child elements or passes its character data, and
         * finally reports the end of the element. An element with child elements has its text
         * ignored.
         */
        private void decodeNode(ElementNode node, Context context) throws SoapCoderRuntimeException {
	 
		String encodingStyle = null;
		Name effectiveEncodingStyle = null;
		StyleDecoder currentStylist = context.getStyleDecoder();
		boolean changedStylist = false;
		
    	encodingStyle = XMLUtils.getAttributeValue(node, SOAP_NS, ENCODING_STYLE);
		if (encodingStyle != null) {
			effectiveEncodingStyle = Name.create(encodingStyle);
			if (effectiveEncodingStyle != context.getEncodingStyle()) {
				currentStylist = EncodingStyles.createStyleDecoder(effectiveEncodingStyle, context);
			    	if (currentStylist != null)
				 	context.putStyleDecoder(effectiveEncodingStyle, currentStylist);		
				context.pushEncodingStyle(effectiveEncodingStyle);
				changedStylist = true;
        		}
    	}
		if (currentStylist == null)  {
			JournalLogger.log(19, 76, 1);
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
											     SoapCoderRuntimeExceptionBundle.NO_ENCODING_STYLE,
											     context.getEncodingStyle().toString()); 
		} 
		currentStylist.startElement(node);
		try {
    	        	ElementNode child = XMLUtils.getFirstChildElement(node);
	                if (child != null) {
        	        	while(child != null) {
                			decodeNode(child, context);
				        child = XMLUtils.getNextSiblingElement(child);
                		}
   	            	}
			else {
			        String data = XMLUtils.getCharacterData(node);
			        currentStylist.characters(data);
			}

		} catch (WMDocumentException wmd) {
		    throw new SoapCoderRuntimeException(wmd);
		}
		currentStylist.endElement();
		if (changedStylist)
		    context.popEncodingStyle();
		    
	}
	
	/**
	 * Returns null; this coder exposes no content type.
	 */
	public String getContentType() {
		return null;
	}

	/**
	 * With a namespace it writes a ser-root prefixed tag that declares the prefix itself. For
	 * example, {urn:svc}getQuote gives <ser-root:getQuote xmlns:ser-root="urn:svc" followed by the
	 * SOAP-ENC root='1' attribute. Without a namespace it writes the plain local name.
	 */
	private void writeOpenRootTag(Writer writer, QName root) throws IOException {
	
		QName tag = (root != null ? root : _defaultRoot);
		String namespaceName = tag.getNamespace();
		String localName = tag.getNCName();
		if (namespaceName != null)
		{
		// The capacity is a size estimate made from the fixed markup and the lengths of the name
		// parts; StringBuffer grows if it is too small.
		StringBuffer sb=new StringBuffer(OPENTAG_DEAD_LENGTH+SoapCoder.EXPLICIT_NAMESPACE_PREFIX.length()*2+localName.length()+namespaceName.length()+60);
   
		sb.append(LESS_THAN);
		sb.append(EXPLICIT_NAMESPACE_PREFIX);
		sb.append(COLON);
		sb.append(localName);
		sb.append(EXPLICIT_NAMESPACE_DECL_PREFIX);
		sb.append(EXPLICIT_NAMESPACE_PREFIX);
		sb.append(EQUALS_QUOTE);
		sb.append(namespaceName);
		sb.append(QUOTE);
		sb.append(" ");
		sb.append(SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
		sb.append(":");
		sb.append(SoapConstants.ROOT);
		sb.append("='1'");
		sb.append(GREATER_THAN);
		
		writer.write(sb.toString());
		}
		else {
			StringBuffer sb=new StringBuffer();
			sb.append(LESS_THAN);
			sb.append(localName);
			sb.append(" ");
			sb.append(SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
			sb.append(":");
			sb.append(SoapConstants.ROOT);
			sb.append("='1'");
			sb.append(GREATER_THAN_AND_NEW_LINE);
			writer.write(sb.toString());					
		}
	}
	
	/**
	 * Applies the same choice between root and default root, and the same prefix rule, as
	 * writeOpenRootTag, so the tags match when both get the same root.
	 */
	private void writeCloseRootTag(Writer writer, QName root) throws IOException {
	
		QName tag = (root != null ? root : _defaultRoot);
		String namespaceName = tag.getNamespace();
		String localName = tag.getNCName();
		if (namespaceName != null)
			writer.write(Strings.cat(LESS_THAN_ENDTAG,
									 EXPLICIT_NAMESPACE_PREFIX,
									 COLON,
									 localName,
									 GREATER_THAN_AND_NEW_LINE));
		else				
			writer.write(Strings.cat(LESS_THAN_ENDTAG,
									 localName,
									 GREATER_THAN_AND_NEW_LINE));
	}
    
    /**
     * Writes the header wrapper element, or nothing when rootElementName is null. A local name
     * with a prefix is used as given and its prefix is bound to the namespace. Otherwise "HDR" is
     * added, so {urn:h}Auth gives <HDR:Auth xmlns:HDR="urn:h" ...>. The SOAP and schema prefixes
     * are declared here because there is no envelope.
     */
    private void writeOpenRootElementTag(Writer writer) throws IOException {
    	
        if (rootElementName == null)
            return;
        
        String namespaceName = rootElementName.getNamespaceName().toString();
        String localName = rootElementName.getLocalName().toString();
        String prefix=null;
    	
        if (localName.indexOf(COLON)>-1) {
        	 prefix = localName.substring(0,localName.indexOf(COLON));
        	
        }else {
        	 prefix = "HDR";
        	 localName=prefix+":"+localName;
        }
        
        StringBuffer sb = new StringBuffer();
         
        sb.append(LESS_THAN);
        sb.append(localName);
        sb.append(EXPLICIT_NAMESPACE_DECL_PREFIX);
        sb.append(prefix);
        sb.append(EQUALS_QUOTE);
        sb.append(namespaceName);
        sb.append(QUOTE);
        sb.append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        sb.append(GREATER_THAN);
        writer.write(sb.toString());
    }
    
    /**
     * Repeats the prefix rule of the open tag so that the closing name matches it exactly.
     */
    private void writeCloseRootElementTag(Writer writer) throws IOException {
        if (rootElementName == null)
            return;
        String localName = rootElementName.getLocalName().toString();
        String prefix=null;
        
        if (localName.indexOf(COLON)>-1) {
             prefix = localName.substring(0,localName.indexOf(COLON)); 
        }else {
             prefix = "HDR";
             localName = prefix+":"+localName;
        }
      
       writer.write(Strings.cat(LESS_THAN_ENDTAG,
                                 localName,
                                 GREATER_THAN_AND_NEW_LINE));

    } 
	
	/**
	 * Read by the encode(IData, ...) overloads, which pass it on as the nominated URI.
	 */
	public Name getAURI() {
	  	return aURI;
  	}
	
    public void setAURI(Name auri) {
	  	aURI = auri;
  	}
	
    public QName getRoot() {
	  	return root;
  	}
	
    /**
     * Affects both encoding (root tag, array types, type name namespaces) and decoding (the
     * context root).
     */
    public void setRoot(QName root) {
		this.root = root;
	}
}
