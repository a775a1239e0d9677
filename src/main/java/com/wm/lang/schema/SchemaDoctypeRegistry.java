package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The document types made from schema types, by schema domain and type name: an element whose
 * xsi:type names a registered type is read with that document type.
 */
public class SchemaDoctypeRegistry
{
    /** domain -> type name -> document type name */
    private static final Map domains = new LinkedHashMap();

    private static String key(String s)
    {
        // A null domain and the empty domain share one entry, since both map to the same key.
        return s == null ? "" : s;
    }

    public static synchronized void register(QName typeName, NSName doctype, String domain)
    {
        Map byType = (Map) domains.get(key(domain));
        if (byType == null) {
            byType = new LinkedHashMap();
            domains.put(key(domain), byType);
        }
        // A later registration of the same type name in a domain replaces the document type held
        // for it.
        byType.put(typeName, doctype);
    }

    public static synchronized void unregister(NSName doctype)
    {
        for (Iterator d = domains.values().iterator(); d.hasNext();) {
            Map byType = (Map) d.next();
            // Every domain is scanned because the domain a document type was registered in is not
            // kept.
            byType.values().remove(doctype);
            if (byType.isEmpty()) {
                // Domains left with no types are dropped, so getDomainIData lists none that are
                // empty.
                d.remove();
            }
        }
    }

    /**
     * The document type registered for a type name in the schema domain of the given record,
     * null when there is none.
     */
    public static synchronized NSName resolve(QName typeName, NSRecord record)
    {
        String domain = record == null ? null : record.getSchemaDomain();
        Map byType = (Map) domains.get(key(domain));
        // A null record, or a record with no schema domain, resolves in the default domain.
        return byType == null ? null : (NSName) byType.get(typeName);
    }

    /** Every domain: domain -> (type name -> document type name). */
    public static synchronized IData getDomainIData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (Iterator i = domains.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            IData types = IDataFactory.create();
            IDataCursor tc = types.getCursor();
            for (Iterator t = ((Map) e.getValue()).entrySet().iterator(); t.hasNext();) {
                Map.Entry te = (Map.Entry) t.next();
                tc.insertAfter(te.getKey().toString(), te.getValue().toString());
            }
            tc.destroy();
            c.insertAfter((String) e.getKey(), types);
        }
        c.destroy();
        return d;
    }
}
