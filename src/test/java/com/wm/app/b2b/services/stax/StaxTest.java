/*
 * Checks that XML read through a StAX event reader into an IData document can be written out
 * again, read back unchanged, and walked as a stream. The first test wraps the parsed tree in a
 * pipeline that also binds a namespace prefix. It then serialises that pipeline, reparses the text
 * and compares the two trees, and finally lists element names from a stream reader over the same
 * pipeline. The second test builds a document type in code and checks that a field without data
 * does not stop the later fields from being written.
 */
package com.wm.app.b2b.services.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class StaxTest
{
    @Test
    public void theEventReaderAndWriterAgree() throws Exception
    {
        // The root and its lines carry the prefix p and attributes, while note has no prefix, so
        // both qualified and unqualified names go through the round trip.
        String xml = "<?xml version=\"1.0\"?><p:order xmlns:p=\"urn:p\" id=\"7\"><p:line no=\"1\">A</p:line>"
            + "<p:line no=\"2\">B</p:line><note>one</note></p:order>";
        IData doc = Converter.xmlEventReaderToDocument(IDataFactory.create(), StaxUtil.createXMLEventReader(xml, "UTF-8"),
                                                       false, false, false, false, false);
        IData p = IDataFactory.create();
        IDataCursor c = p.getCursor();
        // The writer takes the parsed tree from the "document" key and the prefix-to-URI map from
        // "nsDecls"; binding p here lets it write the p:order start tag with its xmlns
        // declaration.
        c.insertAfter("document", doc);
        Values ns = new Values();
        ns.put("p", "urn:p");
        c.insertAfter("nsDecls", ns);
        c.destroy();
        String back = Converter.xmlEventReaderToXMLString(StaxUtil.createXMLEventReaderFromDocument(p, false, false, false, false),
                                                          "UTF-8");
        // The XML declaration comes first in the output, so a root tag found at all is at an index
        // above zero.
        assertTrue(back, back.indexOf("<p:order xmlns:p=\"urn:p\" id=\"7\">") > 0);
        IData again = Converter.xmlEventReaderToDocument(IDataFactory.create(),
                                                         StaxUtil.createXMLEventReader(back, "UTF-8"), false, false, false,
                                                         false, false);
        // Equal toString forms mean the reparsed tree has the same keys, order and values as the
        // first one.
        assertEquals(doc.toString(), again.toString());

        XMLStreamReader r = StaxUtil.createXMLStreamReaderFromDocument(p, false, false, false, false);
        StringBuffer names = new StringBuffer();
        while (r.hasNext()) {
            // Only start-element events add a name, so text and end events are skipped; the four
            // elements give "order line line note " with a trailing space.
            if (r.next() == XMLStreamReader.START_ELEMENT) {
                names.append(r.getLocalName()).append(' ');
            }
        }
        assertEquals("order line line note ", names.toString());
    }

    @Test
    public void aRequiredFieldWithoutDataLeavesTheRestOfItsRecord() throws Exception
    {
        // Record r declares the fields a, b and c in that order, and top holds r as its only
        // field.
        NSRecord r = new NSRecord(null, "r", 0);
        r.addField(new NSField(null, "a", NSField.FIELD_STRING, 0));
        r.addField(new NSField(null, "b", NSField.FIELD_STRING, 0));
        r.addField(new NSField(null, "c", NSField.FIELD_STRING, 0));
        NSRecord top = new NSRecord(null, "top", 0);
        top.addField(r);
        IData rd = IDataFactory.create();
        // Only a and c get values, so b, the middle field, has no data.
        IDataUtil.put(rd.getCursor(), "a", "1");
        IDataUtil.put(rd.getCursor(), "c", "3");
        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "r", rd);
        IData p = IDataFactory.create();
        IDataUtil.put(p.getCursor(), "document", doc);
        // Under "documentTypeName" the writer gets the record definition, so it walks declared
        // fields rather than only the keys present in the data.
        IDataUtil.put(p.getCursor(), "documentTypeName", top);
        String xml = Converter.xmlEventReaderToXMLString(StaxUtil.createXMLEventReaderFromDocument(p, false, false, false,
                                                                                                   false), "UTF-8");
        // The test passes only if c is still written after the writer has met b with no data.
        assertTrue(xml, xml.indexOf("<c>3</c>") > 0);
    }
}
