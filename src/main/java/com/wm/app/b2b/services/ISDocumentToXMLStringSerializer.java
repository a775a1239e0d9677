/*
 * Builds XML text from a sequence of element, attribute and body calls, writing either to an
 * OutputStream given in init or to an internal StringWriter. Every piece passes through append,
 * which holds the newest piece back so startElementEnd can see whether a '>' is already there and
 * endElement can turn an empty element's '>' into '/>'. A stack of XMLState records, one per open
 * element, decides between a closing tag and self-closing and whether to break the line and
 * indent. init must run first, and close before getResult, since the last piece stays held until
 * then.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Config;
import com.wm.util.List;
import com.wm.util.LocalizedException;
import com.wm.util.XOPObject;
import com.wm.util.xform.StringDT;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Used as a serializer by recordToDocument()
 * 
 */
public class ISDocumentToXMLStringSerializer implements ISDocumentToXMLSerializer
{
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private static final String BUFFER_SIZE_KEY = "watt.server.recordToDocument.bufferSize";
	private static int bufferSizePropertyVal = -1;
	private static String XML_HEADER = "<?xml version=\"1.0\"";
	private static String XML_HEADER_SHORT = "<?xml";
	private static String XML_DOCTYPE = "<!DOCTYPE ";

	private static String XML_PUBLIC = " PUBLIC ";

	private static String XML_SYSTEM = " SYSTEM ";
	private StringWriter writer = null;
	private String cache;
	/**
	 * Charset name used to turn pieces into bytes in stream mode; the StringWriter takes the text
	 * as is.
	 */
	String encoding = "UTF8";

	private boolean htmlEncode;

	private boolean closeStream;

	private OutputStream os;

	static
	{
		// buffer size from the property, DEFAULT_BUFFER_SIZE if it is not set
		bufferSizePropertyVal = Config.getIntProperty ( DEFAULT_BUFFER_SIZE , BUFFER_SIZE_KEY );
	}
	/**
	 * A present outputStream key selects stream mode, otherwise a StringWriter collects the text.
	 * closeStream stays false unless given, and encode, false by default, turns on HTML encoding
	 * of attribute values and bodies.
	 */
	public void init ( IData in )
	{
		int defaultStringBufferSize = bufferSizePropertyVal;
		IDataCursor idc = in.getCursor ( );
		if ( idc.first ( "bufferSize" ) )
		{
			defaultStringBufferSize = IDataUtil.getInt ( idc );
			if ( defaultStringBufferSize < 1 )
			{
				defaultStringBufferSize = ISDocumentToXMLStringSerializer.bufferSizePropertyVal;
			}
		}
		if ( idc.first ( "outputStream" ) )
		{
			os = (OutputStream ) idc.getValue ( );
			
		}
		else
		{
			// use String as buffer
			writer= new StringWriter(  );
		}
		if ( idc.first ( "closeStream" ) )
		{
			closeStream = IDataUtil.getBoolean ( idc );
		}
		htmlEncode = IDataUtil.getBoolean ( idc , "encode" , false );
	}
	/**
	 * In stream mode the text has already gone to the stream, so null is returned. A root element
	 * written without a header starts with the line feed from startElement, which is dropped here:
	 * "\n<a/>" becomes "<a/>".
	 */
	public Object getResult ( ) throws Exception
	{
		if(os != null)
		{
			return null;
		}
		else
		{
			String result = writer.toString ( );
			if ( result != null && result.startsWith ( "\n" ) )
			{
				result = result.replaceFirst ( "\\n" , "" );
			}
			return result;
		}
	}
	/**
	 * Passing null writes out the held piece and leaves the cache empty.
	 */
	public void close ( ) throws IOException
	{
		append ( null );
		if(os != null && closeStream)
		{
			os.close ( );
		}
	}
	/**
	 * Holds back one piece in cache and writes the previous piece only when the next arrives. This
	 * lets removeLastChar() and startElementEnd() inspect or change the last piece before it is
	 * written. Write errors are thrown as unchecked exceptions.
	 */
	private void append ( String str )
	{
		if ( cache == null )
		{
			cache = str;
			return;
		}
		try
		{
			if ( cache != null )
			{
				if(os != null)
				{
					os.write ( cache.getBytes ( encoding ) );
				}
				else
				{
					writer.write ( cache );
				}
			}
			cache = str;
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new RuntimeException ( e );
		}
		catch ( IOException ioe )
		{
			throw new RuntimeException ( ioe );
		}
	}
	private void append ( String str , boolean htmlEncode )
	{
		if ( htmlEncode )
		{
			append ( StringDT.HTMLEncode ( str ) );
		}
		else
		{
			append ( str );
		}
	}
	/**
	 * With the usual cache of ">" left by startElementEnd the length is 1, so the cache becomes
	 * empty and endElement's "/>" turns "<a" into "<a/>". A longer cache loses its last two
	 * characters.
	 */
	private void removeLastChar ( )
	{
		if ( cache != null )
		{
			int len = cache.length ( );
			if ( len > 1 )
				cache = cache.substring ( 0 , cache.length ( ) - 2 );
			else
				cache = "";
		}
	}
	// Tracks the addChild( ) and addBody( ) of each XML-State level.
	private class XMLState
	{
		private boolean lastAddedBody;
		/**
		 * Bit set of ADD_BODY (1) and ADD_CHLD (2); an element with both holds 3, while
		 * lastAddedBody records only the latest of the two.
		 */
		private int addWhat = 0;
		public boolean isLastAddedBody ( ){ return lastAddedBody; }
		public void addBody ( )
		{
			addWhat |= ADD_BODY;
			lastAddedBody = true;
		}
		public void addChild ( )
		{
			addWhat |= ADD_CHLD;
			lastAddedBody = false;
		}
		public boolean isBodyAdded ( ) {
			return (addWhat & ADD_BODY) != 0;
		}
		public boolean isChildAdded ( )
		{
			return (addWhat & ADD_CHLD) != 0;
		}
		/**
		 * Returns itself so endElement can clear a record and put it in the pool in one call.
		 */
		public XMLState reset ( )
		{
			addWhat = 0;
			this.lastAddedBody = false;
			return this;
		}
	}
	/**
	 * Only the start of the declaration is written; endHeader adds "?", and a later
	 * startElementEnd adds ">" because the held "?" does not end in '>'.
	 */
	public void startHeader ( boolean fullHeader )
	{
		if ( fullHeader )
			append ( XML_HEADER );
		else
			append ( XML_HEADER_SHORT );
	}
	public void endHeader ( ) throws LocalizedException
	{
		append ( "?" );
	}
	/**
	 * Values containing a double quote are wrapped in single quotes, so a"b is written as
	 * name='a"b'.
	 */
	public void addAttribute ( String attrName , String attrValue )
	{
		append ( " " );
		append ( attrName );
		int quote = attrValue.indexOf ( '\"' );
		if ( quote == - 1 )
		{
			append ( "=\"" );
		}
		else
		{
			append ( "=\'" );
		}
		append ( attrValue , htmlEncode );
		if ( quote == - 1 )
		{
			append ( "\"" );
		}
		else
		{
			append ( "\'" );
		}
	}
	// Used in creating prettied up Xml output.
	// indentStrings is used by class-static method tab( )
	private final static int ADD_BODY = 1;
	private final static int ADD_CHLD = 2;
	private static List indentStrings; // List<String>
	/**
	 * Entry k holds 2k spaces, so tab(3) gives six spaces; deeper levels reuse the longest entry.
	 */
	static
	{
		String indent = "                                                                                                        ";
		indentStrings = new List ( );
		for ( int i = 0 ; i <= indent.length ( ); i += 2 )
			indentStrings.addElement ( indent.substring ( 0 , i ) );
	}
	private static String tab ( int level )
	{
		if ( level < indentStrings.size ( ) )
			return (String)indentStrings.elementAt ( level );
		else
			return (String)indentStrings.lastElement ( );
	}
	// The currently-opened XML element levels.
	private int level = - 1;
	/**
	 * level starts at -1 so the root element sits at level 0 with no indent. Records popped by
	 * endElement go to xmlStatePool and are taken back from its end by startElement.
	 */
	private Stack<XMLState> xmlStates = new Stack<XMLState> ( );
	private ArrayList<XMLState> xmlStatePool = new ArrayList<XMLState> ( 30 );
	/**
	 * With no root name only "<!DOCTYPE " is written and 0 returned; otherwise the name, PUBLIC or
	 * SYSTEM identifiers and the closing '>' from startElementEnd follow, and -1 is returned.
	 */
	public int addDTDHeader ( String rootLocalName , String rootNSPrefix , String publicID , String systemID )
	{
		append ( "\n" + XML_DOCTYPE );
		if ( rootLocalName == null )
			return 0;
		if ( rootNSPrefix == null )
		{
			append ( rootLocalName );
		}
		else
		{
			append ( rootNSPrefix + ":" + rootLocalName );
		}
		if ( publicID != null )
			append ( XML_PUBLIC + "\"" + publicID + "\"" + " \"" + systemID + "\"" );
		else
			append ( XML_SYSTEM + "\"" + systemID + "\"" );
		startElementEnd ( );
		return - 1;
	}
	/**
	 * The tag is left open as "<key" so attributes and namespaces can follow until
	 * startElementEnd. A line feed and indent precede it unless the parent's latest content was
	 * body text, which keeps mixed content inline.
	 */
	public void startElement ( String key )
	{
		level ++;
		if (xmlStates.isEmpty() || !xmlStates.peek().isLastAddedBody()) // not a text element -- add line feed and tabs
		{
			append ("\n");
			append(tab(level));
		}
		append("<");
		append(key);
		if (!xmlStates.isEmpty())
			xmlStates.peek().addChild();
		XMLState addedState=null;
		if( xmlStatePool.size() !=0){
			addedState  = xmlStatePool.remove(xmlStatePool.size()-1);
			xmlStates.push(addedState);
		}
		else {
			addedState = new XMLState();
			xmlStates.push(addedState);
		}
	}
	/**
	 * Adds '>' only when the held piece does not already end in one, so a repeated call writes no
	 * second '>'.
	 */
	public void startElementEnd ( )
	{
		if (cache!=null && cache.charAt(cache.length()-1) != '>')
		{
			append(">");
		}
	}
	/**
	 * Calls must pair with startElement, since pop on an empty stack throws EmptyStackException.
	 * An element with children closes on its own indented line unless its latest content was body
	 * text, a body-only element closes inline, and one with neither becomes self-closing. level
	 * drops afterwards so the closing indent matches the opening tag.
	 */
	public void endElement ( String key )
	{
		XMLState currentElement = xmlStates.pop ( );
		if (currentElement.isChildAdded()) // child elements were added
		{
			if (!currentElement.isLastAddedBody())
			{
				// insert tabbing
				append("\n");
				append(tab(level));
			}
			append("</");
			append(key);
			append(">");
		}
		else if (currentElement.isBodyAdded())
		{
			append("</");
			append(key);
			append(">");
		}
		else
		{
			// remove last character, ">" and append "/>"
			removeLastChar ( );
			append("/>");
		}
		level --;
		xmlStatePool.add(currentElement.reset()); 
	}
	/**
	 * Needs an open element, as peek on an empty stack throws. An XOPObject is written as its
	 * Base64 text.
	 */
	public void addBody ( Object bodyValue , NSField field ) throws IOException
	{
		if (bodyValue instanceof XOPObject)
		{
			append(((XOPObject)bodyValue).getAsBase64EncodedString(),htmlEncode);
		}
		else
		{
			append(bodyValue.toString(),htmlEncode);
		}
		xmlStates.peek().addBody();
	}
	/**
	 * A null or empty prefix declares the default namespace as xmlns="uri".
	 */
	public void addNamespace ( String prefix , String uri )
	{
		String qName = (prefix != null && prefix.length ( ) > 0) ? "xmlns:" + prefix : "xmlns";
		addAttribute ( qName , uri );
	}
	public String getString ( ) throws Exception
	{
		return getResult ( ).toString ( );
	}
}
