package com.wm.soap.encoding;

import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.Base64;
import com.wm.util.QName;

/**
 * Codes the binary content of an XOP (MTOM) object inline as base64; it has no schema type of its
 * own. Byte arrays are written the same way.
 */
public class XOPObjectCoder implements ISimpleTypeCoder
{
    public boolean isSimpleTypeCoder()
    {
        return true;
    }

    public boolean isComplexTypeCoder()
    {
        return false;
    }

    public QName getSchemaType()
    {
        return null;
    }

    public String encode(Object value)
    {
        // Byte arrays go out as base64 with a line break every 76 characters; other values as
        // their String.valueOf text.
        if (value instanceof byte[])
            return new String(Base64.encode((byte[]) value));
        return String.valueOf(value);
    }

    public Object decode(String text)
    {
        // Null text decodes to no bytes; line breaks inside are skipped by the decoder.
        return Base64.decode(text == null ? new byte[0] : text.trim().getBytes());
    }
}
