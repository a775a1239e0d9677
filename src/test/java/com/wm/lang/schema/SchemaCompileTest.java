/*
 * Compiles schemas and uses them to validate sample documents. XSDCompiler turns an XSD into
 * NSSchema objects, the schema Converter and DTDCompiler turn XSD and DTD sources into NSRecord
 * document types, and CreateXSD turns a record back into XSD text. The errors helper flattens each
 * validation result into "isValid path path ...", so whole results compare as one string.
 */
package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Converter;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.lang.xml.Document;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.util.CreateXSD;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Test;

public class SchemaCompileTest
{
    /**
     * The order has qty 200 and an extra o:bad element, so each validator has faults to report.
     */
    static final String ORDER = "<o:order xmlns:o='urn:order' id='1'><o:line no='1'><o:sku>ABC-123</o:sku>"
        + "<o:qty>200</o:qty></o:line><o:bad/></o:order>";

    static XSDSource[] sources() throws Exception
    {
        // The XSD is loaded from the test classpath and passed to XSDSourceBuilder as a URL
        // string.
        String url = SchemaCompileTest.class.getResource("/schema/order.xsd").toString();
        return (XSDSource[]) XSDSourceBuilder.build(url);
    }

    /**
     * Joins isValid with each error's pathName, for example "false /o:order/o:line[0]/o:qty
     * /o:order/o:bad".
     */
    static String errors(IData result)
    {
        IDataCursor c = result.getCursor();
        IData[] e = IDataUtil.getIDataArray(c, "errors");
        StringBuffer sb = new StringBuffer(IDataUtil.getString(c, "isValid"));
        for (int i = 0; i < e.length; i++) {
            sb.append(' ').append(IDataUtil.getString(e[i].getCursor(), "pathName"));
        }
        return sb.toString();
    }

    @Test
    public void anXsdCompilesIntoSchemasThatValidateDocuments() throws Exception
    {
        Values r = XSDCompiler.compileXSD(null, null, NSName.create("test:order"), sources(), false, false, false,
                                          Locale.getDefault(), null, false, null);
        NSSchema[] s = (NSSchema[]) r.get("schemaArray");
        // One source set yields two schemas, and s[0] is the one used to validate the order.
        assertEquals(2, s.length);
        // the imported namespace's type is found through the registry
        SimpleType qty = SchemaRegistry.resolveType(QName.create("urn:order", "qty"), null);
        // check returns message text; the value 101 breaks the bound, so the message contains
        // "greater than 100".
        assertTrue(qty.check("101").indexOf("greater than 100") > 0);
        String found = errors(Validator.create(new Document(ORDER), s[0], null).validate());
        assertTrue(found, found.startsWith("false /line 1:"));
    }

    @Test
    public void documentTypesComeFromXsdAndDtdAndGoBackToXsd() throws Exception
    {
        Values r = Converter.convert(null, null, "test", "orderDoc", "@", sources(), QName.create(null, "*"), false,
                                     Locale.getDefault(), false, null, null, false, null, false, false, true, false,
                                     false, false, false, false, false, null);
        NSRecord doc = ((NSRecord[]) r.get("NSRECORDS"))[0];
        // The document type reports two faults: qty on the first line and the unexpected o:bad
        // element.
        assertEquals("false /o:order/o:line[0]/o:qty /o:order/o:bad",
                     errors(Validator.create(new Document(ORDER), doc, null).validate()));

        IData p = IDataFactory.create();
        // generateXSD writes its result into the pipeline p under the key "xsd".
        CreateXSD.generateXSD(doc, p);
        String xsd = IDataUtil.getString(p.getCursor(), "xsd");
        // The repeated line element comes out as unbounded, and sku as a named simple type.
        assertTrue(xsd, xsd.indexOf("<xsd:element name=\"line\" maxOccurs=\"unbounded\">") > 0);
        assertTrue(xsd, xsd.indexOf("<xsd:simpleType name=\"sku\">") > 0);

        Document dtd = new Document("<!DOCTYPE book [<!ELEMENT book (title, chapter+)><!ELEMENT title (#PCDATA)>"
            + "<!ELEMENT chapter (#PCDATA|chapter)*><!ATTLIST book lang (en|fr) #REQUIRED>]>"
            + "<book lang='de'><title>T</title><chapter>a<chapter>b</chapter></chapter></book>");
        // getString(false) gives the internal DTD subset as text, which is compiled into a book
        // record.
        Values d = DTDCompiler.compile(null, null, NSName.create("test:book"), null, dtd.getDTD().getString(false),
                                       false, false);
        NSRecord book = ((NSRecord[]) d.get("NSRECORDS"))[0];
        // lang is declared as (en|fr), so the value de is the only fault reported.
        assertEquals("false /book/@lang", errors(Validator.create(dtd, book, null).validate()));
    }

    @Test
    public void aNamespaceKeepsOnePrefixAndGroupsPassTheirBoundsToTheirElements() throws Exception
    {
        // The schema is written to a temporary file, removed when the JVM exits, so that
        // XSDSourceBuilder can read it through a file URI.
        File f = File.createTempFile("groups", ".xsd");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:g' targetNamespace='urn:g'"
            + " elementFormDefault='qualified'><xs:element name='r'><xs:complexType><xs:sequence>"
            + "<xs:sequence minOccurs='0'><xs:element name='a' type='xs:string'/></xs:sequence>"
            + "<xs:sequence maxOccurs='unbounded'><xs:element name='b' type='xs:string'/></xs:sequence>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        w.close();
        XSDSource[] src = (XSDSource[]) XSDSourceBuilder.build(f.toURI().toString());
        Values r = Converter.convert(null, null, "test", "groupDoc", "@", src, QName.create(null, "*"), false,
                                     Locale.getDefault(), false, null, null, false, null, false, false, true, false,
                                     false, false, false, false, false, null);
        // The converter's first record holds the root r as its field 0, and a and b are the fields
        // of r.
        NSRecord root = (NSRecord) ((NSRecord[]) r.get("NSRECORDS"))[0].getField(0);
        NSField a = root.getField(0);
        NSField b = root.getField(1);
        // All three names share the prefix ns1, so the target namespace urn:g is mapped to one
        // prefix throughout.
        assertEquals("ns1:r ns1:a ns1:b", root.getName() + " " + a.getName() + " " + b.getName());
        // The optional sequence makes a optional, and the unbounded sequence makes b an array with
        // one dimension.
        assertTrue(a.isOptional());
        assertEquals(1, b.getDimensions());
    }
}
