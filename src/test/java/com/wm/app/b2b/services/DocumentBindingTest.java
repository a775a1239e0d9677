/*
 * Binds XML text to IData with DocumentToRecordService under option sets that options builds, and
 * turns IData back into XML with RecordToDocumentService. The tests cover a round trip with a
 * renamed namespace prefix, listed arrays and xsi:nil; default lists for repeated elements; the
 * errors for a malformed document and for an unknown document type; and a table bound by an
 * NSRecord. Each binding goes through bind, except the table test, which needs another
 * constructor.
 */
package com.wm.app.b2b.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

import org.junit.Test;

public class DocumentBindingTest
{
    /**
     * The document uses prefix p for urn:p; the tests' nsDecls map q to the same namespace, so
     * bound keys read "q:...".
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<p:order xmlns:p=\"urn:p\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" id=\"7\">"
        + "<p:line no=\"1\">A</p:line><p:line no=\"2\">B</p:line><note>one</note><empty/><nil xsi:nil=\"true\"/>"
        + "</p:order>";

    /**
     * Each pair is {key, value}, inserted in order; an empty array gives an empty IData.
     */
    static IData options(Object[][] pairs)
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (int i = 0; i < pairs.length; i++) {
            c.insertAfter((String) pairs[i][0], pairs[i][1]);
        }
        c.destroy();
        return d;
    }

    static IData bind(String xml, IData opts) throws Exception
    {
        return (IData) new DocumentToRecordService(opts, false).bind(new Document(xml, null, null, false, true));
    }

    @Test
    public void aDocumentGoesToXmlAndBackTheSame() throws Exception
    {
        Values ns = new Values();
        ns.put("q", "urn:p");
        // With makeArrays false only the listed q:line becomes a list, so the single note stays a
        // plain string.
        IData opts = options(new Object[][] { { "nsDecls", ns }, { "makeArrays", "false" },
                                              { "arrays", new String[] { "q:line" } }, { "treatXsiNilAsNull", "true" } });
        IData bound = bind(XML, opts);
        IDataCursor c = bound.getCursor();
        assertEquals("1.0", IDataUtil.getString(c, "@version"));
        IData order = IDataUtil.getIData(c, "q:order");
        IDataCursor oc = order.getCursor();
        // the prefix of nsDecls names the namespace, an element listed in arrays is a list
        IData[] lines = IDataUtil.getIDataArray(oc, "q:line");
        assertEquals(2, lines.length);
        // An element with attributes binds to an IData: its text under "*body", each attribute
        // under "@" plus its name.
        assertEquals("B", IDataUtil.getString(lines[1].getCursor(), "*body"));
        assertEquals("2", IDataUtil.getString(lines[1].getCursor(), "@no"));
        assertEquals("one", IDataUtil.getString(oc, "note"));
        // An empty element binds to "", while the xsi:nil one, with treatXsiNilAsNull, keeps its
        // key with a null value.
        assertEquals("", IDataUtil.getString(oc, "empty"));
        assertTrue(oc.first("nil"));
        assertNull(oc.getValue());

        // generateNilTags writes the null field back as a nil element, so rebinding gives the same
        // structure, which the toString comparison checks.
        IData p = options(new Object[][] { { "document", bound }, { "nsDecls", ns }, { "generateNilTags", "true" } });
        String xml = RecordToDocumentService.getDocument(p, false);
        assertTrue(xml, xml.indexOf("<q:line no=\"2\">B</q:line>") > 0);
        assertEquals(bound.toString(), bind(xml, opts).toString());
    }

    @Test
    public void repeatedElementsBecomeListsByDefault() throws Exception
    {
        // With no options, repeated a gives a String[] of two and repeated b an IData[] whose
        // second entry holds c = "y".
        IData b = bind("<r><a>1</a><a>2</a><b><c>x</c></b><b><c>y</c></b></r>", options(new Object[0][]));
        IData r = IDataUtil.getIData(b.getCursor(), "r");
        assertEquals(2, IDataUtil.getStringArray(r.getCursor(), "a").length);
        assertEquals("y", IDataUtil.getString(IDataUtil.getIDataArray(r.getCursor(), "b")[1].getCursor(), "c"));
    }

    @Test
    public void aMalformedDocumentIsTheBindingsError() throws Exception
    {
        try {
            bind("<r><a></r>", options(new Object[0][]));
            fail();
        } catch (WMDocumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed document"));
        }
        try {
            // A type name that resolves to nothing is reported with the name inside the message.
            bind("<r/>", options(new Object[][] { { "documentTypeName", "no.such:type" } }));
            fail();
        } catch (WMDocumentException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("no.such:type") > 0);
        }
    }

    @Test
    public void aNilRowOfAStringTableIsARowOfNulls() throws Exception
    {
        // The row record is nillable and holds the string field c; listing r under tables binds
        // its rows as a String[][].
        NSRecord row = new NSRecord(null, "row", 1);
        row.setNillable(true);
        row.addField(new NSField(null, "c", NSField.FIELD_STRING, 1));
        NSRecord r = new NSRecord(null, "r", 0);
        r.addField(row);
        NSRecord top = new NSRecord(null, "top", 0);
        top.addField(r);
        IData opts = options(new Object[][] { { "tables", new String[] { "r" } }, { "treatXsiNilAsNull", "true" },
                                              { "makeArrays", "false" }, { "documentTypeName", top } });
        Document d = new Document("<r xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><row><c>1</c><c>2</c></row>"
                                  + "<row xsi:nil='true'/></r>", null, null, false, true);
        IData b = (IData) new DocumentToRecordService(opts, false, true, true, false).bind(d);
        // The first row gives {"1","2"}, so t[0][1] is "2"; the nil row becomes a row of nulls, so
        // t[1][0] is null.
        String[][] t = (String[][]) IDataUtil.get(IDataUtil.getIData(b.getCursor(), "r").getCursor(), "row");
        assertEquals("2", t[0][1]);
        assertNull(t[1][0]);
    }
}
