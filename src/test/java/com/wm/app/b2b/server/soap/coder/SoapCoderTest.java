/*
 * Tests the SOAP coders from SoapCoderFactory for two style/use pairs. encode turns an IData and
 * its NSRecord schema into a SOAPMessage, and decode turns that message back into IData. field and
 * record build the schema as Values descriptions, data builds matching content, and
 * assertRoundTrip checks what was decoded. Both coders get the same fixtures, so the asserts on
 * the markup show where rpc/encoded and document/literal differ. Two further tests decode a
 * hand-written rpc/encoded message whose references point forward, and encode a two-dimensional
 * string array with no schema.
 */
package com.wm.app.b2b.server.soap.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The SOAP coders' rules on lists, nulls and nested documents, in rpc/encoded (SOAP encoding with
 * types, arrays and references) and document/literal (plain elements).
 */
public class SoapCoderTest
{
    /**
     * Builds one field description: node_type is record only for type "record" and field
     * otherwise, field_dim 1 marks a list and 0 a single value, and every field is nillable so n
     * can be written as nil.
     */
    private static Values field(String name, String type, int dim)
    {
        Values v = new Values();
        v.put("node_type", type.equals("record") ? "record" : "field");
        v.put("field_name", name);
        v.put("field_type", type);
        v.put("field_dim", String.valueOf(dim));
        v.put("nillable", "true");
        return v;
    }

    /** a, list (string list), n, addr {city}, recs (document list {k}) */
    private static NSRecord record()
    {
        // soap_array marks the list fields that rpc/encoded writes as SOAP arrays with an
        // arrayType.
        Values list = field("list", "string", 1);
        list.put("soap_array", "true");
        Values addr = field("addr", "record", 0);
        addr.put("rec_fields", new Values[] {field("city", "string", 0)});
        Values recs = field("recs", "record", 1);
        recs.put("soap_array", "true");
        recs.put("rec_fields", new Values[] {field("k", "string", 0)});
        // The root record has a null name, and its fields are given in the order a, list, n, addr,
        // recs.
        Values rec = field(null, "record", 0);
        rec.put("rec_fields", new Values[] {field("a", "string", 0), list, field("n", "string", 0), addr, recs});
        return NSRecord.createRecord(null, rec);
    }

    private static IData data()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("a", "1");
        c.insertAfter("list", new String[] {"x", "y"});
        // n is inserted with a null value, so the key exists but holds nothing; the round trip
        // must keep both facts.
        c.insertAfter("n", null);
        c.insertAfter("addr", IDataFactory.create(new Object[][] {{"city", "Paris"}}));
        IData k = IDataFactory.create(new Object[][] {{"k", "v1"}});
        // The same IData instance appears twice in recs; rpc/encoded writes it once and points to
        // it with an href.
        c.insertAfter("recs", new IData[] {k, k});
        c.destroy();
        return d;
    }

    private static void assertRoundTrip(IData back)
    {
        IDataCursor c = back.getCursor();
        assertEquals("1", IDataUtil.getString(c, "a"));
        assertArrayEquals(new String[] {"x", "y"}, IDataUtil.getStringArray(c, "list"));
        // first("n") returning true shows the key survived decoding, and its value must still be
        // null rather than an empty string.
        assertTrue(c.first("n"));
        assertNull(c.getValue());
        assertEquals("Paris", IDataUtil.getString(IDataUtil.getIData(c, "addr").getCursor(), "city"));
        IData[] recs = IDataUtil.getIDataArray(c, "recs");
        // Two entries come back; the second was an href in rpc/encoded, so reading v1 from it
        // shows the reference was resolved.
        assertEquals(2, recs.length);
        assertEquals("v1", IDataUtil.getString(recs[1].getCursor(), "k"));
        c.destroy();
    }

    @Test
    public void rpcEncodedWritesTypesArraysNilsAndReferencesAndReadsThemBack()
    {
        ISoapCoder coder = SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded);
        // The coder needs a root element name, which wraps the encoded fields.
        coder.setRootElementName(QName.create("urn:calc", "add"));
        SOAPMessage m = coder.encode(data(), record());
        String xml = m.toString();
        // Each simple value carries xsi:type; for a, with value 1, this gives xsd:string.
        assertTrue(xml, xml.indexOf("<a xsi:type=\"xsd:string\">1</a>") > 0);
        // The list of two strings is typed by item type and length, so two items give
        // xsd:string[2].
        assertTrue(xml, xml.indexOf("SOAP-ENC:arrayType=\"xsd:string[2]\"") > 0);
        assertTrue(xml, xml.indexOf("<n xsi:nil=\"true\"") > 0);
        // the same document twice: written once, then referred to
        assertTrue(xml, xml.indexOf("href=\"#") > 0);
        assertRoundTrip(coder.decode(m, record()));
    }

    @Test
    public void documentLiteralWritesPlainElementsAndReadsThemBack()
    {
        ISoapCoder coder = SoapCoderFactory.create(CoderConstants.STYLE_USE.document_literal);
        coder.setRootElementName(QName.create("urn:calc", "add"));
        SOAPMessage m = coder.encode(data(), record());
        String xml = m.toString();
        // document/literal writes no xsi:type anywhere, and each list item becomes its own element
        // named after the field.
        assertTrue(xml, xml.indexOf("xsi:type") < 0);
        assertTrue(xml, xml.indexOf("<list>x</list>") > 0);
        assertRoundTrip(coder.decode(m, record()));
    }

    @Test
    public void rpcEncodedRepeatedReferencesToLaterElementsGetTheirValues() throws Exception
    {
        // The multiRef elements come after the method element, so both item references point
        // forward to values not yet read.
        String xml = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<m:add xmlns:m=\"urn:calc\"><item href=\"#id1\"/><item href=\"#id2\"/></m:add>"
            + "<multiRef id=\"id1\" xsi:type=\"xsd:string\">x</multiRef><multiRef id=\"id2\" xsi:type=\"xsd:string\">y</multiRef>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        SOAPMessage m = (SOAPMessage) com.wm.app.b2b.server.saaj.MessageFactory.newInstance("SOAP 1.1 Protocol")
            .createMessage(null, new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // A null record means no schema: the two item elements with the same name are collected
        // under one key.
        IData back = SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded).decode(m, null);
        // The value is cast to Object[], so the test fixes the contents but not a String[] array
        // type.
        assertArrayEquals(new Object[] {"x", "y"}, (Object[]) IDataUtil.get(back.getCursor(), "item"));
    }

    @Test
    public void rpcEncodedArrayOfStringArraysIsTypedAsTwoDimensionalStringArray()
    {
        ISoapCoder coder = SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded);
        coder.setRootElementName(QName.create("urn:calc", "add"));
        // Again no schema; the array type is taken from the nested value itself, two rows of two
        // strings each.
        IData d = IDataFactory.create(new Object[][] {{"grid", new String[][] {{"a", "b"}, {"c", "d"}}}});
        String xml = coder.encode(d, null).toString();
        // The dimensions are written as rows,columns, so 2 rows of 2 give xsd:string[2,2].
        assertTrue(xml, xml.indexOf("SOAP-ENC:arrayType=\"xsd:string[2,2]\"") > 0);
    }
}
