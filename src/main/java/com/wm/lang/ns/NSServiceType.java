/*
 * Holds a service's implementation type and subtype as two strings, read from or written as
 * "type/subtype". The create factories replace a null part with "unknown". Equality and hashing
 * both go by the two parts, so two instances made from the same value match in hashed collections.
 */
package com.wm.lang.ns;

/**
 * The implementation type of a service: a type ("java", "flow", "spec", ...) and a subtype
 * ("default", "unknown", ...). Its value is "type/subtype".
 */
public class NSServiceType
{
    public static final String SVC_JAVA = "java";
    public static final String SVC_FLOW = "flow";
    public static final String SVC_SPEC = "spec";
    public static final String SUBTYPE_UNKNOWN = "unknown";

    private String type;
    private String subtype;

    protected NSServiceType(String type, String subtype)
    {
        this.type = type;
        this.subtype = subtype;
    }

    /** A missing type is "unknown"; a missing subtype is "unknown". */
    public static NSServiceType create(String type, String subtype)
    {
        return new NSServiceType(type == null ? SUBTYPE_UNKNOWN : type,
                                 subtype == null ? SUBTYPE_UNKNOWN : subtype);
    }

    /** Reads "type/subtype" or a bare type. */
    public static NSServiceType create(String value)
    {
        if (value == null)
            return create(null, null);
        // Only the first slash splits the value: "flow/a/b" gives type "flow" and subtype "a/b". A
        // value with no slash gets subtype "unknown".
        int slash = value.indexOf('/');
        if (slash < 0)
            return create(value, null);
        // "java/" gives an empty subtype rather than "unknown", because substring returns "" and
        // not null.
        return create(value.substring(0, slash), value.substring(slash + 1));
    }

    public String getType()
    {
        return type;
    }

    public String getSubtype()
    {
        return subtype;
    }

    public void setSubtype(String subtype)
    {
        // Uses the same null rule as create, so the subtype reads "unknown" rather than null.
        this.subtype = subtype == null ? SUBTYPE_UNKNOWN : subtype;
    }

    public String getValue()
    {
        return type + "/" + subtype;
    }

    public boolean isJavaService()
    {
        return SVC_JAVA.equals(type);
    }

    public boolean isFlowService()
    {
        return SVC_FLOW.equals(type);
    }

    public boolean isSpecService()
    {
        return SVC_SPEC.equals(type);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof NSServiceType))
            return false;
        NSServiceType t = (NSServiceType) o;
        return type.equals(t.type) && subtype.equals(t.subtype);
    }

    /**
     * Hashing the joined value agrees with equals, which compares both parts.
     */
    public int hashCode()
    {
        return getValue().hashCode();
    }

    public String toString()
    {
        return getValue();
    }
}
