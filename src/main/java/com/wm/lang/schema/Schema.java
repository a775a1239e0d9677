package com.wm.lang.schema;

/**
 * A schema: a set of named types, owned by the namespace node that holds it.
 */
public interface Schema
{
    /** The namespace URI the schema's names are in, null for none. */
    public String getTargetNamespace();

    /** The simple type the schema declares under a local name, null when there is none. */
    public SimpleType getSimpleType(String ncName);
}
