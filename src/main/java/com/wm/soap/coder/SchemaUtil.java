package com.wm.soap.coder;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.QName;

/** Maps the schema types of fields to the types the coders know. */
public class SchemaUtil
{
    /**
     * The built-in primitive type a simple type derives from, when the registry has a coder for
     * it; else xsd:string.
     */
    public static QName computeCoderPrimitiveType(SimpleType type, EncodingRegistry er)
    {
        if (type instanceof Datatype)
        {
            QName q = ((Datatype) type).getPrimitiveQName();
            // A primitive type with no coder here, or a null registry, falls back to xsd:string,
            // so the value stays text.
            if (q != null && er != null && er.getTypeCoder(q) != null)
                return q;
        }
        return SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;
    }
}
