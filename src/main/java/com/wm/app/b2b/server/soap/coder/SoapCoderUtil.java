package com.wm.app.b2b.server.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

/** Prepares documents for the SOAP encoding coder. */
public class SoapCoderUtil
{
    /**
     * Puts the document's entries in the order of the record's fields (entries of a name the
     * record repeats keep their own order); entries the record does not name follow in the order
     * they had.
     */
    public static void match(IData data, NSRecord record)
    {
        // Does nothing when there is no document, no record, or a record without fields.
        if (data == null || record == null)
            return;
        NSField[] fields = record.getFields();
        if (fields == null || fields.length == 0)
            return;
        List<Object[]> entries = new ArrayList<Object[]>();
        IDataCursor c = data.getCursor();
        // The entries are copied out first, because every entry is deleted below and reinserted.
        while (c.next())
            entries.add(new Object[] {c.getKey(), c.getValue()});
        List<Object[]> ordered = new ArrayList<Object[]>();
        List<String> done = new ArrayList<String>();
        for (int i = 0; i < fields.length; i++)
        {
            String name = fields[i].getName();
            // A repeated field name is placed once, at its first position, with all its entries.
            // For example, fields a,b,a with entries b,a,x,a become a,a,b,x.
            if (name == null || done.contains(name))
                continue;
            done.add(name);
            for (Object[] e : entries)
            {
                if (name.equals(e[0]))
                    ordered.add(e);
            }
        }
        for (Object[] e : entries)
        {
            if (!done.contains(e[0]))
                ordered.add(e);
        }
        // Empties the document, then inserts each entry after the one before, in the new order.
        while (c.first())
            c.delete();
        for (Object[] e : ordered)
            c.insertAfter((String) e[0], e[1]);
        c.destroy();
    }
}
