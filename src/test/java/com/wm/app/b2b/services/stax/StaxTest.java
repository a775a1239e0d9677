package com.wm.app.b2b.services.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class StaxTest
{
    @Test
    public void theEventReaderAndWriterAgree() throws Exception
    {
        String xml = "<?xml version=\"1.0\"?><p:order xmlns:p=\"urn:p\" id=\"7\"><p:line no=\"1\">A</p:line>"
            + "<p:line no=\"2\">B</p:line><note>one</note></p:order>";
        IData doc = Converter.xmlEventReaderToDocument(IDataFactory.create(), StaxUtil.createXMLEventReader(xml, "UTF-8"),
                                                       false, false, false, false, false);
        IData p = IDataFactory.create();
        IDataCursor c = p.getCursor();
        c.insertAfter("document", doc);
        Values ns = new Values();
        ns.put("p", "urn:p");
        c.insertAfter("nsDecls", ns);
        c.destroy();
        String back = Converter.xmlEventReaderToXMLString(StaxUtil.createXMLEventReaderFromDocument(p, false, false, false, false),
                                                          "UTF-8");
        assertTrue(back, back.indexOf("<p:order xmlns:p=\"urn:p\" id=\"7\">") > 0);
        IData again = Converter.xmlEventReaderToDocument(IDataFactory.create(),
                                                         StaxUtil.createXMLEventReader(back, "UTF-8"), false, false, false,
                                                         false, false);
        assertEquals(doc.toString(), again.toString());

        XMLStreamReader r = StaxUtil.createXMLStreamReaderFromDocument(p, false, false, false, false);
        StringBuffer names = new StringBuffer();
        while (r.hasNext()) {
            if (r.next() == XMLStreamReader.START_ELEMENT) {
                names.append(r.getLocalName()).append(' ');
            }
        }
        assertEquals("order line line note ", names.toString());
    }
}
