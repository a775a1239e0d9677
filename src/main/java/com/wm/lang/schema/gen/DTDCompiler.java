/*
 * Reads element and attribute-list declarations from DTD text with regular expressions, then
 * builds the root's field by recursing through elementField, fill and particles. elementField
 * chooses the field kind for one element, fill adds its attribute fields and content, and
 * particles splits a content model at its top-level separators and calls back into elementField
 * for each name. The building set holds the elements on the current recursion path, so an element
 * met again inside itself becomes a separate record that is referred to. Every record made goes
 * into records with the document first, and compile checks all of them against the namespace
 * before it registers any.
 */
package com.wm.lang.schema.gen;

import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes a document type from a DTD. The document type's field is the root element (the one
 * named, or the first declared); an element with element content becomes a record of its
 * children, (#PCDATA) a string, mixed content a record with "*body", attributes fields named
 * "@name" (enumerated values kept as an enumeration). An element that contains itself becomes a
 * document type of its own, referred to.
 *
 * The result holds isSuccessful, NSRECORDS and, on failure, errors.
 */
public class DTDCompiler
{
    /**
     * Captures the element name and its content model up to the first '>'; DOTALL lets one
     * declaration span several lines.
     */
    private static final Pattern ELEMENT = Pattern.compile("<!ELEMENT\\s+(\\S+)\\s+(.*?)\\s*>", Pattern.DOTALL);
    private static final Pattern ATTLIST = Pattern.compile("<!ATTLIST\\s+(\\S+)\\s+(.*?)>", Pattern.DOTALL);
    /**
     * An attribute definition has a name, a type, and a default: #REQUIRED, #IMPLIED, or a quoted
     * value with or without #FIXED. The type is an enumeration in parentheses, a NOTATION list, or
     * a single token. fill tests group 3 against "#REQUIRED".
     */
    private static final Pattern ATTDEF = Pattern.compile(
        "(\\S+)\\s+(\\([^)]*\\)|NOTATION\\s*\\([^)]*\\)|\\S+)\\s+(#REQUIRED|#IMPLIED|(?:#FIXED\\s+)?(?:\"[^\"]*\"|'[^']*'))");

    private final Namespace ns;
    /**
     * Interface name used for the records made for recursive elements; null when the document's
     * name has none.
     */
    private final String ifc;
    /**
     * Element name to content model with whitespace removed, in declaration order, so the first
     * key is the default root.
     */
    private final Map elements = new LinkedHashMap();
    private final Map attlists = new HashMap();
    /**
     * Elements being filled on the current recursion path, not every element seen so far.
     */
    private final HashSet building = new HashSet();
    /**
     * Element name to the separate record made for it once it proved recursive; each such record
     * is made only once and then reused.
     */
    private final Map refs = new HashMap();
    /**
     * Index 0 holds the document record, and any records for recursive elements follow it.
     */
    private final List records = new ArrayList();

    private DTDCompiler(Namespace ns, String ifc)
    {
        this.ns = ns;
        this.ifc = ifc;
    }

    /**
     * @param rootName the root element, null for the first declared
     * @param replace replace nodes of the same names
     * @param register put the document types into the namespace
     */
    public static com.wm.util.Values compile(Namespace ns, NSPackage pkg, NSName name, String rootName, String dtd,
                                             boolean replace, boolean register)
    {
        com.wm.util.Values results = new com.wm.util.Values();
        List errors = new ArrayList();
        DTDCompiler c = new DTDCompiler(ns, name.getInterfaceName() == null ? null : name.getInterfaceName().toString());
        try {
            // A null DTD is read as empty text and then fails with the no-elements error.
            c.read(dtd == null ? "" : dtd);
            if (c.elements.isEmpty()) {
                throw new IllegalArgumentException("The DTD declares no elements");
            }
            String root = rootName != null ? rootName : (String) c.elements.keySet().iterator().next();
            if (!c.elements.containsKey(root)) {
                throw new IllegalArgumentException("The DTD does not declare the element " + root);
            }
            NSRecord doc = new NSRecord(ns, null, 0);
            doc.setNSName(name);
            // Added at index 0 before elementField runs, so the records it adds for recursive
            // elements come after the document.
            c.records.add(0, doc);
            doc.addField(c.elementField(root, 0, false));
            // Clashes are checked for every record before any is registered, so a clash leaves the
            // namespace unchanged. With no namespace the checks are skipped.
            for (int i = 0; i < c.records.size() && ns != null; i++) {
                NSRecord r = (NSRecord) c.records.get(i);
                if (ns.nodeExists(r.getNSName()) && !replace) {
                    throw new IllegalArgumentException("node " + r.getNSName() + " already exists");
                }
            }
            if (register && ns != null) {
                for (int i = 0; i < c.records.size(); i++) {
                    NSRecord r = (NSRecord) c.records.get(i);
                    if (pkg != null) {
                        r.setPackage(pkg);
                    }
                    ns.registerRecord(r);
                }
            }
        } catch (IllegalArgumentException e) {
            errors.add(e.getMessage());
        } catch (NSException e) {
            errors.add(e.getMessage());
        }
        // The result carries either NSRECORDS or errors, never both.
        results.put("isSuccessful", errors.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
        if (errors.isEmpty()) {
            results.put("NSRECORDS", c.records.toArray(new NSRecord[c.records.size()]));
        } else {
            results.put("errors", errors.toArray(new String[errors.size()]));
        }
        return results;
    }

    private void read(String dtd)
    {
        // Comments are removed first so that a declaration inside a comment is not read.
        String text = dtd.replaceAll("(?s)<!--.*?-->", "");
        Matcher m = ELEMENT.matcher(text);
        while (m.find()) {
            // Whitespace is removed, so "( a , b )*" becomes "(a,b)*" and the later string tests
            // can match. A repeated declaration of the same name replaces the earlier one.
            elements.put(m.group(1), m.group(2).replaceAll("\\s+", ""));
        }
        m = ATTLIST.matcher(text);
        while (m.find()) {
            // Several ATTLISTs for one element add to the same list.
            List defs = (List) attlists.get(m.group(1));
            if (defs == null) {
                defs = new ArrayList();
                attlists.put(m.group(1), defs);
            }
            Matcher a = ATTDEF.matcher(m.group(2));
            while (a.find()) {
                defs.add(new String[] { a.group(1), a.group(2), a.group(3) });
            }
        }
    }

    /**
     * dims 0 gives a single field and 1 gives a list. The checks run in order, so an undeclared
     * name becomes a string before recursion is looked at.
     */
    private NSField elementField(String name, int dims, boolean optional)
    {
        String model = (String) elements.get(name);
        List attrs = (List) attlists.get(name);
        NSField f;
        if (model == null) {
            // referred to but not declared: taken as text
            f = new NSField(ns, name, NSField.FIELD_STRING, dims);
        } else if (model.equals("(#PCDATA)") && attrs == null) {
            f = new NSField(ns, name, NSField.FIELD_STRING, dims);
        } else if (building.contains(name)) {
            NSRecord target = (NSRecord) refs.get(name);
            if (target == null) {
                target = new NSRecord(ns, null, 0);
                target.setNSName(NSName.create(ifc, "docTypeRef_" + name.replace(':', '_')));
                // The target goes into refs before it is filled, so any deeper occurrence refers
                // to this same record.
                refs.put(name, target);
                records.add(target);
                building.remove(name);
                fill(target, name, model, attrs);
                // Re-adding restores the state the enclosing fill expects, since that call removes
                // the name itself when it finishes.
                building.add(name);
            }
            f = new NSRecordRef(ns, name, target, dims);
        } else {
            NSRecord r = new NSRecord(ns, name, dims);
            // The name is added before fill and removed after, so only the current path counts; a
            // second sibling use of the element is built inline again.
            building.add(name);
            fill(r, name, model, attrs);
            building.remove(name);
            f = r;
        }
        f.setOptional(optional);
        return f;
    }

    private void fill(NSRecord r, String name, String model, List attrs)
    {
        for (int i = 0; attrs != null && i < attrs.size(); i++) {
            String[] a = (String[]) attrs.get(i);
            NSField af = new NSField(ns, "@" + a[0], NSField.FIELD_STRING, 0);
            // Every default other than #REQUIRED (#IMPLIED, #FIXED or a plain value) makes the
            // attribute optional.
            af.setOptional(!a[2].equals("#REQUIRED"));
            af.setContentType(attributeType(a[1]));
            r.addField(af);
        }
        // An ANY element stays open and keeps only its attribute fields.
        if (model.equals("ANY")) {
            r.setClosed(false);
            return;
        }
        r.setClosed(true);
        if (model.equals("EMPTY")) {
            return;
        }
        // For mixed content such as "(#PCDATA|b|c)*", removing "()*#" and "PCDATA" leaves "|b|c",
        // which splits into "", "b" and "c". Empty names and names already present are skipped,
        // and each child becomes an optional list.
        if (model.startsWith("(#PCDATA")) {
            NSField body = new NSField(ns, "*body", NSField.FIELD_STRING, 0);
            body.setOptional(true);
            r.addField(body);
            String[] names = model.replaceAll("[()*#]|PCDATA", "").split("\\|");
            for (int i = 0; i < names.length; i++) {
                if (names[i].length() > 0 && r.getFieldByName(names[i]) == null) {
                    r.addField(elementField(names[i], 1, true));
                }
            }
            return;
        }
        // This is a choice only when the whole model has '|' and no ','. "(a|b)" is a choice,
        // while "(a,(b|c))" and "(a|(b,c))" are both sequences.
        r.setModelType(model.indexOf('|') >= 0 && model.indexOf(',') < 0 ? NSRecord.MODEL_CHOICE : NSRecord.MODEL_SEQUENCE);
        particles(r, model, false, false);
    }

    /** Adds the elements of a content particle; repeated and optional carry down to the elements. */
    private void particles(NSRecord r, String p, boolean repeated, boolean optional)
    {
        // A trailing ?, * or + is removed and passed down. "(a,b)*" makes both a and b repeated
        // and optional.
        char occ = p.length() > 0 ? p.charAt(p.length() - 1) : ' ';
        if (occ == '?' || occ == '*' || occ == '+') {
            p = p.substring(0, p.length() - 1);
        }
        boolean rep = repeated || occ == '*' || occ == '+';
        boolean opt = optional || occ == '?' || occ == '*';
        if (!p.startsWith("(")) {
            // A name met again in the same record turns the first field into a list. "(a,b,a)"
            // yields a single a of array dimension.
            NSField existing = r.getFieldByName(p);
            if (existing != null) {
                // a name that occurs again becomes a list
                existing.setDimensions(NSField.DIM_ARRAY);
                return;
            }
            r.addField(elementField(p, rep ? 1 : 0, opt));
            return;
        }
        String inner = p.substring(1, p.length() - 1);
        List parts = new ArrayList();
        int depth = 0;
        int start = 0;
        char sep = 0;
        // Splits only at depth 0. "a,(b|c)*,d" gives "a", "(b|c)*" and "d", and sep keeps the last
        // top-level separator found.
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && (c == ',' || c == '|')) {
                sep = c;
                parts.add(inner.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(inner.substring(start));
        for (int i = 0; i < parts.size(); i++) {
            // Parts of a choice are made optional, because only one of them appears.
            particles(r, (String) parts.get(i), rep, opt || sep == '|');
        }
    }

    private static Datatype attributeType(String t)
    {
        // An enumeration or NOTATION list restricts NMTOKEN to its listed values, so "(yes | no)"
        // allows only "yes" and "no".
        if (t.startsWith("(") || t.startsWith("NOTATION")) {
            String list = t.substring(t.indexOf('(') + 1, t.lastIndexOf(')'));
            String[] vals = list.split("\\s*\\|\\s*");
            for (int i = 0; i < vals.length; i++) {
                vals[i] = vals[i].trim();
            }
            return Datatype.restrict(null, null, Datatype.getBuiltIn("NMTOKEN"),
                                     new Constraint[] { new Constraint(Constraint.ENUMERATION, vals, false) });
        }
        Datatype d = Datatype.getBuiltIn(t);
        // A type name with no built-in of the same name falls back to string.
        return d != null ? d : Datatype.getBuiltIn("string");
    }
}
