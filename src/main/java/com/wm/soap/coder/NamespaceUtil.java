package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Name;

/** The namespace prefixes a record's fields are named with. */
public class NamespaceUtil
{
    /**
     * For each namespace a field of the record (at any depth) is in, the prefix of its name
     * ("p:name"), by namespace URI; the first prefix met for a namespace is kept.
     */
    public static IData getNsDecls(NSRecord record)
    {
        IData decls = IDataFactory.create();
        IDataCursor c = decls.getCursor();
        collect(record, c, 0);
        c.destroy();
        return decls;
    }

    private static void collect(NSRecord rec, IDataCursor c, int depth)
    {
        // The depth cap stops records that refer back to themselves; fields below depth 32 are not
        // scanned.
        if (rec == null || depth > 32)
            return;
        // An unresolved reference is scanned as itself.
        if (rec instanceof NSRecordRef && ((NSRecordRef) rec).getNSRecord() != null)
            rec = ((NSRecordRef) rec).getNSRecord();
        NSField[] fields = rec.getFields();
        for (int i = 0; fields != null && i < fields.length; i++)
        {
            NSField f = fields[i];
            String name = f.getName();
            // Only prefixed names count; a name that starts with ':' is skipped.
            if (f.getXmlNamespace() != null && name != null && name.indexOf(':') > 0)
            {
                String uri = f.getXmlNamespace().toString();
                // Fields are walked depth first, in field order, so an outer field's prefix wins.
                if (IDataUtil.get(c, uri) == null)
                    IDataUtil.put(c, uri, Name.create(name.substring(0, name.indexOf(':'))));
            }
            if (f instanceof NSRecord)
                collect((NSRecord) f, c, depth + 1);
        }
    }
}
