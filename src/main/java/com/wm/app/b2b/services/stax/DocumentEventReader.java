package com.wm.app.b2b.services.stax;

import com.ctc.wstx.evt.WNamespace;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.widl.ParseName;
import com.wm.lang.widl.WattReferenceException;
import com.wm.util.LocalizedException;
import com.wm.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.XMLEvent;

/**
 * XMLEventReader producing the events of an IData document
 * 
 * 
 */
public class DocumentEventReader implements XMLEventReader
{
	/**
	 * Prefix that marks IData keys which are written as attributes; it falls back to this default
	 * when the pipeline value is missing or null.
	 */
	protected String attrPrefix = Converter.DEFAULT_ATTR_PREFIX; // prefix for attributes
										// in IData
	protected IData data; // transaction document
	protected IData nsDecls;

	protected boolean addHeader; // should a header be added
	protected boolean htmlEncode;
	protected Object recordName;

	protected boolean generateTags;
	protected boolean enforceLegalXML;

	protected String systemID;
	protected String publicID;
	protected String rootNSPrefix;
	protected String rootLocalName;

	protected boolean generateNilTags;

	// this prefix is remembered while parsing nsDeclsList and will be used
	// when adding attributes
	protected String instance2001Prefix;

	// List containing all namespace declarations.
	protected List<Namespace> nsDeclsList = null;

	// Stack with transition states, each of which can be recursed into if
	// necessary.
	protected Stack<DocumentEventReaderTransitionState> stateStack = new Stack<DocumentEventReaderTransitionState>();
	
	/**
	 * Initial capacity of 50; the list starts empty.
	 */
	protected List<NSField> alreadyVisitedFields = new ArrayList<NSField>( 50 );
	
	// Set when invoked from the web service coder
	protected boolean isInvokedFromWSCoder;
	
	protected boolean isInvokedFromProviderSideWSCoder;
	
	protected boolean isInvokedForWSDLFirstProvider;
	
	/**
	 * One event of look-ahead, filled by peek() and cleared once nextEvent() returns it.
	 */
	private XMLEvent peekedEvent;
	/**
	 * Records whether the last event returned was a start element; getElementText() depends on it.
	 */
	private boolean isCurrentEventAStartEvent;
	

	/**
	 * Private constructor, guarantees that all instances are created through
	 * the getReader() method.
	 */
	private DocumentEventReader()
	{
	}

	/**
	 * Returns an XMLEventReader for the document in the pipeline.
	 */
	public static XMLEventReader getReader( IData pipeline, boolean isDeprecated, boolean isInvokedFromWSCoder, boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider) throws Exception
	{
		// All pipeline options are read into the instance before init(), because init() uses
		// recordName, nsDecls, data and enforceLegalXML.
		DocumentEventReader reader = new DocumentEventReader();
		reader.isInvokedFromWSCoder = isInvokedFromWSCoder;
		reader.isInvokedFromProviderSideWSCoder = isInvokedFromProviderSideWSCoder;
		reader.isInvokedForWSDLFirstProvider = isInvokedForWSDLFirstProvider;

		IDataCursor pipelineCursor = pipeline.getCursor();

		if ( pipelineCursor.first( "attrPrefix" ) )
		{
			reader.attrPrefix = IDataUtil.getString( pipelineCursor, "attrPrefix" );
		}

		// fall back to the default attrPrefix if none is defined
		if ( reader.attrPrefix == null )
		{
			reader.attrPrefix = Converter.DEFAULT_ATTR_PREFIX;
		}

		// get and validate the input document object
		if ( isDeprecated )
		{
			// The deprecated call style reads the document from "boundNode" and the record from
			// "recordName"; the current style uses "document" and "documentTypeName".
			reader.data = (IData) IDataUtil.get( pipelineCursor, "boundNode" );

			if ( reader.data == null )
				throw new Exception( "missing required parameter 'boundNode'" );
		}
		else
		{
			reader.data = (IData) IDataUtil.get( pipelineCursor, "document" );

			if ( reader.data == null )
				throw new Exception( "missing required parameter 'document'" );
		}

		Object nsDeclsObj = IDataUtil.get( pipelineCursor, "nsDecls" );

		// plain old updates now
		reader.addHeader = IDataUtil.getBoolean( pipelineCursor, "addHeader", true );
		reader.htmlEncode = IDataUtil.getBoolean( pipelineCursor, "encode", false );

		if ( isDeprecated )
		{
			reader.recordName = IDataUtil.get( pipelineCursor, "recordName" );
		}
		else
		{
			reader.recordName = IDataUtil.get( pipelineCursor, "documentTypeName" );
		}

		// No default is given for these two flags, so they depend on what IDataUtil.getBoolean
		// returns when the key is absent.
		reader.generateTags = IDataUtil.getBoolean( pipelineCursor, "generateRequiredTags" );
		reader.generateNilTags = IDataUtil.getBoolean( pipelineCursor, "generateNilTags" );
		reader.enforceLegalXML = IDataUtil.getBoolean( pipelineCursor, "enforceLegalXML", false );

		// get the DTD header info here
		if ( pipelineCursor.first( "dtdHeaderInfo" ) )
		{
			// the cursor is at dtdHeader: DocType
			IData documentType = IDataUtil.getIData( pipelineCursor );
			IDataCursor idt = documentType.getCursor();
			reader.systemID = IDataUtil.getString( idt, "systemID" );
			reader.publicID = IDataUtil.getString( idt, "publicID" );

			reader.rootNSPrefix = IDataUtil.getString( idt, "rootNSPrefix" );
			reader.rootLocalName = IDataUtil.getString( idt, "rootLocalName" );
			idt.destroy();
		}

		// create the list of namespace declarations
		if ( nsDeclsObj != null )
		{
			// nsDecls stays null when the pipeline has none; init() then uses an empty declaration
			// list.
			reader.nsDecls = QueryDocument.createNsDecls( nsDeclsObj, "recordToDocument" );
		}

		// The cursor is destroyed before init(), which reads only the fields filled in above.
		pipelineCursor.destroy();

		// initialize the reader
		reader.init();

		return reader;
	}

	/**
	 * Initializes the namespace declarations and the top-level transition state
	 */
	public void init() throws Exception
	{
		// try to find the NSRecord 

		NSRecord nsRecord = null;
		String nsRecordName = null;
		
		if ( this.recordName != null )
		{
			if ( this.recordName instanceof String )
			{
				// A String name is resolved in the current namespace; a name that does not resolve
				// leads to RECORD_NOT_FOUND below.
				com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
				nsRecord = (NSRecord) ns.getNode( NSName.create( (String) this.recordName ) );
				nsRecordName = (String)this.recordName;
			}
			else if ( this.recordName instanceof NSRecord )
			{
				nsRecord = (NSRecord) this.recordName;
				nsRecordName = nsRecord.getName();
			}
			
			// Also reached when recordName is neither a String nor an NSRecord; nsRecordName is
			// then null in the message.
			if ( nsRecord == null )
			{
				String args[] = new String[1];
				args[0] = nsRecordName;
				throw new LocalizedException( ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.RECORD_NOT_FOUND, "", args );
			}
		}
		
		
		// process nsDecls; an empty list is used if none are present
		if (nsDecls != null)
		{
			nsDeclsList = new ArrayList<Namespace>();;
	
			IDataCursor idcDecls = nsDecls.getCursor();
			while (idcDecls.next())
			{
				String nsPrefix = idcDecls.getKey();
				// Each value is converted to text with toString(), so a null value fails here.
				String nsURI = idcDecls.getValue().toString();
	
				// if prefix is "", it is the defaultNS already
				if (nsPrefix.length() > 0)
				{
					// encodes only if necessary
					nsPrefix = encodeQName(null, nsPrefix);
					// check if the prefix name is legal xml
					validateNSDeclsPrefix(nsPrefix, nsURI);
				}
	
				// add wstx Namespace ( is derived from Namespace, implements javax XMLEvent )
				nsDeclsList.add(WNamespace.constructFor(null, nsPrefix, nsURI));
	
				// If the nsURI is "http://www.w3.org/2001/XMLSchema-instance"
				// set instance2001Prefix.
				if ("http://www.w3.org/2001/XMLSchema-instance".equals(nsURI))
					instance2001Prefix = nsPrefix;
			}
			idcDecls.destroy();
		}
		else {
			nsDeclsList = new ArrayList<Namespace>(0);
		}

		// create one state for this top-level IData object
		// the namePrefix is null at this point
		DocumentEventReaderTransitionState newState = new DocumentEventReaderTransitionState( 
				this, 
				null,// namePrefix
				nsRecord, null, data, 
				true,
				true,
				false );

		// This root state is the only entry at first; events are then pulled from whichever state
		// is on top of the stack.
		addTransitionState( newState );

	}
	
	@Override
	public void close() throws XMLStreamException {
	}

	@Override
	public String getElementText() throws XMLStreamException {
		if ( !isCurrentEventAStartEvent )
			throw new LocalizedXMLStreamException(
					ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.CURRENT_EVENT_IS_NOT_A_START_ELEMENT, "" );
		// Reads up to and including the end element; Characters events are concatenated and
		// returned as the element text.
		StringBuilder text = new StringBuilder();
		XMLEvent event = this.nextEvent();
		while ( !event.isEndElement() ) {
			if ( !event.isCharacters() )
				throw new LocalizedXMLStreamException( ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.ELEMENT_IS_NOT_A_TEXT_ONLY_ONE, "" );
			text.append( event.asCharacters().getData() );
			event = this.nextEvent();
		}
		return text.toString();
	}



	@Override
	public Object getProperty(String arg0) throws IllegalArgumentException {
		return null;
	}

	@Override
	public boolean hasNext() {
		if( !stateStack.isEmpty() ){
			try {
				// The end of the events is reported as false; a read error is rethrown unchecked,
				// because hasNext() cannot throw checked exceptions.
				return this.peek() != null ? true : false; 
			} catch (XMLStreamException e) {
				if ( !stateStack.isEmpty() )
					throw new IllegalStateException( e.getMessage(), e );
			}
		}
		return false;
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		return this.nextEvent( false );
	}
	
	private XMLEvent nextEvent( boolean isPeek) throws XMLStreamException {
		XMLEvent event = null;
		if ( this.peekedEvent != null ){
			event = this.peekedEvent ;
			if ( !isPeek )
				this.peekedEvent = null; // clear the peeked event once it is consumed
		}
		// A state that returns null does not end the loop; the loop keeps asking the top state, so
		// states must pop themselves off the stack when they are finished.
		while ( !stateStack.isEmpty() && event == null ) {
			try {
				event = stateStack.peek().nextEvent();
			} catch (XMLStreamException e) {
				throw e;
			} catch (Exception e) {
				// Checked exceptions from the states are wrapped in XMLStreamException, with the
				// original kept as the cause.
				throw new XMLStreamException( e.getMessage(), e );
			}
		}
		
		if( event == null) 
			throw new LocalizedXMLStreamException(
					ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.NO_MORE_EVENTS_AVAILABLE, "" );
		
		if ( event != null ){
			// This flag is also updated by peek(), so a peek made after a start element clears it
			// before getElementText() checks it.
			if ( event.isStartElement() )
				isCurrentEventAStartEvent = true;
			else 
				isCurrentEventAStartEvent = false;
		}
		
		return event;
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		XMLEvent event = null;
		while (hasNext()) {
			event = nextEvent();

			if (event.isStartElement() || event.isEndElement())
				return event;
			if ( !event.isCharacters() )
				throw new LocalizedXMLStreamException(
						ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED,
						"");

			if (event.isCharacters()
					&& !((Characters) event).isWhiteSpace())
				throw new LocalizedXMLStreamException(
						ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED,
						"");

		}
		throw new LocalizedXMLStreamException(
				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.NO_MORE_EVENTS_AVAILABLE, "");
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		// The reader advances only once per event; further peeks return the same event until
		// nextEvent() consumes it.
		if ( peekedEvent == null ){ // advance only once until the peeked event is consumed
			peekedEvent = nextEvent( true );
		}
		return peekedEvent;
	}

	@Override
	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			// The exception is printed and null is returned, because the Iterator signature cannot
			// throw XMLStreamException.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void remove() {
	}

	
	
	protected DocumentEventReaderTransitionState addTransitionState(
			DocumentEventReaderTransitionState newState) {
		return stateStack.push(newState);
	}

	protected DocumentEventReaderTransitionState removeTransitionState() {
		return stateStack.pop();
	}

	/**
	 * This method encodes a string to be used as a QName. The field may be null
	 * when it is created in case of creating auto-added namespace declarations.
	 * 
	 * Encoding is done only when invoked from the web service coder and the
	 * string is not a valid QName; otherwise the string is returned unchanged.
	 */
	protected String encodeQName(NSField field, String qName) {
		// Example: a prefix that already is a valid QName is returned unchanged; only invalid ones
		// are encoded, and only when invoked from the web service coder.
		if (isInvokedFromWSCoder)
			return XMLUtils.validateQName(qName) ? qName : XMLUtils.encodeQName(field, qName);
		else
			return qName;
	}

	/**
	 * Validates XML Element and throws Exception if Illegal XML Name is added
	 * and EnforceLegalXML flag is true.
	 * 
	 * @param elementName
	 * @throws LocalizedException
	 */
	protected void validateElementName(String elementName)
			throws WattReferenceException,
			LocalizedException {

		if (enforceLegalXML && !ParseName.isValidLongName(elementName)) {
			String args[] = { elementName };
			throw new LocalizedException(
					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.ILLEGAL_ELEMENT_NAME, "", args);
		}

	}

	/**
	 * Validates XML Attribute and throws Exception if Illegal XML Name is added
	 * and EnforceLegalXML flag is true.
	 * 
	 * @param attrName
	 * @throws LocalizedException
	 */
	protected void validateAttributeName(String attrName)
			throws WattReferenceException,
			LocalizedException {

		if (enforceLegalXML && !ParseName.isValidLongName(attrName)) {
			String args[] = { attrName };
			throw new LocalizedException(
					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.ILLEGAL_ATTRIBUTE_NAME, "", args);
		}

	}

	/**
	 * Validates XML Namespace declaration prefixes and throws Exception if
	 * Illegal XML Name is added and EnforceLegalXML flag is true.
	 * 
	 * @param nsPrefix
	 *            XML Namespace prefix
	 * @param nsURI
	 *            XML Namespace URI
	 * @throws LocalizedException
	 */
	protected void validateNSDeclsPrefix(String nsPrefix, String nsURI)
			throws LocalizedException {

		// Prefixes are checked with isValidName, while element and attribute names use
		// isValidLongName.
		if (enforceLegalXML && !ParseName.isValidName(nsPrefix)) {
			String args[] = { nsPrefix, nsURI };
			throw new LocalizedException(
					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.ILLEGAL_XML_NAME, "", args);
		}
	}
	
	
}
