package com.wm.lang.ns;

import com.wm.lang.schema.ContentType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A field of a record (document type or signature): its name, type, dimensions and the
 * constraints a pipeline value is held to. Records (NSRecord) and record references (NSRecordRef)
 * are fields too. The definition is kept as the Values getValues gives and create reads.
 */
public class NSField extends NSNode
{
    public static final NSType TYPE = NSType.create("field");

    /**
     * The codes index TYPE_NAMES. Code 0 is "unknown" and has no constant, so a new code needs its
     * name at the same index there.
     */
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECREF = 4;

    /**
     * getMax treats every dimension above 0 alike, so an array and a table both count as
     * unbounded.
     */
    public static final int DIM_SCALAR = 0;
    public static final int DIM_ARRAY = 1;
    public static final int DIM_TABLE = 2;

    /** The names of the field types, indexed by type. */
    public static final String[] TYPE_NAMES = {"unknown", "string", "record", "object", "recref"};

    static final String KEY_NAME = "field_name";
    static final String KEY_FIELD_TYPE = "field_type";
    static final String KEY_DIM = "field_dim";
    static final String KEY_OPT = "field_opt";
    static final String KEY_NILLABLE = "nillable";
    static final String KEY_OPTIONS = "field_options";
    static final String KEY_WRAPPER = "wrapper_type";
    static final String KEY_XMLNS = "xml_namespace";
    static final String KEY_SCHEMA_TYPE = "schema_type";
    static final String KEY_ENCODING = "encoding_style";
    static final String KEY_SOAP_ARRAY = "soap_array";

    protected String name;
    protected int type;
    protected int dimensions;
    protected boolean optional;
    /**
     * Nillable unless a definition says exactly "false"; see setValues.
     */
    protected boolean nillable = true;
    protected String[] stringOptions;
    protected int javaWrapperType;
    protected Name xmlNamespace;
    protected QName schemaTypeName;
    protected ContentType contentType;
    protected String encodingStyle;
    protected boolean soapArrayEncodingUsed;
    protected NSRecord parent;

    public NSField(Namespace ns)
    {
        super(ns);
    }

    public NSField(Namespace ns, String name, int type, int dimensions)
    {
        super(ns);
        this.name = name;
        this.type = type;
        this.dimensions = dimensions;
    }

    /**
     * Makes the field a definition describes: a record, a record reference or a plain field.
     */
    public static NSField create(Namespace ns, Values v)
    {
        // A missing definition gives no field, not an empty one.
        if (v == null)
            return null;
        NSField f;
        // A missing or unknown type name falls to a plain field, and so does "object"; only record
        // and recref get their own classes.
        switch (typeOf(v.getString(KEY_FIELD_TYPE)))
        {
            case FIELD_RECORD:
                f = new NSRecord(ns);
                break;
            case FIELD_RECREF:
                f = new NSRecordRef(ns);
                break;
            default:
                f = new NSField(ns);
        }
        // Runs after construction, so a subclass that overrides setValues reads its own keys here.
        f.setValues(v);
        return f;
    }

    static int typeOf(String s)
    {
        // Starts at 1 so "unknown" never matches. Null and unmatched names give FIELD_STRING:
        // "recref" gives 4, "unknown" and "x" give 1.
        if (s != null)
            for (int i = 1; i < TYPE_NAMES.length; i++)
                if (TYPE_NAMES[i].equals(s))
                    return i;
        return FIELD_STRING;
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getType()
    {
        return type;
    }

    public String getTypeName()
    {
        // A code outside the table is written as "unknown", which typeOf reads back as
        // FIELD_STRING.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : TYPE_NAMES[0];
    }

    public int getDimensions()
    {
        return dimensions;
    }

    public void setDimensions(int dim)
    {
        dimensions = dim;
    }

    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    public boolean isNillable()
    {
        return nillable;
    }

    public void setNillable(boolean nillable)
    {
        this.nillable = nillable;
    }

    /** The values a string field may take; null for any. */
    public String[] getStringOptions()
    {
        return stringOptions;
    }

    public void setStringOptions(String[] options)
    {
        stringOptions = options;
    }

    /** The Java type an object field holds; 0 when not set. */
    public int getJavaWrapperType()
    {
        return javaWrapperType;
    }

    public void setJavaWrapperType(int t)
    {
        javaWrapperType = t;
    }

    public Name getXmlNamespace()
    {
        return xmlNamespace;
    }

    public void setXmlNamespace(Name ns)
    {
        xmlNamespace = ns;
    }

    public QName getSchemaTypeName()
    {
        return schemaTypeName;
    }

    public void setSchemaTypeName(QName q)
    {
        schemaTypeName = q;
    }

    public ContentType getContentType()
    {
        return contentType;
    }

    public void setContentType(ContentType ct)
    {
        contentType = ct;
    }

    public String getEncodingStyle()
    {
        return encodingStyle;
    }

    public void setEncodingStyle(String style)
    {
        encodingStyle = style;
    }

    public boolean isSoapArrayEncodingUsed()
    {
        return soapArrayEncodingUsed;
    }

    public void setSoapArrayEncodingUsed(boolean b)
    {
        soapArrayEncodingUsed = b;
    }

    /** Schema wildcard mode: 0 for a field that is not a wildcard. */
    public int anyMode()
    {
        return 0;
    }

    public String anyModeName()
    {
        return "none";
    }

    public String getAnyURIList()
    {
        return null;
    }

    /** Whether the field is a wildcard taking elements of the namespace; never for plain fields. */
    public boolean isAny(String namespaceURI)
    {
        // This base ignores namespaceURI and goes by anyMode alone.
        return anyMode() != 0;
    }

    /** The fewest occurrences: 0 for an optional field, else 1. */
    public int getMin()
    {
        return optional ? 0 : 1;
    }

    /** The most occurrences: -1 (unbounded) for a list, else 1. */
    public int getMax()
    {
        return dimensions > 0 ? -1 : 1;
    }

    /** XML attributes are kept as fields named "@name". */
    public boolean isAttribute()
    {
        return name != null && name.startsWith("@");
    }

    /** The text of an XML element is kept as the field "*body". */
    public boolean isText()
    {
        return "*body".equals(name);
    }

    public NSRecord getParentRecord()
    {
        return parent;
    }

    public void setParent(NSRecord parent)
    {
        this.parent = parent;
    }

    /**
     * The field's place within its top record: "/a/b" for the field b of the record field a. The
     * top record's own path is "".
     */
    public String getPath()
    {
        // Example: top record R holds record field a, which holds b. R gives "", a gives "/a", and
        // b gives "/a/b".
        if (parent == null)
            return "";
        return parent.getPath() + "/" + name;
    }

    public Values getValues()
    {
        // The base writes the node type, name, package, comment, hints and universal name first.
        Values v = super.getValues();
        v.put(KEY_NAME, name);
        v.put(KEY_FIELD_TYPE, getTypeName());
        // Numbers and flags are written as text; setValues parses them back.
        v.put(KEY_DIM, Integer.toString(dimensions));
        v.put(KEY_OPT, optional ? "true" : "false");
        v.put(KEY_NILLABLE, nillable ? "true" : "false");
        // Unset parts are left out, and setValues then reads them back as unset.
        if (stringOptions != null)
            v.put(KEY_OPTIONS, stringOptions);
        if (javaWrapperType != 0)
            v.put(KEY_WRAPPER, Integer.toString(javaWrapperType));
        if (xmlNamespace != null)
            v.put(KEY_XMLNS, xmlNamespace.toString());
        // Written as a nested Values, which setValues hands to QName.create.
        if (schemaTypeName != null)
            v.put(KEY_SCHEMA_TYPE, schemaTypeName.getValues());
        if (encodingStyle != null)
            v.put(KEY_ENCODING, encodingStyle);
        if (soapArrayEncodingUsed)
            v.put(KEY_SOAP_ARRAY, "true");
        return v;
    }

    /** Reads what getValues writes. */
    public void setValues(Values v)
    {
        if (v == null)
            return;
        setNodeBase(v);
        name = v.getString(KEY_NAME);
        type = typeOf(v.getString(KEY_FIELD_TYPE));
        dimensions = v.getInt(KEY_DIM, 0);
        // The two flags default oppositely. Optional only for exactly "true"; nillable unless
        // exactly "false". A definition with neither key gives a required, nillable field.
        optional = "true".equals(v.getString(KEY_OPT));
        nillable = !"false".equals(v.getString(KEY_NILLABLE));
        stringOptions = v.getStringArray(KEY_OPTIONS);
        javaWrapperType = v.getInt(KEY_WRAPPER, 0);
        xmlNamespace = Name.create(v.getNonEmptyString(KEY_XMLNS));
        schemaTypeName = QName.create(v.getValues(KEY_SCHEMA_TYPE));
        encodingStyle = v.getString(KEY_ENCODING);
        soapArrayEncodingUsed = "true".equals(v.getString(KEY_SOAP_ARRAY));
    }

    public String toString()
    {
        // Example: field "a" of type 1 with dimensions 2 prints "a (string[2])"; a scalar prints
        // "a (string)".
        return name + " (" + getTypeName() + (dimensions > 0 ? "[" + dimensions + "]" : "") + ")";
    }
}
