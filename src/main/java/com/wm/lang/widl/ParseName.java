package com.wm.lang.widl;

/**
 * Checks of XML names as the server writes them.
 */
public class ParseName
{
    /** True for an XML name without a colon: a prefix, or a local name. */
    public static boolean isValidName(String name)
    {
        // An empty name is never valid.
        if (name == null || name.length() == 0) {
            return false;
        }
        // A digit, '-' or '.' may follow the first character but cannot start the name. For
        // example, "a1" is valid and "1a" is not.
        if (!isNameStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            // A colon is not a name character, so any name containing one is rejected here.
            if (!isNameChar(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True for a qualified name: a name, or two joined by one colon (prefix:local). */
    public static boolean isValidLongName(String name) throws WattReferenceException
    {
        // Null throws instead of returning false, unlike isValidName.
        if (name == null) {
            throw new WattReferenceException("No name to check");
        }
        // Splits at the first colon only. "a:b:c" fails because "b:c" has a colon, and ":a" fails
        // because its prefix is empty.
        int colon = name.indexOf(':');
        if (colon < 0) {
            return isValidName(name);
        }
        return isValidName(name.substring(0, colon)) && isValidName(name.substring(colon + 1));
    }

    static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_';
    }

    static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7'
            || Character.getType(c) == Character.NON_SPACING_MARK
            || Character.getType(c) == Character.COMBINING_SPACING_MARK;
    }
}
