package com.wm.g11n.util;

import java.util.Locale;

/**
 * A locale policy for content processing, named by an RFC 3066 tag ("en-US"). Besides a concrete
 * locale it can stand for the user's default (""), the server's default ("$default") or the
 * neutral locale ("$null").
 */
public class iContext
{
    public static final String USER_DEFAULT = "";
    public static final String SERVER_DEFAULT = "$default";
    public static final String NEUTRAL = "$null";

    private final String tag;

    /** The user's default. */
    public iContext()
    {
        this(USER_DEFAULT);
    }

    public iContext(String rfc3066)
    {
        // Surrounding blanks are trimmed, so " en " and "en" are the same context.
        tag = rfc3066 == null ? USER_DEFAULT : rfc3066.trim();
    }

    public iContext(Locale locale)
    {
        // Locale.ROOT writes as "", so it gives the user's default, not the neutral context.
        this(locale == null ? USER_DEFAULT : locale.toString().replace('_', '-'));
    }

    /** The server's locale, as a concrete context. */
    public static iContext getDefault()
    {
        // The tag is the concrete locale, so isServerDefault is false for the result.
        return new iContext(Locale.getDefault());
    }

    public static iContext getNeutral()
    {
        return new iContext(NEUTRAL);
    }

    public boolean isUserDefault()
    {
        return USER_DEFAULT.equals(tag);
    }

    public boolean isServerDefault()
    {
        return SERVER_DEFAULT.equals(tag);
    }

    public boolean isNeutral()
    {
        return NEUTRAL.equals(tag);
    }

    /** The language of the locale the tag names ("" for none). */
    public String getLanguage()
    {
        // Resolves the policies, so the user's default yields the server's language.
        Locale l = getJavaLocale(true);
        return l == null ? "" : l.getLanguage();
    }

    /** The RFC 3066 tag of the context. */
    public String getRfc3066()
    {
        return tag;
    }

    /** True when the other context names the same locale policy. */
    public boolean matches(iContext other)
    {
        return other != null && tag.equalsIgnoreCase(other.tag);
    }

    /**
     * The Java locale of the context; the policies resolve to the server's locale (the neutral one
     * to Locale.ROOT) when resolve is set, else to null.
     */
    public Locale getJavaLocale(boolean resolve)
    {
        if (isNeutral())
            return resolve ? Locale.ROOT : null;
        if (isUserDefault() || isServerDefault())
            return resolve ? Locale.getDefault() : null;
        // "en-US" gives Locale("en", "US"); parts after the third are dropped.
        String[] p = tag.split("[-_]");
        if (p.length == 1)
            return new Locale(p[0]);
        if (p.length == 2)
            return new Locale(p[0], p[1]);
        return new Locale(p[0], p[1], p[2]);
    }

    public String toString()
    {
        return tag;
    }

    public boolean equals(Object o)
    {
        // Tags compare case-insensitively: "en-US" equals "EN-us".
        return (o instanceof iContext) && ((iContext) o).tag.equalsIgnoreCase(tag);
    }

    public int hashCode()
    {
        // Lowercased with Locale.ROOT so contexts equal regardless of case hash alike under any
        // default locale.
        return tag.toLowerCase(Locale.ROOT).hashCode();
    }
}
