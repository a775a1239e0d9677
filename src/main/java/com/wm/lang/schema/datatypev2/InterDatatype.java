package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

/**
 * A type derived from a type declared in another schema: its base is named, and found when a
 * value is first checked. Its own facets then apply on top of the base's.
 */
public class InterDatatype extends Datatype
{
    private final DatatypeRef baseRef;
    private final boolean anonymous;

    public InterDatatype(String name, String targetNamespace, DatatypeRef baseRef, Constraint[] facets,
                         boolean anonymous)
    {
        // The base is passed as null and found later by getBase, so a base schema registered after
        // this type is made is still picked up.
        super(name, targetNamespace, null, ATOMIC, facets, false);
        this.baseRef = baseRef;
        this.anonymous = anonymous;
    }

    /** Whether the type itself is anonymous (declared inside an element or attribute). */
    public boolean useAnonyType()
    {
        return anonymous;
    }

    public SimpleType getDataTypeRef()
    {
        return baseRef;
    }

    public QName[] getTargetNames()
    {
        return new QName[] { baseRef.getTargetName() };
    }

    public SimpleType[] getTargets()
    {
        return new SimpleType[] { baseRef };
    }

    /** The types the targets resolve to; an entry is null while its type cannot be found. */
    public SimpleType[] getTargetTypes()
    {
        return new SimpleType[] { baseRef.resolve() };
    }

    public Datatype getBase()
    {
        // The base is kept once found; while the name does not resolve to a Datatype, each call
        // looks again and the result stays null.
        if (base == null) {
            SimpleType t = baseRef.resolve();
            if (t instanceof Datatype) {
                base = (Datatype) t;
            }
        }
        return base;
    }

    public String check(String value)
    {
        // The base is resolved before anything else is checked.
        if (getBase() == null) {
            return "type " + baseRef.getTargetName() + " is not declared";
        }
        return super.check(value);
    }
}
