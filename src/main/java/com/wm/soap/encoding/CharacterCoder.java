package com.wm.soap.encoding;

import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.QName;

/** Codes a Character as its one-character text; it has no schema type of its own. */
public class CharacterCoder implements ISimpleTypeCoder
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
        // A null value gives the text "null".
        return String.valueOf(value);
    }

    public Object decode(String text)
    {
        // Null or empty text gives null; longer text keeps only its first character, e.g. "ab"
        // gives 'a'.
        return text == null || text.length() == 0 ? null : Character.valueOf(text.charAt(0));
    }
}
