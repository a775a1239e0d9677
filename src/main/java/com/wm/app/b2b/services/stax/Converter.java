/*
 * Writes every event of an XMLEventReader to an XMLEventWriter; the three public methods differ
 * only in the writer they build. One is made by StaxUtil for a caller-supplied target, one is a
 * PrettyXMLEventWriter over a StringWriter, and one is a DocumentEventWriter that builds an IData.
 * All three pass the writer to consumeXMLEventReader, which adds the whole reader, flushes, and
 * closes the writer only when asked.
 */
package com.wm.app.b2b.services.stax;

import com.wm.data.IData;

import java.io.StringWriter;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * 
 * Converter class to covert from XMLEventReader to other XML types like String, XML target, IData document
 *
 */
public class Converter {

	public final static String COLON = ":";
    public final static String XMLNS = "xmlns";
    /**
     * Evaluates to "xmlns:", the start of a prefixed namespace declaration.
     */
    public final static String XMLNS_PREFIX = XMLNS + COLON;
    public final static String XML = "xml";
    public final static String DEFAULT_XSI_PREFIX = "xsi";
    public final static String DEFAULT_ATTR_PREFIX = "@";
    public final static String OUT_STAR_NAME = "*name";
    public final static String OUT_STAR_BODY = "*body";
    public final static String VERSION = "version";
    public final static String ENCODING = "encoding";
    public final static String STANDALONE = "standalone";
	
	/**Writes the events to the given XML target
	 * @throws Exception */
	public static void xmlEventReaderToXMLTarget(XMLEventReader xmlEventReader,
			Object xmlTarget, boolean closeTarget, String encoding) throws Exception {

		// Whether the target is closed is left to closeTarget, so a stream the caller owns can
		// stay open afterwards.
		XMLEventWriter xmlEventWriter = StaxUtil.createXMLEventWriter(
				xmlTarget, encoding);

		consumeXMLEventReader(xmlEventWriter, xmlEventReader, closeTarget);
	}

	/**Converts to XML String*/
	public static String xmlEventReaderToXMLString(XMLEventReader xmlEventReader, String encoding) throws Exception {

		StringWriter sw = new StringWriter();

		PrettyXMLEventWriter xmlEventWriter = new PrettyXMLEventWriter(StaxUtil.getXMLOutputFactory()
				.createXMLStreamWriter(sw));
		
		
		// The writer is closed before the string is read, so any buffered output has reached sw.
		consumeXMLEventReader(xmlEventWriter, xmlEventReader, true);
		
		return sw.toString();

	}
	
	/**Converts to IData Target*/
	public static IData xmlEventReaderToDocument(IData in, XMLEventReader xmlEventReader, boolean isDeprecated, boolean isXTD, boolean isInvokedFromWSCoder, boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider) throws Exception {

		XMLEventWriter xmlEventWriter =  DocumentEventWriter.getWriter(in, isDeprecated, isXTD, isInvokedFromWSCoder, isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider);
		
		consumeXMLEventReader(xmlEventWriter , xmlEventReader, true);

		// getResult is read only after the writer has been flushed and closed.
		return ((DocumentEventWriter)xmlEventWriter).getResult();
	}	
	
		
	/** Writes Data on XML event writer */
	private static void consumeXMLEventReader(XMLEventWriter xmlEventWriter,
			XMLEventReader xmlEventReader, boolean closeWriter) throws XMLStreamException {

		// Pulls every remaining event from the reader, so the reader is used up after this call.
		xmlEventWriter.add(xmlEventReader);
		// Flushing comes before the optional close, so output reaches the target even when it
		// stays open.
		xmlEventWriter.flush();
		if (closeWriter) {
			xmlEventWriter.close();
		}

	}
	
}
