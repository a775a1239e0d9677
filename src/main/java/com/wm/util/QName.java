package com.wm.util;

import com.wm.util.coder.ValuesCodable;

/**
 * A qualified name: a namespace name (null for none) and a local name. Kept as a record with the
 * keys "namespace" and "local" when stored; having no public no-argument constructor, it reads
 * back from a coder as that record.
 */
public class QName implements ValuesCodable
{
    public static final String KEY_NAMESPACE = "namespace";
    public static final String KEY_LOCAL = "local";

    private Name namespace;
    private Name local;

    protected QName(Name namespace, Name local)
    {
        this.namespace = namespace;
        this.local = local;
    }

    public static QName create(Name namespace, Name local)
    {
        if (local == null)
            return null;
        if (namespace != null && namespace.length() == 0)
            namespace = null;
        return new QName(namespace, local);
    }

    public static QName create(String namespace, String local)
    {
        return create(Name.create(namespace), Name.create(local));
    }

    public static QName create(String namespace, Name local)
    {
        return create(Name.create(namespace), local);
    }

    public static QName create(Name namespace, String local)
    {
        return create(namespace, Name.create(local));
    }

    /** Reads the form getValues writes; null when there is no local name. */
    public static QName create(Values v)
    {
        if (v == null)
            return null;
        return create(v.getString(KEY_NAMESPACE), v.getString(KEY_LOCAL));
    }

    public Name getNamespaceName()
    {
        return namespace;
    }

    public String getNamespace()
    {
        return namespace == null ? null : namespace.toString();
    }

    public Name getLocalName()
    {
        return local;
    }

    public String getNCName()
    {
        return local.toString();
    }

    public Values getValues()
    {
        Values v = new Values();
        if (namespace != null)
            v.put(KEY_NAMESPACE, namespace.toString());
        v.put(KEY_LOCAL, local.toString());
        return v;
    }

    public void setValues(Values v)
    {
        namespace = Name.create(v.getNonEmptyString(KEY_NAMESPACE));
        local = Name.create(v.getString(KEY_LOCAL));
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof QName))
            return false;
        QName q = (QName) o;
        return local.equals(q.local) && (namespace == null ? q.namespace == null : namespace.equals(q.namespace));
    }

    public int hashCode()
    {
        return local.hashCode() ^ (namespace == null ? 0 : namespace.hashCode());
    }

    /** "{namespace}local", or the local name alone. */
    public String toString()
    {
        return namespace == null ? local.toString() : "{" + namespace + "}" + local;
    }
}
