package com.wm.util;

public class BrokerUtil {

    private static final byte[] EVENT_ID = {'e', 'v', 'e', 'n', 't', 'I', 'D'};

    /**
     * The string value of a field of the envelope of a broker event in its binary form: after the
     * marker "WMBE" and the type name come name, 0, value, 0 pairs, ended by a 0. Null when the
     * event has no such field.
     */
    public static String retrieveStringValue(byte[] event, byte[] fieldName)
    {
        // A marker check alone decides the form; the type name and pairs that follow are not
        // checked, and a truncated array just ends the walk early.
        if (event == null || event.length < 4 || event[0] != 'W' || event[1] != 'M' || event[2] != 'B' || event[3] != 'E') {
            return null;
        }
        int p = 4;
        while (p < event.length && event[p] != 0) {
            p++;
        }
        // Steps past the 0 ending the type name; with no such 0, p ends past the array and the
        // pair loop never runs.
        p++;
        while (p < event.length && event[p] != 0) {
            int nameEnd = p;
            while (nameEnd < event.length && event[nameEnd] != 0) {
                nameEnd++;
            }
            int valueEnd = nameEnd + 1;
            while (valueEnd < event.length && event[valueEnd] != 0) {
                valueEnd++;
            }
            // Lengths are compared first so that a longer name that only begins with fieldName,
            // such as "eventIDx" for "eventID", does not match.
            if (nameEnd - p == fieldName.length) {
                boolean same = true;
                for (int i = 0; same && i < fieldName.length; i++) {
                    same = event[p + i] == fieldName[i];
                }
                if (same) {
                    try {
                        return new String(event, nameEnd + 1, Math.min(valueEnd, event.length) - nameEnd - 1, "UTF-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                        return null;
                    }
                }
            }
            // Skips the 0 ending the value; the loop stops at the 0 of the end marker, where a
            // name would start.
            p = valueEnd + 1;
        }
        return null;
    }

    /** The id the broker gave the event (its "eventID" field), or null. */
    public static String retrieveEventID(byte[] event)
    {
        return retrieveStringValue(event, EVENT_ID);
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
