package com.wm.util;

import com.wm.util.coder.ValuesCodable;

import java.io.Serializable;

/**
 * A qualified name: a namespace (null when there is none) and a local name. Saved by the coders
 * as a record of "namespace" and "local", which create(Values) reads back.
 */
public class QName implements ValuesCodable, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String KEY_NAMESPACE = "namespace";
    public static final String KEY_LOCAL = "local";

    private String namespace;
    private Name localName;

    /**
     * Leaves both fields null until setValues fills them.
     */
    private QName()
    {
    }

    private QName(String namespace, Name localName)
    {
        this.namespace = namespace;
        this.localName = localName;
    }

    public static QName create(String namespace, String localName)
    {
        // The local name is interned; the namespace is kept as plain text.
        return new QName(namespace, Name.create(localName));
    }

    public static QName create(Name namespace, Name localName)
    {
        // A null namespace stays null; otherwise only its text is kept.
        return new QName(namespace == null ? null : namespace.toString(), localName);
    }

    /** The name saved as a record; null for null. */
    public static QName create(Values v)
    {
        if (v == null) {
            return null;
        }
        return create(v.getString(KEY_NAMESPACE), v.getString(KEY_LOCAL));
    }

    public String getNamespace()
    {
        return namespace;
    }

    public Name getNamespaceName()
    {
        // Interns the namespace text on each call; null when there is no namespace.
        return Name.create(namespace);
    }

    public Name getLocalName()
    {
        return localName;
    }

    /** The local name as text. */
    public String getNCName()
    {
        return localName == null ? null : localName.toString();
    }

    public Values getValues()
    {
        Values v = new Values();
        v.put(KEY_NAMESPACE, namespace);
        // A null local name stays null in the record.
        v.put(KEY_LOCAL, getNCName());
        return v;
    }

    public void setValues(Values v)
    {
        namespace = v.getString(KEY_NAMESPACE);
        // Name.create gives null for a null local name.
        localName = Name.create(v.getString(KEY_LOCAL));
    }

    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        }
        if (!(o instanceof QName)) {
            return false;
        }
        QName q = (QName) o;
        // Equals is used rather than ==, so a null on either side is handled.
        return eq(namespace, q.namespace) && eq(localName, q.localName);
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode()
    {
        // Both parts null hash to 0; otherwise the namespace hash times 31 plus the local name's
        // hash.
        return (namespace == null ? 0 : namespace.hashCode() * 31) + (localName == null ? 0 : localName.hashCode());
    }

    /** "{namespace}local", or the local name alone without a namespace. */
    public String toString()
    {
        // An empty namespace prints like none, yet equals still tells "" from null. A null local
        // name prints as "null".
        return namespace == null || namespace.length() == 0 ? String.valueOf(localName)
                                                            : "{" + namespace + "}" + localName;
    }
}
