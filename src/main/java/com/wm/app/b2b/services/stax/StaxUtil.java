package com.wm.app.b2b.services.stax;

import com.ctc.wstx.stax.WstxEventFactory;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.xml.WMDocumentException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

/**
 * This class is used as a factory for main StAX classes (that connect to
 * WStx provider) and also for creating some main StAX objects that intern use
 * other objects in package to create final StAX object.
 */
public class StaxUtil {

    /**
     * Gets Wstx Implementation for XMLEventFactory
     * @return XMLEventFactory
     */
    public static XMLEventFactory getXMLEventFactory() {
        // A new factory is made on every call; nothing is cached or shared between callers.
        return new WstxEventFactory();
    }

    /**
     * Gets Wstx Implementation for XMLInputFactory with external entity
     * resolution turned off.
     * @return XMLInputFactory
     */
    public static XMLInputFactory getXMLInputFactory() {
        XMLInputFactory xmlInputFactory = new WstxInputFactory();
        // External entities are never resolved, so a document cannot pull in outside content
        // through an entity reference.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        return xmlInputFactory;
    }

    /**
     * Gets Wstx Implementation for XMLOutputFactory with structure, content,
     * attribute and name validation as well as CR escaping turned off.
     * @return XMLOutputFactory
     */
    public static XMLOutputFactory getXMLOutputFactory() {
        XMLOutputFactory xmlOutputFactory = new WstxOutputFactory();
        // Structure, content, attribute and name validation are all off, so a malformed event
        // sequence is written as it is instead of raising an error; callers must keep the output
        // well formed themselves.
        xmlOutputFactory.setProperty(
            "com.ctc.wstx.outputValidateStructure", "false");
        xmlOutputFactory.setProperty(
            "com.ctc.wstx.outputValidateContent", "false");
        xmlOutputFactory.setProperty(
            "com.ctc.wstx.outputValidateAttr", "false");
        xmlOutputFactory.setProperty(
            "com.ctc.wstx.outputValidateNames", "false");
        // Carriage returns are written as raw characters rather than as character references.
        xmlOutputFactory.setProperty(
            "com.ctc.wstx.outputEscapeCr", "false");

        return xmlOutputFactory;
    }

    /**
     * Creates "Event Iterator" on top of XML
     * Input can be:
     * InputStream, Reader, DOM Node, Source, XMLStreamReader or String
     * Note about Encoding -> it is only used for InputStream input
     *
     * @param xmlSource -> XML Source
     * @param encoding -> Encoding -> It should be RIGHT - no check done before
     * @return XMLEventReader
     * @throws Exception
     */
    public static XMLEventReader createXMLEventReader(
            Object xmlSource, String encoding) throws Exception {

        // Retrieve StAX XMLInputFactory implementation
        XMLInputFactory xmlInputFactory = getXMLInputFactory();

        // Established new "Event Allocator" for created Factory and
        // pass needed params over it
        CustomEventAllocator customEventAllocator =
            new CustomEventAllocator(getXMLEventFactory());
        // The allocator is given the original source object before the reader is built, so every
        // event it creates can refer back to it.
        customEventAllocator.setSource(xmlSource);
        // Statement below links factory and allocator
        xmlInputFactory.setEventAllocator(customEventAllocator);

        // The order of these checks matters: a value matching several types takes the first
        // branch, and String is handled last because it is turned into a Reader.
        if (xmlSource instanceof InputStream) {
            // The encoding is only used here; for every other input type it is ignored.
            return xmlInputFactory.createXMLEventReader(
                (InputStream) xmlSource, encoding);
        } else if (xmlSource instanceof Reader) {
            return xmlInputFactory.createXMLEventReader((Reader) xmlSource);
        } else if (xmlSource instanceof Node) {
            // A DOM node is wrapped in a DOMSource so it goes through the factory's Source path.
            DOMSource domSource = new DOMSource((Node) xmlSource);
            return xmlInputFactory.createXMLEventReader(domSource);
        } else if (xmlSource instanceof Source) {
              return xmlInputFactory.createXMLEventReader((Source) xmlSource);
        } else if (xmlSource instanceof XMLStreamReader) {
              return xmlInputFactory.createXMLEventReader(
                  (XMLStreamReader) xmlSource);
        } else if (xmlSource instanceof String) {
            // A String is read as XML text, not as a file name or URI.
            xmlSource = new StringReader((String)xmlSource);
            return xmlInputFactory.createXMLEventReader((Reader) xmlSource);
        } else {
            // Null and any other type end here, since instanceof is false for null.
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE,
                "");
        }
    }

    /**
     * Same type dispatch as the reader; the encoding only applies to an OutputStream target.
     */
    static XMLEventWriter createXMLEventWriter(
            Object xmlTarget, String encoding)
    throws Exception {

        // Retrieve StAX XMLOutputFactory implementation
        XMLOutputFactory xmlOutputFactory = getXMLOutputFactory();

        if (xmlTarget instanceof OutputStream) {
            return xmlOutputFactory.createXMLEventWriter(
                (OutputStream) xmlTarget, encoding);
        } else if (xmlTarget instanceof Writer) {
            return xmlOutputFactory.createXMLEventWriter((Writer) xmlTarget);
        } else if (xmlTarget instanceof Result) {
            return xmlOutputFactory.createXMLEventWriter((Result) xmlTarget);
        } else if (xmlTarget instanceof XMLEventWriter) {
            // Simple handling of generic StaxWriter
            // IT DOES NOT RESOLVES DEFAULT ATTR NAMESPACES
            return (XMLEventWriter) xmlTarget;
        } else {
            // Null and any other type of target end here.
            throw new WMDocumentException(ServiceAllExceptionBundle.class,
                ServiceAllExceptionBundle.XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE,
                "");
        }
    }

    /**
     * Creates XMLEventReader wrapped over passed reader
     * One should be familiar with rules that have to be put to filter
     * definition so that stream would be well formed properly.
     * For more details see StAX specification
     *
     * @param xmlEventReader -> Source Stream to be wrapped by filter
     * @param eventFilter -> Filterset used to produce filtered user view to
     *                       the given xmlEventReader
     * @return XMLEventReader -> Filtered user view
     * @throws Exception
     */
    public static XMLEventReader createFilteredReader(
            XMLEventReader xmlEventReader,
            EventFilter eventFilter)
    throws Exception {

        // A fresh factory is made just to build the filter; the wrapped reader keeps its own
        // settings.
        XMLInputFactory xmlInputFactory = getXMLInputFactory();

        return xmlInputFactory.createFilteredReader(
            xmlEventReader, eventFilter);
    }

    /**
     * Creates an XMLEventReader that iterates over a document instance.
     */
    public static XMLEventReader createXMLEventReaderFromDocument(
        IData in,
        boolean isDeprecated,
        boolean isInvokedFromWSCoder,
        boolean isInvokedFromProviderSideWSCoder,
        boolean isInvokedForWSDLFirstProvider)
    throws Exception {
        return DocumentEventReader.getReader(
            in, isDeprecated, isInvokedFromWSCoder,
            isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider);
    }

    /**
     * Creates an XMLStreamReader that iterates over a document instance.
     */
    public static XMLStreamReader createXMLStreamReaderFromDocument(
        IData in,
        boolean isDeprecated,
        boolean isInvokedFromWSCoder,
        boolean isInvokedFromProviderSideWSCoder,
        boolean isInvokedForWSDLFirstProvider)
    throws Exception {
        return DocumentStreamReader.getReader(
            in, isDeprecated, isInvokedFromWSCoder,
            isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider);
    }

    /**
     * Closes the given reader, if any, releasing the resources it holds.
     * @param xmlEventReader
     * @throws XMLStreamException */
    public static void closeXMLEventReader(XMLEventReader xmlEventReader)
    throws XMLStreamException {
        // A null reader is allowed and does nothing, so this can be called from cleanup code
        // without a check.
        if(xmlEventReader != null) {
            xmlEventReader.close();
        }
    }

}
