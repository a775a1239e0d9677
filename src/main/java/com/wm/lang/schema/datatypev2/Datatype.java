/*
 * Models XML Schema simple types as a chain of Datatype objects linked through base. The built-in
 * types are created lazily into a shared map on the first getBuiltIn call, and schema types are
 * made through restrict, list and union. check walks the chain: it gathers the facets nearest
 * first and normalizes whitespace with the nearest whiteSpace facet. It then checks list items
 * against the item type, tries union members in order, or tests an atomic value against its
 * primitive's lexical pattern and JAXP parsing, and finally checks every gathered facet. compare
 * orders values by primitive type for range and enumeration facets, and compile translates and
 * caches XML Schema regular expressions for pattern facets.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An XML Schema simple type: one of the built-in types, or a type a schema derives from another by
 * restriction (with facets), by list or by union. A value conforms when it is lexically valid for
 * the primitive type and meets the facets of the type and of every type it derives from.
 */
public class Datatype extends SimpleType
{
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    public static final int ATOMIC = 0;
    public static final int LIST = 1;
    public static final int UNION = 2;

    /** The primitive types, by the index getPrimitiveType returns. */
    public static final String[] PRIMITIVES = {
        "anySimpleType", "string", "boolean", "decimal", "float", "double", "duration", "dateTime",
        "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary",
        "base64Binary", "anyURI", "QName", "NOTATION"
    };

    /**
     * These are indexes into PRIMITIVES and LEXICAL. The date and time kinds from 7 (dateTime) to
     * 14 (gMonth) all reach the default branch of compare.
     */
    static final int P_ANY = 0, P_STRING = 1, P_BOOLEAN = 2, P_DECIMAL = 3, P_FLOAT = 4, P_DOUBLE = 5,
        P_DURATION = 6, P_DATETIME = 7, P_HEX = 15, P_BASE64 = 16, P_ANYURI = 17, P_QNAME = 18,
        P_NOTATION = 19;

    /**
     * An optional timezone suffix appended to every date and time pattern: either Z or a signed
     * hh:mm offset.
     */
    private static final String TZ = "(Z|[+-]\\d{2}:\\d{2})?";
    /**
     * Holds one entry per PRIMITIVES index, and null means no lexical check (anySimpleType,
     * string, anyURI). The lookaheads in the duration pattern need a digit after P and after T, so
     * 'P' and 'P1DT' fail.
     */
    private static final Pattern[] LEXICAL = {
        null,
        null,
        Pattern.compile("true|false|1|0"),
        Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)"),
        Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN"),
        Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN"),
        Pattern.compile("-?P(?=\\d|T\\d)(\\d+Y)?(\\d+M)?(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?"),
        Pattern.compile("-?\\d{4,}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?" + TZ),
        Pattern.compile("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?" + TZ),
        Pattern.compile("-?\\d{4,}-\\d{2}-\\d{2}" + TZ),
        Pattern.compile("-?\\d{4,}-\\d{2}" + TZ),
        Pattern.compile("-?\\d{4,}" + TZ),
        Pattern.compile("--\\d{2}-\\d{2}" + TZ),
        Pattern.compile("---\\d{2}" + TZ),
        Pattern.compile("--\\d{2}" + TZ),
        Pattern.compile("([0-9a-fA-F]{2})*"),
        Pattern.compile("[A-Za-z0-9+/= ]*"),
        null,
        Pattern.compile("([\\p{L}_][\\p{L}\\p{Nd}_.\\-\\u00B7]*:)?[\\p{L}_][\\p{L}\\p{Nd}_.\\-\\u00B7]*"),
        Pattern.compile("([\\p{L}_][\\p{L}\\p{Nd}_.\\-\\u00B7]*:)?[\\p{L}_][\\p{L}\\p{Nd}_.\\-\\u00B7]*"),
    };

    /**
     * Filled once by defineBuiltIns under this map's own lock inside getBuiltIn, and keyed by
     * local name.
     */
    private static final HashMap builtIns = new HashMap();
    /**
     * Created lazily by factory() and shared by every type.
     */
    private static DatatypeFactory factory;

    private final String name;
    private final String targetNamespace;
    /**
     * Null for anySimpleType, so each built-in's chain of bases ends at it.
     */
    protected Datatype base;
    private final int variety;
    private Datatype itemType;
    private Datatype[] memberTypes;
    /**
     * Never null, because the constructor replaces null with an empty array, which allConstraints
     * iterates without a check.
     */
    private final Constraint[] constraints;
    private final boolean builtIn;
    private Schema owner;

    protected Datatype(String name, String targetNamespace, Datatype base, int variety,
                       Constraint[] constraints, boolean builtIn)
    {
        this.name = name;
        this.targetNamespace = targetNamespace;
        this.base = base;
        this.variety = variety;
        this.constraints = constraints == null ? new Constraint[0] : constraints;
        this.builtIn = builtIn;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Making types
    ////////////////////////////////////////////////////////////////////////////

    /** A type derived from base by restriction with the given facets; name null for an anonymous type. */
    public static Datatype restrict(String name, String targetNamespace, Datatype base, Constraint[] facets)
    {
        // base must not be null. The derived type keeps the base's variety, item type and member
        // types, so restricting a list gives a list whose length facets count items.
        Datatype d = new Datatype(name, targetNamespace, base, base.variety, facets, false);
        d.itemType = base.itemType;
        d.memberTypes = base.memberTypes;
        return d;
    }

    /** A list of items of itemType. */
    public static Datatype list(String name, String targetNamespace, Datatype itemType)
    {
        // Lists and unions derive directly from anySimpleType, and calling getBuiltIn here also
        // makes the built-ins exist first.
        Datatype d = new Datatype(name, targetNamespace, getBuiltIn("anySimpleType"), LIST, null, false);
        d.itemType = itemType;
        return d;
    }

    /** A union of the member types. */
    public static Datatype union(String name, String targetNamespace, Datatype[] members)
    {
        Datatype d = new Datatype(name, targetNamespace, getBuiltIn("anySimpleType"), UNION, null, false);
        d.memberTypes = members;
        return d;
    }

    /** The built-in type of that local name in the XML Schema namespace, null when there is none. */
    public static Datatype getBuiltIn(String localName)
    {
        // Building the table while holding the map's lock makes concurrent first callers wait and
        // then see the full table.
        synchronized (builtIns) {
            if (builtIns.isEmpty()) {
                defineBuiltIns();
            }
            return (Datatype) builtIns.get(localName);
        }
    }

    private static Datatype builtIn(String name, Datatype base, int variety, Constraint[] c)
    {
        // A built-in inherits its base's item type, which is null for atomic bases.
        Datatype d = new Datatype(name, XSD_NS, base, variety, c, true);
        if (base != null) {
            d.itemType = base.itemType;
        }
        builtIns.put(name, d);
        return d;
    }

    /**
     * Turns alternating kind and value pairs into fixed single-value facets, so {WHITESPACE,
     * "collapse"} gives one whiteSpace=collapse Constraint. An odd trailing element is dropped by
     * the integer division.
     */
    private static Constraint[] facets(Object[] pairs)
    {
        Constraint[] c = new Constraint[pairs.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new Constraint(((Integer) pairs[2 * i]).intValue(), new String[] { (String) pairs[2 * i + 1] }, true);
        }
        return c;
    }

    /**
     * Gives inclusive bounds and leaves out a side passed as null, so range("0", null) yields only
     * minInclusive=0.
     */
    private static Constraint[] range(String min, String max)
    {
        return max == null ? facets(new Object[] { Integer.valueOf(Constraint.MIN_INCLUSIVE), min })
            : min == null ? facets(new Object[] { Integer.valueOf(Constraint.MAX_INCLUSIVE), max })
            : facets(new Object[] { Integer.valueOf(Constraint.MIN_INCLUSIVE), min,
                                    Integer.valueOf(Constraint.MAX_INCLUSIVE), max });
    }

    /**
     * Order matters, because string and decimal are fetched from the map through getBuiltIn0 and
     * must be defined before the types derived from them.
     */
    private static void defineBuiltIns()
    {
        Datatype any = builtIn("anySimpleType", null, ATOMIC, null);
        for (int i = 1; i < PRIMITIVES.length; i++) {
            // Every primitive except string gets a fixed whiteSpace=collapse facet. string has
            // none, so check preserves its whitespace.
            Constraint[] ws = i == P_STRING ? null
                : facets(new Object[] { Integer.valueOf(Constraint.WHITESPACE), "collapse" });
            builtIn(PRIMITIVES[i], any, ATOMIC, ws);
        }
        // normalizedString then replaces whitespace, and token below it collapses it.
        Datatype ns = builtIn("normalizedString", getBuiltIn0("string"), ATOMIC,
                              facets(new Object[] { Integer.valueOf(Constraint.WHITESPACE), "replace" }));
        Datatype token = builtIn("token", ns, ATOMIC,
                                 facets(new Object[] { Integer.valueOf(Constraint.WHITESPACE), "collapse" }));
        builtIn("language", token, ATOMIC, facets(new Object[] {
            Integer.valueOf(Constraint.PATTERN), "[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*" }));
        Datatype nmtoken = builtIn("NMTOKEN", token, ATOMIC, facets(new Object[] {
            Integer.valueOf(Constraint.PATTERN), "\\c+" }));
        Datatype xname = builtIn("Name", token, ATOMIC, facets(new Object[] {
            Integer.valueOf(Constraint.PATTERN), "\\i\\c*" }));
        Datatype ncname = builtIn("NCName", xname, ATOMIC, facets(new Object[] {
            Integer.valueOf(Constraint.PATTERN), "[\\i-[:]][\\c-[:]]*" }));
        builtIn("ID", ncname, ATOMIC, null);
        Datatype idref = builtIn("IDREF", ncname, ATOMIC, null);
        Datatype entity = builtIn("ENTITY", ncname, ATOMIC, null);
        // Shared by the three list built-ins. On a list, minLength counts items, so each of these
        // lists needs at least one item.
        Constraint[] nonEmpty = facets(new Object[] { Integer.valueOf(Constraint.MIN_LENGTH), "1" });
        listBuiltIn("NMTOKENS", nmtoken, nonEmpty);
        listBuiltIn("IDREFS", idref, nonEmpty);
        listBuiltIn("ENTITIES", entity, nonEmpty);
        // integer narrows decimal with zero fraction digits and a sign-and-digits pattern. So
        // '1.0' passes fractionDigits, since it strips to 1, but fails the pattern.
        Datatype integer = builtIn("integer", getBuiltIn0("decimal"), ATOMIC, facets(new Object[] {
            Integer.valueOf(Constraint.FRACTION_DIGITS), "0", Integer.valueOf(Constraint.PATTERN), "[\\-+]?[0-9]+" }));
        Datatype npi = builtIn("nonPositiveInteger", integer, ATOMIC, range(null, "0"));
        builtIn("negativeInteger", npi, ATOMIC, range(null, "-1"));
        // The bounds are strings that compare parses as BigDecimal, so the 64-bit limits below and
        // the unsigned ones hold exactly.
        Datatype lng = builtIn("long", integer, ATOMIC, range("-9223372036854775808", "9223372036854775807"));
        Datatype in = builtIn("int", lng, ATOMIC, range("-2147483648", "2147483647"));
        Datatype sh = builtIn("short", in, ATOMIC, range("-32768", "32767"));
        builtIn("byte", sh, ATOMIC, range("-128", "127"));
        Datatype nni = builtIn("nonNegativeInteger", integer, ATOMIC, range("0", null));
        Datatype ul = builtIn("unsignedLong", nni, ATOMIC, range(null, "18446744073709551615"));
        Datatype ui = builtIn("unsignedInt", ul, ATOMIC, range(null, "4294967295"));
        Datatype us = builtIn("unsignedShort", ui, ATOMIC, range(null, "65535"));
        builtIn("unsignedByte", us, ATOMIC, range(null, "255"));
        builtIn("positiveInteger", nni, ATOMIC, range("1", null));
    }

    /**
     * Reads the map without taking its lock, and is called only from defineBuiltIns, which already
     * runs under the getBuiltIn lock.
     */
    private static Datatype getBuiltIn0(String n)
    {
        return (Datatype) builtIns.get(n);
    }

    /**
     * Unlike builtIn, it sets the item type directly, because the anySimpleType base has none to
     * inherit.
     */
    private static void listBuiltIn(String n, Datatype item, Constraint[] c)
    {
        Datatype d = new Datatype(n, XSD_NS, (Datatype) builtIns.get("anySimpleType"), LIST, c, true);
        d.itemType = item;
        builtIns.put(n, d);
    }

    ////////////////////////////////////////////////////////////////////////////
    // What the type is
    ////////////////////////////////////////////////////////////////////////////

    /** The type's local name, null for an anonymous type. */
    public String getName()
    {
        return name;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public QName getQName()
    {
        return name == null ? null : QName.create(targetNamespace, name);
    }

    /** The name of the nearest built-in type this one derives from. */
    public String getSourceName()
    {
        // Skips the schema-defined types up the base chain, so a restriction of int returns 'int'
        // and not 'integer'.
        Datatype d = this;
        while (d != null && !d.builtIn) {
            d = d.base;
        }
        return d == null ? null : d.name;
    }

    /** How the type is held: list, union, or its primitive type's name. */
    public String getInternalTypeName()
    {
        return variety == LIST ? "list" : variety == UNION ? "union" : getPrimitiveName();
    }

    public boolean isListType()
    {
        return variety == LIST;
    }

    public boolean isUnionType()
    {
        return variety == UNION;
    }

    public Datatype getItemType()
    {
        return itemType;
    }

    public Datatype[] getMemberTypes()
    {
        return memberTypes;
    }

    public Schema getOwner()
    {
        return owner;
    }

    public void setOwner(Schema owner)
    {
        this.owner = owner;
    }

    public Datatype getBase()
    {
        return base;
    }

    public boolean isBuiltIn()
    {
        return builtIn;
    }

    /** True for a type a schema defines, as against a built-in one. */
    public boolean isInstance()
    {
        return !builtIn;
    }

    /** The index of the primitive type in PRIMITIVES; 0 for lists and unions. */
    public int getPrimitiveType()
    {
        // Lists and unions report anySimpleType, because their values have no single primitive.
        if (variety != ATOMIC) {
            return P_ANY;
        }
        Datatype d = this;
        // Stops at the type whose base is anySimpleType, so for byte it climbs through short, int,
        // long and integer to decimal.
        while (d.base != null && d.base.base != null) {
            d = d.base;
        }
        // For anySimpleType itself the loop above does not run, and the match at index 0 gives
        // P_ANY.
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (d.builtIn && PRIMITIVES[i].equals(d.name)) {
                return i;
            }
        }
        return P_ANY;
    }

    public String getPrimitiveName()
    {
        return PRIMITIVES[getPrimitiveType()];
    }

    public QName getPrimitiveQName()
    {
        return QName.create(XSD_NS, getPrimitiveName());
    }

    /** The facets this type adds to its base. */
    public Constraint[] getConstraints()
    {
        return constraints;
    }

    /** The facets in force on this type, its own and those of the types it derives from, by name. */
    public IData getFacets()
    {
        List all = allConstraints();
        // Returns null, not an empty IData, when no facet applies.
        if (all.isEmpty()) {
            return null;
        }
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Walks farthest first so that a nearer facet of the same name overwrites the inherited
        // one, so int's maxInclusive 2147483647 replaces long's. A single value is stored as a
        // String, and several as the String array.
        for (int i = all.size() - 1; i >= 0; i--) {
            Constraint k = (Constraint) all.get(i);
            Object v = k.getValue().length == 1 ? (Object) k.getValue()[0] : k.getValue();
            if (c.first(k.getName())) {
                c.setValue(v);
            } else {
                c.last();
                c.insertAfter(k.getName(), v);
            }
        }
        c.destroy();
        return d;
    }

    /** The names of this type and of the named types it derives from. */
    public HashSet getTypeHeirarchy()
    {
        // Anonymous types are skipped, and the set holds full QName strings, not local names.
        HashSet set = new HashSet();
        for (Datatype d = this; d != null; d = d.base) {
            if (d.name != null) {
                set.add(d.getQName().toString());
            }
        }
        return set;
    }

    /** The constraints in force, nearest first. */
    List allConstraints()
    {
        List l = new ArrayList();
        // The walk stops after the first ancestor whose variety differs, and that ancestor's
        // constraints are still added. For lists and unions that ancestor is anySimpleType, which
        // adds none.
        for (Datatype d = this; d != null; d = d.base) {
            for (int i = 0; i < d.constraints.length; i++) {
                l.add(d.constraints[i]);
            }
            if (d.variety != variety) {
                break;
            }
        }
        return l;
    }

    /**
     * In a nearest-first list, the first match is the facet that overrides the others.
     */
    private Constraint nearest(List all, int facet)
    {
        for (int i = 0; i < all.size(); i++) {
            Constraint c = (Constraint) all.get(i);
            if (c.getFacetType() == facet) {
                return c;
            }
        }
        return null;
    }

    public String toString()
    {
        return name == null ? "{anonymous " + getInternalTypeName() + "}" : getQName().toString();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Checking values
    ////////////////////////////////////////////////////////////////////////////

    public String check(String value)
    {
        // Returns null when the value conforms and an error message otherwise. A null value is
        // treated as conforming.
        if (value == null) {
            return null;
        }
        List all = allConstraints();
        // Without a whiteSpace facet, atomic string types keep their whitespace and every other
        // type collapses it, so '  a\tb ' becomes 'a b'.
        Constraint ws = nearest(all, Constraint.WHITESPACE);
        String v = whiteSpace(value, ws == null ? (variety == ATOMIC && getPrimitiveType() == P_STRING
                                                   ? "preserve" : "collapse") : ws.getFirstValue());
        if (variety == LIST) {
            // Items are split on single spaces after normalizing, and an empty value counts as
            // zero items, so a minLength of 1 rejects it.
            String[] items = v.length() == 0 ? new String[0] : v.split(" ");
            for (int i = 0; i < items.length; i++) {
                String err = itemType.check(items[i]);
                if (err != null) {
                    return "list item '" + items[i] + "': " + err;
                }
            }
            // The item count is passed as the length for the list's own facets.
            return checkFacets(v, all, items.length);
        }
        if (variety == UNION) {
            for (int i = 0; memberTypes != null && i < memberTypes.length; i++) {
                // The first member type that accepts the value decides. The union's own facets are
                // then checked with anySimpleType as the primitive, so enumeration compares by
                // exact text.
                if (memberTypes[i].check(v) == null) {
                    return checkFacets(v, all, -1);
                }
            }
            return "'" + v + "' matches no member type of " + this;
        }
        int p = getPrimitiveType();
        // A null LEXICAL entry skips the pattern test.
        Pattern lex = LEXICAL[p];
        if (lex != null && !lex.matcher(v).matches()) {
            return "'" + v + "' is not a valid " + getPrimitiveName();
        }
        // Indexes 6 to 14, duration through gMonth, are also parsed by the JAXP factory, which
        // catches field values the pattern cannot, such as an out-of-range month.
        if (p >= P_DURATION && p < P_HEX) {
            try {
                if (p == P_DURATION) {
                    factory().newDuration(v);
                } else {
                    factory().newXMLGregorianCalendar(v);
                }
            } catch (IllegalArgumentException e) {
                return "'" + v + "' is not a valid " + getPrimitiveName();
            }
        }
        if (p == P_BASE64) {
            try {
                // The lexical pattern allows spaces, so they are removed before decoding, and bad
                // padding is reported here.
                java.util.Base64.getDecoder().decode(v.replace(" ", ""));
            } catch (IllegalArgumentException e) {
                return "'" + v + "' is not valid base64Binary";
            }
        }
        // Rejects only a '%' that is not followed by two hex digits, so 'a%2G' fails and 'a%20'
        // passes.
        if (p == P_ANYURI && (v.matches(".*%(?![0-9A-Fa-f]{2}).*"))) {
            return "'" + v + "' is not a valid anyURI";
        }
        return checkFacets(v, all, -1);
    }

    /**
     * Any mode other than preserve or replace, including collapse or null, also trims the value
     * and merges runs of spaces.
     */
    static String whiteSpace(String v, String mode)
    {
        if ("preserve".equals(mode)) {
            return v;
        }
        String r = v.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        if ("replace".equals(mode)) {
            return r;
        }
        return r.trim().replaceAll(" +", " ");
    }

    private String checkFacets(String v, List all, int items)
    {
        // Stops at the first failing facet, checked nearest first, so a derived type's message
        // comes before an inherited one.
        for (int i = 0; i < all.size(); i++) {
            Constraint c = (Constraint) all.get(i);
            String err = checkFacet(c, v, items);
            if (err != null) {
                return err;
            }
        }
        return null;
    }

    /**
     * The unit of length depends on the type: items for lists, octets for hexBinary (two digits
     * each) and base64Binary (decoded size), and Unicode code points otherwise, so a surrogate
     * pair counts once.
     */
    private int length(String v, int items)
    {
        if (items >= 0) {
            return items;
        }
        int p = getPrimitiveType();
        if (p == P_HEX) {
            return v.length() / 2;
        }
        if (p == P_BASE64) {
            try {
                return java.util.Base64.getDecoder().decode(v.replace(" ", "")).length;
            } catch (IllegalArgumentException e) {
                // check has already rejected undecodable base64 before any facet runs.
                return -1;
            }
        }
        return v.codePointCount(0, v.length());
    }

    private String checkFacet(Constraint c, String v, int items)
    {
        String[] vals = c.getValue();
        String f = c.getFirstValue();
        int p = getPrimitiveType();
        switch (c.getFacetType()) {
        case Constraint.LENGTH:
            // The length facets are not applied to QName or NOTATION values.
            if (p == P_QNAME || p == P_NOTATION) {
                return null;
            }
            return length(v, items) == Integer.parseInt(f) ? null
                : "'" + v + "' does not have length " + f;
        case Constraint.MIN_LENGTH:
            if (p == P_QNAME || p == P_NOTATION) {
                return null;
            }
            return length(v, items) >= Integer.parseInt(f) ? null
                : "'" + v + "' is shorter than " + f;
        case Constraint.MAX_LENGTH:
            if (p == P_QNAME || p == P_NOTATION) {
                return null;
            }
            return length(v, items) <= Integer.parseInt(f) ? null
                : "'" + v + "' is longer than " + f;
        case Constraint.PATTERN:
            // The values of one pattern facet are alternatives, and matching any one of them is
            // enough.
            for (int i = 0; i < vals.length; i++) {
                if (compile(vals[i]).matcher(v).matches()) {
                    return null;
                }
            }
            return "'" + v + "' does not match the pattern " + c;
        case Constraint.ENUMERATION:
            for (int i = 0; i < vals.length; i++) {
                // Matches by exact text or, for non-list values, by the type's own ordering, so
                // for decimal '1.0' matches the enumeration value '1'.
                if (vals[i].equals(v) || (items < 0 && compare(v, vals[i]) == 0)) {
                    return null;
                }
            }
            return "'" + v + "' is not one of the values allowed";
        case Constraint.MAX_INCLUSIVE: {
            // compare gives Integer.MIN_VALUE for values that do not order, and each bound below
            // then reports a failure.
            int r = compare(v, f);
            return r != Integer.MIN_VALUE && r <= 0 ? null : "'" + v + "' is greater than " + f;
        }
        case Constraint.MAX_EXCLUSIVE: {
            int r = compare(v, f);
            return r != Integer.MIN_VALUE && r < 0 ? null : "'" + v + "' is not less than " + f;
        }
        case Constraint.MIN_INCLUSIVE: {
            int r = compare(v, f);
            return r != Integer.MIN_VALUE && r >= 0 ? null : "'" + v + "' is less than " + f;
        }
        case Constraint.MIN_EXCLUSIVE: {
            int r = compare(v, f);
            return r != Integer.MIN_VALUE && r > 0 ? null : "'" + v + "' is not greater than " + f;
        }
        case Constraint.TOTAL_DIGITS:
        case Constraint.FRACTION_DIGITS: {
            // The digit facets apply only to decimal primitives, which include every integer
            // built-in.
            if (p != P_DECIMAL) {
                return null;
            }
            // BigDecimal cannot read a leading '+', and trailing zeros do not count. For example,
            // '12.3400' becomes 12.34 (precision 4, scale 2), and '1200' becomes 12E2 (scale -2),
            // giving 2+2=4 total digits.
            BigDecimal d = new BigDecimal(v.startsWith("+") ? v.substring(1) : v).stripTrailingZeros();
            int frac = Math.max(0, d.scale());
            int total = d.precision() - Math.min(0, d.scale());
            if (c.getFacetType() == Constraint.FRACTION_DIGITS) {
                return frac <= Integer.parseInt(f) ? null : "'" + v + "' has more than " + f + " fraction digits";
            }
            // Taking the max with frac covers values below one: 0.001 has precision 1 and scale 3,
            // so it counts as 3 digits.
            return Math.max(total, frac) <= Integer.parseInt(f) ? null : "'" + v + "' has more than " + f + " digits";
        }
        default:
            return null;
        }
    }

    /**
     * Orders two values of this type: negative, zero or positive, or Integer.MIN_VALUE when they
     * do not compare (or a value is not of the type).
     */
    int compare(String a, String b)
    {
        try {
            switch (getPrimitiveType()) {
            case P_DECIMAL:
                // BigDecimal.compareTo ignores scale, so '2.50' and '2.5' compare equal.
                return new BigDecimal(a.startsWith("+") ? a.substring(1) : a)
                    .compareTo(new BigDecimal(b.startsWith("+") ? b.substring(1) : b));
            case P_FLOAT:
            case P_DOUBLE:
                // Double.compare puts NaN above positive infinity and makes it equal to itself.
                return Double.compare(toDouble(a), toDouble(b));
            case P_DURATION: {
                Duration x = factory().newDuration(a);
                Duration y = factory().newDuration(b);
                int r = x.compare(y);
                // Durations that are only partly ordered, such as P1M against P30D, give
                // INDETERMINATE, which is reported as not comparable.
                return r == DatatypeConstants.INDETERMINATE ? Integer.MIN_VALUE : r;
            }
            case P_ANY:
            case P_STRING:
            case P_BOOLEAN:
            case P_HEX:
            case P_BASE64:
            case P_ANYURI:
            case P_QNAME:
            case P_NOTATION:
                // Types without an order can only tell equal from unequal.
                return a.equals(b) ? 0 : Integer.MIN_VALUE;
            default: {
                // Dates and times compare through XMLGregorianCalendar, which can also give
                // INDETERMINATE.
                XMLGregorianCalendar x = factory().newXMLGregorianCalendar(a);
                XMLGregorianCalendar y = factory().newXMLGregorianCalendar(b);
                int r = x.compare(y);
                return r == DatatypeConstants.INDETERMINATE ? Integer.MIN_VALUE : r;
            }
            }
        } catch (RuntimeException e) {
            // A parse failure on either value also ends up here as not comparable.
            return Integer.MIN_VALUE;
        }
    }

    private static double toDouble(String s)
    {
        // Double.parseDouble does not accept XML's INF spelling, so it is mapped here, while NaN
        // parses as written.
        if ("INF".equals(s)) {
            return Double.POSITIVE_INFINITY;
        }
        if ("-INF".equals(s)) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.parseDouble(s);
    }

    /**
     * The method is synchronized on the class, so only one factory is ever created.
     */
    static synchronized DatatypeFactory factory()
    {
        if (factory == null) {
            try {
                factory = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException e) {
                // A missing JAXP implementation becomes an unchecked error on first use.
                throw new IllegalStateException(e.toString());
            }
        }
        return factory;
    }

    /**
     * Compiled translations keyed by the XML Schema source, and it gains one entry per distinct
     * pattern.
     */
    private static final HashMap patterns = new HashMap();

    /**
     * XML name-start characters used for \i, and C_CHARS adds the further name characters used for
     * \c.
     */
    private static final String I_CHARS = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
        + "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
    private static final String C_CHARS = I_CHARS + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

    /** A Java pattern for an XML Schema regular expression (implicitly anchored at both ends). */
    static Pattern compile(String xsd)
    {
        synchronized (patterns) {
            Pattern p = (Pattern) patterns.get(xsd);
            if (p == null) {
                p = Pattern.compile(translate(xsd));
                patterns.put(xsd, p);
            }
            return p;
        }
    }

    static String translate(String xsd)
    {
        StringBuffer sb = new StringBuffer();
        int depth = 0;
        for (int i = 0; i < xsd.length(); i++) {
            char c = xsd.charAt(i);
            if (c == '\\' && i + 1 < xsd.length()) {
                char n = xsd.charAt(++i);
                if (n == 'i' || n == 'c') {
                    String set = n == 'i' ? I_CHARS : C_CHARS;
                    sb.append(depth > 0 ? set : "[" + set + "]");
                } else if (n == 'I' || n == 'C') {
                    sb.append("[^").append(n == 'I' ? I_CHARS : C_CHARS).append(']');
                } else {
                    // Every other escape, such as \d or \p{L}, is copied unchanged.
                    sb.append('\\').append(n);
                }
            } else if (c == '[') {
                depth++;
                sb.append('[');
            } else if (c == ']') {
                depth--;
                sb.append(']');
            } else if (c == '-' && depth > 0 && i + 1 < xsd.length() && xsd.charAt(i + 1) == '[') {
                // character class subtraction: [a-z-[aeiou]]
                sb.append("&&[^");
                // Skips the '[' that opens the subtracted class, since "&&[^" already opened it.
                i++;
                depth++;
            } else if ((c == '^' || c == '$') && depth == 0) {
                // XML Schema patterns have no anchors, so an unbracketed '^' or '$' is escaped to
                // stay literal.
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
