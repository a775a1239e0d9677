package com.wm.lang.schema.datatype;

import com.wm.lang.schema.SimpleType;

/**
 * A reference to a simple type of a schema registered in a schema domain.
 */
public class DatatypeRef extends SimpleType
{
    protected String schemaDomain;

    public DatatypeRef(String schemaDomain)
    {
        this.schemaDomain = schemaDomain;
    }

    public String getSchemaDomain()
    {
        return schemaDomain;
    }
}
