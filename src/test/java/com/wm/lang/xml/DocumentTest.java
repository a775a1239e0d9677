/*
 * Parses XML into the server's own node tree and writes it back out through appendGeneratedMarkup,
 * checking that namespace binding, attributes, entities and errors come through as expected.
 * markup() is the serializer every test compares against. Namespace declarations are held as
 * attribute-like nodes, and declarations assigned on the Document before completeLoad take part in
 * resolving prefixes.
 */
package com.wm.lang.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.lang.xql.XqlQuery;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class DocumentTest
{
    /**
     * Serializes a node and its subtree into a string.
     */
    static String markup(Node n) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        n.appendGeneratedMarkup(sb);
        return sb.toString();
    }

    @Test
    public void readsAndWritesBackTheSameMarkup() throws Exception
    {
        // The markup covers a prolog, prefixed and default namespaces, an escaped attribute, a
        // non-ASCII character, an empty element, mixed text, CDATA and a comment, and every one of
        // these must come back unchanged.
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
            + "<p:r xmlns:p=\"urn:p\" xmlns=\"urn:d\" id=\"1\" p:k=\"a&lt;b\"><a>x</a><a>caf\u00e9</a><b/>"
            + "mixed<c xmlns=\"\"><![CDATA[<raw>]]></c><!--note--></p:r>";
        // The bytes are encoded in ISO-8859-1 to match the declared encoding, so é is a single
        // byte.
        Document d = new Document(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")), null, null, false, true);
        assertEquals(xml, markup(d));
        // The first processing instruction's data is the text of the XML declaration.
        assertEquals("version=\"1.0\" encoding=\"ISO-8859-1\"", d.getFirstPIData());
    }

    @Test
    public void bindsNamesThroughTheDeclarationsInScope() throws Exception
    {
        Document d = new Document("<p:r xmlns:p='urn:p' xmlns='urn:d' p:k='v' id='1'><a/><c xmlns=''/></p:r>");
        ElementNode r = (ElementNode) d.getFirstElement();
        assertEquals("urn:p", r.getNamespaceURI());
        assertEquals("v", r.getAttributeValue(Name.create("urn:p"), Name.create("k")));
        // An unprefixed attribute takes no namespace, even though a default namespace is in scope.
        assertNull(((Attribute) r.getAttributeNode("id")).getNamespaceURI());
        // declarations are listed among the attributes, ahead of the others
        assertTrue(r.getAttributes().item(0) instanceof NamespaceDecl);
        // The count of four is the two declarations plus p:k and id.
        assertEquals(4, r.getAttributes().getLength());
        Node a = r.getFirstChildWm();
        assertEquals("urn:d", a.getNamespaceURI());
        // xmlns='' on c removes the default namespace, so c has none.
        assertNull(a.getNextSiblingWm().getNamespaceURI());
        // A child can see the declarations of its ancestors through getFirstNamespaceDecl.
        assertEquals("urn:p", a.getFirstNamespaceDecl().getUri(Name.create("p")).toString());
    }

    @Test
    public void declarationsAssignedBeforeLoadingAreInScope() throws Exception
    {
        // The prefix e is declared nowhere in the text, so it can only be resolved through a
        // declaration assigned before completeLoad.
        Document d = new Document("<e:Envelope><e:Body>1</e:Body></e:Envelope>", null, null, false, true);
        d.assignNamespaceDecl(Name.create("e"), Name.create("urn:env"));
        d.completeLoad();
        Values ns = new Values();
        ns.put("SOAP-ENV", "urn:env");
        // The query binds a different prefix, SOAP-ENV, to the same URI and still finds Body, so
        // matching goes by URI and not by prefix.
        Node body = new XqlQuery("/SOAP-ENV:Envelope/SOAP-ENV:Body", ns).getNode(d);
        assertEquals("1", body.getText());
        // The assigned declaration is written out on the root element.
        assertEquals("<e:Envelope xmlns:e=\"urn:env\"><e:Body>1</e:Body></e:Envelope>", markup(d));
    }

    @Test
    public void malformedMarkupIsADocumentError() throws Exception
    {
        // The cases are: a mismatched end tag, a repeated attribute, an undefined entity, two root
        // elements and an unclosed element.
        String[] bad = { "<a><b></a>", "<a x='1' x='2'/>", "<a>&nope;</a>", "<a/><b/>", "<a>" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new Document(bad[i], null, null, false, true).completeLoad();
                // Reaching this line means the markup was accepted, which fails the test.
                fail(bad[i]);
            } catch (WMDocumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed document"));
            }
        }
        // read as HTML, the same kind of markup is taken as it comes
        Document h = new Document("<p>one<br>two &nope; <b>bold</p>", null, null, false);
        // The br is written as an empty element, the unknown entity's ampersand is escaped, and
        // the unclosed b is closed before the closing p.
        assertEquals("<p>one<br/>two &amp;nope; <b>bold</b></p>", markup(h));
    }

    @Test
    public void entitiesOfTheDtdAreExpanded() throws Exception
    {
        Document d = new Document("<!DOCTYPE r [<!ENTITY co 'A &amp; B'>]><r>&co;</r>");
        // The &amp; inside the entity's value becomes a plain & once the entity is expanded.
        assertEquals("A & B", d.getFirstElement().getText());
        // The DTD gives back the entity declaration as it was written.
        assertEquals("<!ENTITY co 'A &amp; B'>", d.getDTD().getString(false));
    }
}
