package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.util.LocalizedException;

import java.io.IOException;

/**
 * What a document is written to XML through: RecordToDocumentService calls startElement, then
 * addNamespace and addAttribute for the element, startElementEnd, the element's text and
 * children, and endElement; an XML declaration is startHeader, its attributes, endHeader and
 * startElementEnd.
 */
public interface ISDocumentToXMLSerializer
{
    /**
     * Called before anything else is written.
     */
    public void init(IData in);

    public void startHeader(boolean fullHeader);

    public void endHeader() throws LocalizedException;

    /** Writes a DOCTYPE naming the root; returns -1 when one was written. */
    public int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID);

    public void startElement(String key);

    public void addNamespace(String prefix, String uri);

    /**
     * Attributes and namespaces belong between startElement and startElementEnd.
     */
    public void addAttribute(String attrName, String attrValue);

    public void startElementEnd();

    public void addBody(Object bodyValue, NSField field) throws IOException;

    public void endElement(String key);

    public void close() throws IOException;

    /** What was written: the XML text, or the XML tree. */
    public Object getResult() throws Exception;

    public String getString() throws Exception;
}
