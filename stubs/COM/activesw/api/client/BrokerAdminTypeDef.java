// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An editable definition of an event type or of one of its fields: its field type, and for an
 * event or structure its named fields, each a definition too; a sequence has the definition of its
 * elements. Field names are dotted paths from the event ("a.b" is field b of structure a); "[]"
 * after a name stands for the elements of that sequence ("a[].b" is field b of the structures in
 * sequence a), and setting a definition at "x[]" makes x a sequence of it.
 */
public class BrokerAdminTypeDef
{
    public static final short FIELD_TYPE_BOOLEAN = 50;
    public static final short FIELD_TYPE_BYTE = 51;
    public static final short FIELD_TYPE_CHAR = 49;
    public static final short FIELD_TYPE_DATE = 52;
    public static final short FIELD_TYPE_DECIMAL = 59;
    public static final short FIELD_TYPE_DOUBLE = 53;
    public static final short FIELD_TYPE_FLOAT = 54;
    public static final short FIELD_TYPE_INT = 55;
    public static final short FIELD_TYPE_LONG = 56;
    public static final short FIELD_TYPE_SHORT = 57;
    public static final short FIELD_TYPE_STRING = 65;
    public static final short FIELD_TYPE_UNICODE_CHAR = 58;
    public static final short FIELD_TYPE_UNICODE_STRING = 66;
    public static final short FIELD_TYPE_SEQUENCE = 129;
    public static final short FIELD_TYPE_STRUCT = 130;
    /** The field type of an event type's own definition. */
    public static final short FIELD_TYPE_EVENT = 32767;

    private String typeName;
    private short fieldType;
    private int storageType;
    private int timeToLive;
    private int validationType;
    private String description;
    private final Map fields = new LinkedHashMap();
    /** For a sequence, the definition of its elements. */
    private BrokerAdminTypeDef element;

    public BrokerAdminTypeDef(String typeName, short fieldType)
    {
        this.typeName = typeName;
        this.fieldType = fieldType;
    }

    public BrokerAdminTypeDef(short fieldType)
    {
        this(null, fieldType);
    }

    public String getTypeName()
    {
        return typeName;
    }

    public short getType()
    {
        return fieldType;
    }

    public int getStorageType()
    {
        return storageType;
    }

    public void setStorageType(int storageType)
    {
        this.storageType = storageType;
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive)
    {
        this.timeToLive = timeToLive;
    }

    public int getValidationType()
    {
        return validationType;
    }

    public void setValidationType(int validationType)
    {
        this.validationType = validationType;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    private BrokerAdminTypeDef find(String path) throws BrokerException
    {
        BrokerAdminTypeDef d = this;
        if (path == null || path.length() == 0) {
            return d;
        }
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int seq = 0;
            while (p.endsWith("[]")) {
                p = p.substring(0, p.length() - 2);
                seq++;
            }
            d = (BrokerAdminTypeDef) d.fields.get(p);
            for (int j = 0; d != null && j < seq; j++) {
                d = d.element;
            }
            if (d == null) {
                throw new BrokerException("Unknown field: " + path);
            }
        }
        return d;
    }

    public void setFieldDef(String name, BrokerAdminTypeDef def) throws BrokerException
    {
        int dot = name.lastIndexOf('.');
        BrokerAdminTypeDef parent = dot < 0 ? this : find(name.substring(0, dot));
        String field = dot < 0 ? name : name.substring(dot + 1);
        while (field.endsWith("[]")) {
            BrokerAdminTypeDef seq = new BrokerAdminTypeDef(FIELD_TYPE_SEQUENCE);
            seq.element = def;
            def = seq;
            field = field.substring(0, field.length() - 2);
        }
        parent.fields.put(field, def);
    }

    /**
     * The names of the fields of the structure at the path (null or "" for the event), each
     * relative to it: its full name is the path, '.', the name.
     */
    public String[] getFieldNames(String structName) throws BrokerException
    {
        BrokerAdminTypeDef d = find(structName);
        return (String[]) d.fields.keySet().toArray(new String[d.fields.size()]);
    }

    public short getFieldType(String name) throws BrokerException
    {
        return find(name).fieldType;
    }

    public BrokerAdminTypeDef getFieldDef(String name) throws BrokerException
    {
        return find(name);
    }
}
