package com.wm.app.b2b.server.soap.attachments;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.datatypev2.Datatype;

/** Which values travel as binary attachments (MTOM) rather than inline text. */
public class AttachmentsUtil
{
    /** A string field whose schema type is (derived from) base64Binary. */
    public static boolean isBinaryField(NSField field)
    {
        // Only string fields whose content type is a schema datatype can qualify.
        if (field == null || field.getType() != NSField.FIELD_STRING)
            return false;
        if (!(field.getContentType() instanceof Datatype))
            return false;
        return "base64Binary".equals(((Datatype) field.getContentType()).getPrimitiveName());
    }

    /** Whether the text is base64 in canonical form: the base64 alphabet only, padded to a multiple of 4. */
    public static boolean isCanonical(String value)
    {
        // Null text fails, as does text whose length is not a multiple of 4.
        if (value == null || value.length() % 4 != 0)
            return false;
        int pad = 0;
        for (int i = 0; i < value.length(); i++)
        {
            // The check c < 128 limits letters and digits to ASCII.
            char c = value.charAt(i);
            if (c == '=')
            {
                // At most two '=' are allowed, only in the last two places, and nothing may follow
                // them. For example, "QQ==" passes and "Q=Q=" fails.
                if (++pad > 2 || i < value.length() - 2)
                    return false;
            }
            else if (pad > 0 || !(Character.isLetterOrDigit(c) && c < 128 || c == '+' || c == '/'))
                return false;
        }
        return true;
    }
}
