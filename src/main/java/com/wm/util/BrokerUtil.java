package com.wm.util;

/**
 * Rules of the message broker's document types.
 */
public class BrokerUtil
{
    private BrokerUtil()
    {
    }

    /**
     * Whether the name can name a field of a broker document type: a letter or an underscore,
     * then letters, digits and underscores.
     */
    public static boolean validateFieldName(String name)
    {
        if (name == null || name.length() == 0) {
            return false;
        }
        char c = name.charAt(0);
        if (!(Character.isLetter(c) || c == '_')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                return false;
            }
        }
        return true;
    }
}
