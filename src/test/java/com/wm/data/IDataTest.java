/*
 * Checks the behaviour of IData that other code relies on: cursor movement, insertion and
 * deletion, duplicate keys, deep cloning, Values sharing elements with IData, and the binary and
 * XML coders. The keys helper flattens element order into a single string, so each order check is
 * one string comparison.
 */
package com.wm.data;

import static org.junit.Assert.*;

import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

public class IDataTest
{
    /**
     * A new cursor starts before the first element, so next visits every element in order; the
     * keys are joined without separators, for example "abcd".
     */
    private static String keys(IData d)
    {
        StringBuffer sb = new StringBuffer();
        IDataCursor c = d.getCursor();
        while (c.next())
            sb.append(c.getKey());
        c.destroy();
        return sb.toString();
    }

    @Test
    public void cursorInsertsAndDeletesAtItsPosition()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("b", "2");          // at home: appended
        c.insertBefore("a", "1");         // before b, cursor on a
        assertEquals("a", c.getKey());
        c.last();
        // last puts the cursor on b, and insertAfter appends d and leaves the cursor on it, so one
        // previous reaches b again.
        c.insertAfter("d", "4");
        c.previous();
        c.insertAfter("c", "3");          // between b and d
        assertEquals("abcd", keys(d));

        IDataCursor other = d.getCursor();
        assertTrue(other.first("c"));
        assertTrue(c.first("b"));
        assertTrue(c.delete());           // moves on to c
        assertEquals("c", c.getKey());
        assertEquals("c", other.getKey()); // another cursor keeps its element
        c.last();
        assertFalse(c.delete());          // at the end: back to c
        assertEquals("c", c.getKey());
        assertEquals("ac", keys(d));
        // delete removes the element even when it returns false, so the loop stops only after the
        // last element is gone, and first then finds nothing.
        c.first();
        while (c.delete())
            ;
        assertEquals("", keys(d));
        assertFalse(c.first());
    }

    @Test
    public void duplicateKeysKeepTheirOrder()
    {
        // The pairs are kept in the given order, so k sits at positions 0 and 2 with x between
        // them.
        IData d = IDataFactory.create(new Object[][] { { "k", "1" }, { "x", "2" }, { "k", "3" } });
        IDataCursor c = d.getCursor();
        assertTrue(c.first("k"));
        assertEquals("1", c.getValue());
        assertTrue(c.next("k"));
        assertEquals("3", c.getValue());
        // A failed next("k") leaves the cursor on the element it was on.
        assertFalse(c.next("k"));
        assertEquals("3", c.getValue());
        assertTrue(c.last("k"));
        assertTrue(c.previous("k"));
        assertEquals("1", c.getValue());
        IDataUtil.put(c, "k", "one");     // replaces the first only
        assertEquals("one", IDataUtil.getString(c, "k"));
        assertEquals("kxk", keys(d));
        // remove deletes only the first k, so the later value 3 becomes the one getString finds.
        IDataUtil.remove(c, "k");
        assertEquals("3", IDataUtil.getString(c, "k"));
        c.destroy();
    }

    @Test
    public void deepCloneCopiesTheTree() throws Exception
    {
        IData inner = IDataFactory.create(new Object[][] { { "n", new Integer(5) } });
        IData d = IDataFactory.create(new Object[][] { { "in", inner }, { "arr", new String[] { "a", "b" } } });
        IData copy = IDataUtil.deepClone(d);
        assertTrue(IDataUtil.equals(d, copy));
        IDataCursor c = inner.getCursor();
        IDataUtil.put(c, "n", new Integer(6));
        c.destroy();
        // Changing inner after the clone makes d differ from copy, which shows that the copy holds
        // its own inner record.
        assertFalse(IDataUtil.equals(d, copy));
        assertTrue(copy instanceof Values);
    }

    @Test
    public void valuesAndIDataShareElements()
    {
        IData d = new BasicData();
        Values v = Values.use(d);
        v.put("a", "1");
        IDataCursor c = d.getCursor();
        assertEquals("1", IDataUtil.getString(c, "a"));
        // insertAfter adds a second "a" instead of replacing the first, so Values still reads 1
        // and counts two elements.
        c.insertAfter("a", "2");
        c.destroy();
        assertEquals("1", v.getString("a"));
        assertEquals(2, v.size());
        // Only the first a is renamed, and it keeps its position, so the order reads "za".
        v.renameKey("a", "z");
        assertEquals("za", keys(d));
    }

    private static IData sample()
    {
        // The sample covers characters that XML must escape, a null value, arrays of records, a
        // ragged 2-D table, a date and a repeated key s.
        IData rec = IDataFactory.create(new Object[][] { { "name", "x<&>\"" }, { "nil", null } });
        return IDataFactory.create(new Object[][] {
            { "s", "text" }, { "i", new Integer(42) }, { "l", new Long(7L) }, { "b", Boolean.TRUE },
            { "rec", rec }, { "recs", new IData[] { rec, IDataFactory.create() } },
            { "table", new String[][] { { "a", "b" }, { "c" } } }, { "when", new Date(1000L) },
            { "s", "again" } });
    }

    @Test
    public void codersRoundTrip() throws Exception
    {
        IData d = sample();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new IDataBinCoder().encode(bos, d);
        IData bin = new IDataBinCoder().decode(new ByteArrayInputStream(bos.toByteArray()));
        assertTrue(IDataUtil.equals(d, bin));

        IDataXMLCoder xc = new IDataXMLCoder();
        // The XML coder encodes to bytes and decodes them again, the same trip the binary coder
        // makes above.
        IData xml = xc.decode(new ByteArrayInputStream(xc.encodeToBytes(d)));
        assertTrue(IDataUtil.equals(d, xml));
        IDataCursor c = xml.getCursor();
        // The decoded values keep their array types, String[][] and IData[], not only equal
        // contents.
        assertTrue(IDataUtil.get(c, "table") instanceof String[][]);
        assertTrue(IDataUtil.get(c, "recs") instanceof IData[]);
        c.destroy();
    }

    @Test
    public void xmlCoderKeepsSharedRecordsWithOIDs() throws Exception
    {
        Values shared = new Values(new Object[][] { { "v", "1" } });
        Values top = new Values(new Object[][] { { "a", shared }, { "b", shared } });
        XMLCoder coder = new XMLCoder(true);
        coder.setUseOIDs(true);
        // With OIDs on, the record shared by a and b decodes to one object; with them off, each
        // key gets its own copy.
        Values back = coder.decodeFromBytes(coder.encodeToBytes(top));
        assertSame(back.get("a"), back.get("b"));
        coder.setUseOIDs(false);
        back = coder.decodeFromBytes(coder.encodeToBytes(top));
        assertNotSame(back.get("a"), back.get("b"));
    }
}
