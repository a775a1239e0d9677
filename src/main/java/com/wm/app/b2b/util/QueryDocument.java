package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Name;
import com.wm.util.Values;

/**
 * Helpers of the XML query and binding services.
 */
public class QueryDocument
{
    /**
     * The namespace declarations a service was given, as prefix -> URI: from a document of
     * prefix/URI pairs, or a table of {prefix, URI} rows. Null gives none.
     *
     * @param service the service the declarations were given to, for messages
     */
    public static Values createNsDecls(Object nsDecls, String service)
    {
        // Always a new Values, empty when nothing usable was given.
        Values v = new Values();
        if (nsDecls instanceof String[][]) {
            String[][] t = (String[][]) nsDecls;
            for (int i = 0; i < t.length; i++) {
                // Rows shorter than two, or with a null prefix or URI, are skipped. Extra columns
                // are ignored, and a later row for the same prefix replaces an earlier one.
                if (t[i] != null && t[i].length >= 2 && t[i][0] != null && t[i][1] != null) {
                    v.put(t[i][0], t[i][1]);
                }
            }
        } else if (nsDecls instanceof IData) {
            IDataCursor c = ((IData) nsDecls).getCursor();
            for (boolean more = c.first(); more; more = c.next()) {
                Object u = c.getValue();
                // Values other than String or Name, e.g. a nested document, are skipped.
                if (c.getKey() != null && (u instanceof String || u instanceof Name)) {
                    v.put(c.getKey(), u.toString());
                }
            }
            c.destroy();
        } else if (nsDecls != null) {
            // Any other non-null type fails, naming the service.
            throw new IllegalArgumentException(service + ": nsDecls must be a document or a table of prefixes and URIs");
        }
        return v;
    }
}
