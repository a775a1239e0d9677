package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

/**
 * A reference to a named simple type: a built-in type, or one declared by a schema registered
 * for the name's namespace in the schema domain. The type is looked up when a value is checked.
 */
public class DatatypeRef extends SimpleType
{
    private final QName targetName;
    private final String schemaDomain;

    public DatatypeRef(QName targetName, String schemaDomain)
    {
        this.targetName = targetName;
        this.schemaDomain = schemaDomain;
    }

    public boolean isProxy()
    {
        return true;
    }

    public QName getTargetName()
    {
        return targetName;
    }

    public String getSchemaDomain()
    {
        return schemaDomain;
    }

    /** The type referred to, null when no registered schema declares it. */
    public SimpleType resolve()
    {
        return SchemaRegistry.resolveType(targetName, schemaDomain);
    }

    /**
     * The type is looked up on each call and not kept, so a schema registered after this reference
     * is made is used from then on; until then every value gets the not-declared message.
     */
    public String check(String value)
    {
        SimpleType t = resolve();
        if (t == null) {
            return "type " + targetName + " is not declared";
        }
        return t.check(value);
    }

    public String toString()
    {
        return "ref " + targetName;
    }
}
