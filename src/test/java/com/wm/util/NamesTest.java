/*
 * Checks that Name values are interned, that QName is made of interned parts and survives a round
 * trip through XMLCoder as a record, and that NCName encoding escapes characters XML names cannot
 * hold, with decode as its exact inverse.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class NamesTest
{
    @Test
    public void namesAreInternedAndQualifiedNamesSurviveTheCoder() throws Exception
    {
        // Equal text gives back the same Name instance, even when it comes from a new String.
        assertSame(Name.create("encodingStyle"), Name.create(new String("encodingStyle")));

        QName q = QName.create("urn:svc", "getQuote");
        assertSame(Name.create("getQuote"), q.getLocalName());
        assertEquals("getQuote", q.getNCName());
        assertSame(Name.create("urn:svc"), q.getNamespaceName());

        // a service saves its universal name in its node file and reads it back as a record
        Values node = new Values();
        node.put("svc_universal_name", q);
        XMLCoder coder = new XMLCoder(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        coder.encode(out, node);
        Values back = coder.decode(new ByteArrayInputStream(out.toByteArray()));
        // The decoder returns the name as a Values record, and QName.create rebuilds an equal name
        // from it.
        assertEquals(q, QName.create(back.getValues("svc_universal_name")));
    }

    @Test
    public void ncNamesEscapeWhatXmlNamesCannotHold()
    {
        // A space is escaped as _x0020_, using its hex code.
        assertEquals("order_x0020_id", NCName.encode("order id"));
        // A leading digit is escaped, because a name cannot start with one.
        assertEquals("_x0031_st", NCName.encode("1st"));
        // The underscore of text that already looks like an escape is itself escaped as _x005F_,
        // so decode does not turn it into "A".
        assertEquals("a_x005F_x0041_", NCName.encode("a_x0041_"));
        String[] names = { "order id", "1st", "a_x0041_", "plain", "ä-ö.x" };
        for (int i = 0; i < names.length; i++) {
            // Each name must decode back to exactly what was encoded.
            assertEquals(names[i], NCName.decode(NCName.encode(names[i])));
        }
    }
}
