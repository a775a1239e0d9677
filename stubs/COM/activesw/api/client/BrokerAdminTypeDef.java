// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An editable definition of an event type or of one of its fields: its field type, and for an
 * event or structure its named fields, each a definition too. Field names are dotted paths from the
 * event ("a.b" is field b of structure a).
 */
public class BrokerAdminTypeDef
{
    /** The field type of an event type's own definition. */
    public static final short FIELD_TYPE_EVENT = 32767;

    private String typeName;
    private short fieldType;
    private int storageType;
    private int timeToLive;
    private int validationType;
    private String description;
    private final Map fields = new LinkedHashMap();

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
            d = (BrokerAdminTypeDef) d.fields.get(parts[i]);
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
        parent.fields.put(dot < 0 ? name : name.substring(dot + 1), def);
    }

    /** The names (full paths) of the fields of the structure at the path; null or "" for the event. */
    public String[] getFieldNames(String structName) throws BrokerException
    {
        BrokerAdminTypeDef d = find(structName);
        List l = new ArrayList();
        for (java.util.Iterator it = d.fields.keySet().iterator(); it.hasNext();) {
            String n = (String) it.next();
            l.add(structName == null || structName.length() == 0 ? n : structName + "." + n);
        }
        return (String[]) l.toArray(new String[l.size()]);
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
