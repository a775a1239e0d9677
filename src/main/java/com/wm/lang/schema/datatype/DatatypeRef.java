package com.wm.lang.schema.datatype;

import com.wm.util.QName;

/**
 * A reference to a named simple type as document types of the first datatype model hold it; it
 * resolves as the current model's reference does.
 */
public class DatatypeRef extends com.wm.lang.schema.datatypev2.DatatypeRef
{
    /**
     * Takes the same name and schema domain as the current model's reference and passes them on
     * unchanged.
     */
    public DatatypeRef(QName targetName, String schemaDomain)
    {
        super(targetName, schemaDomain);
    }
}
