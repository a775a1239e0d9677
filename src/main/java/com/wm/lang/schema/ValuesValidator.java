/*
 * Walks the document and the record together, starting at the root with an empty path. Each
 * declared field is looked up in the IData, reported missing unless optional, and otherwise handed
 * by field type to the string or document checks; the document checks recurse through checkRecord
 * for nested documents. Paths grow by "/name" for each level and "[i]" or "[i][j]" for each array
 * element, so the second entry of a list "items" under the root is reported as "/items[1]". Errors
 * go through the inherited error method, which may end the walk early by throwing once the maximum
 * count is reached.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.resources.ValidatorBundle;

import java.util.HashSet;

/**
 * Checks a document (IData) against a document type: each field present unless optional, of the
 * type and dimensions declared, not null unless nillable, its text of its content type, and no
 * other fields in a closed record.
 */
public class ValuesValidator extends Validator
{
    private final IData data;
    private final NSRecord record;
    /**
     * Prefix to namespace URI bindings; while this is null, fields are looked up only under their
     * declared names.
     */
    private IData nsDecls;

    public ValuesValidator(IData data, NSRecord record, ValidatorOptions options)
    {
        super(options);
        this.data = data;
        this.record = record;
    }

    /** Prefix bindings the document's qualified field names are written with. */
    public void setNsDecls(IData nsDecls)
    {
        this.nsDecls = nsDecls;
    }

    protected void check()
    {
        // The empty root path makes top-level errors read "/name".
        checkRecord("", data, record);
    }

    private void checkRecord(String path, IData doc, NSRecord rec)
    {
        // A null record, which recordOf yields for a field that is neither a record nor a
        // reference, leaves everything below it unchecked.
        if (rec == null) {
            return;
        }
        NSField[] fields = rec.getFields();
        // Holds the key each declared field was looked up under, so the closed-record pass can
        // tell declared keys from extra ones.
        HashSet declared = new HashSet();
        IDataCursor c = doc.getCursor();
        try {
            for (int i = 0; fields != null && i < fields.length; i++) {
                NSField f = fields[i];
                String key = find(c, f);
                declared.add(key);
                String p = path + "/" + f.getName();
                // first(key) leaves the cursor on the first entry with that key, and getValue
                // reads that entry; later entries with the same key are not checked against the
                // field.
                if (key == null || !c.first(key)) {
                    if (!f.isOptional()) {
                        error(p, ValidatorBundle.MISSING);
                    }
                    continue;
                }
                checkValue(p, c.getValue(), f);
            }
            // Only key membership is tested, so in a closed record an extra entry under a declared
            // key passes, and every other key is reported once per occurrence.
            if (rec.isClosed()) {
                for (boolean more = c.first(); more; more = c.next()) {
                    if (!declared.contains(c.getKey())) {
                        error(path + "/" + c.getKey(), ValidatorBundle.UNDECLARED);
                    }
                }
            }
        } finally {
            c.destroy();
        }
    }

    /**
     * The key the document holds a field under: its own name, or, with prefix bindings given, a
     * name with another prefix bound to the field's namespace.
     */
    private String find(IDataCursor c, NSField f)
    {
        String name = f.getName();
        // The declared name wins whenever the document holds it, or when no other prefix could
        // apply.
        if (c.first(name) || nsDecls == null || f.getXmlNamespace() == null) {
            return name;
        }
        String uri = f.getXmlNamespace().toString();
        String attr = name.startsWith("@") ? "@" : "";
        // For "@a:id" this gives attr "@" and local "id", and for "@id" it gives local "id",
        // because the start is at least past the "@". With bindings {b: the field's URI}, the
        // lookup then tries "@b:id".
        String local = name.substring(Math.max(attr.length(), name.indexOf(':') + 1));
        IDataCursor d = nsDecls.getCursor();
        try {
            for (boolean more = d.first(); more; more = d.next()) {
                if (uri.equals(String.valueOf(d.getValue()))) {
                    String k = attr + d.getKey() + ":" + local;
                    if (c.first(k)) {
                        return k;
                    }
                }
            }
        } finally {
            d.destroy();
        }
        // When no prefixed variant matches, the caller's first(key) fails and the field is
        // reported missing under its own name.
        return name;
    }

    private void checkValue(String path, Object v, NSField f)
    {
        if (v == null) {
            if (!f.isNillable()) {
                error(path, ValidatorBundle.NULL_VALUE);
            }
            return;
        }
        int dims = f.getDimensions();
        switch (f.getType()) {
        case NSField.FIELD_STRING:
            checkStrings(path, v, f, dims);
            break;
        case NSField.FIELD_RECORD:
        case NSField.FIELD_RECREF:
            checkRecords(path, v, f, dims);
            break;
        default:
            // For other field types, only the array shape is checked, and only when dimensions are
            // declared; element types and scalar values pass.
            if (dims > 0 && !v.getClass().isArray()) {
                error(path, ValidatorBundle.WRONG_TYPE, new Object[] { "Object List" });
            }
            break;
        }
    }

    private void checkStrings(String path, Object v, NSField f, int dims)
    {
        if (dims == 0) {
            if (!(v instanceof String)) {
                error(path, ValidatorBundle.WRONG_TYPE, new Object[] { "String" });
                return;
            }
            // The root record, not the nested one, is passed as top, so typeOf takes its fallback
            // schema domain from the document type being validated.
            checkText(path, (String) v, f, record);
        } else if (dims == 1) {
            if (!(v instanceof String[])) {
                error(path, ValidatorBundle.WRONG_TYPE, new Object[] { "String List" });
                return;
            }
            String[] s = (String[]) v;
            for (int i = 0; i < s.length; i++) {
                if (s[i] == null && !f.isNillable()) {
                    error(path + "[" + i + "]", ValidatorBundle.NULL_VALUE);
                } else {
                    checkText(path + "[" + i + "]", s[i], f, record);
                }
            }
        } else {
            if (!(v instanceof String[][])) {
                error(path, ValidatorBundle.WRONG_TYPE, new Object[] { "String Table" });
                return;
            }
            String[][] t = (String[][]) v;
            for (int i = 0; i < t.length; i++) {
                // Null rows are skipped, and null cells reach checkText, which ignores them;
                // tables get no nillable check.
                for (int j = 0; t[i] != null && j < t[i].length; j++) {
                    checkText(path + "[" + i + "][" + j + "]", t[i][j], f, record);
                }
            }
        }
    }

    private void checkRecords(String path, Object v, NSField f, int dims)
    {
        NSRecord rec = recordOf(f);
        if (dims == 0) {
            // asIData also accepts IDataCodable and ValuesCodable values, so those count as
            // documents.
            IData d = asIData(v);
            if (d == null) {
                error(path, ValidatorBundle.WRONG_TYPE, new Object[] { "Document" });
                return;
            }
            checkRecord(path, d, rec);
            return;
        }
        // Any object array passes this shape test, IData[] included; each element is then
        // converted and checked on its own.
        if (!(v instanceof Object[])) {
            error(path, ValidatorBundle.WRONG_TYPE, new Object[] { "Document List" });
            return;
        }
        Object[] a = (Object[]) v;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                if (!f.isNillable()) {
                    error(path + "[" + i + "]", ValidatorBundle.NULL_VALUE);
                }
                continue;
            }
            IData d = asIData(a[i]);
            if (d == null) {
                error(path + "[" + i + "]", ValidatorBundle.WRONG_TYPE, new Object[] { "Document" });
            } else {
                checkRecord(path + "[" + i + "]", d, rec);
            }
        }
    }
}
