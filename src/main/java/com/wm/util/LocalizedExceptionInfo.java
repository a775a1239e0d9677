/*
 * Holds the bundle base name, key, source id and substitutions of a message, and turns them into
 * text only when asked, so one instance can be shown in any locale. Every constructor ends in the
 * String one, and the Class ones use the class's fully qualified name as the bundle base name. The
 * static format looks the key up and applies MessageFormat, and falls back to plain text when the
 * lookup or the formatting fails.
 */
package com.wm.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The bundle, key, source id and substitutions of a localized message, formatted on demand for a
 * locale. A bundle or key that cannot be found formats as the key followed by the substitutions.
 */
public class LocalizedExceptionInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String bundleName;
    private String bundleKey;
    private String sourceID;
    private Object[] substitutions;

    public LocalizedExceptionInfo(Class bundleClass, String bundleKey, String sourceID)
    {
        // The cast picks the Object[] constructor, because a bare null would match the String one
        // as well and the call would be ambiguous.
        this(bundleClass, bundleKey, sourceID, (Object[]) null);
    }

    public LocalizedExceptionInfo(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        this(bundleClass, bundleKey, sourceID, new Object[] { substitution });
    }

    public LocalizedExceptionInfo(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        this(bundleClass == null ? null : bundleClass.getName(), bundleKey, sourceID, substitutions);
    }

    public LocalizedExceptionInfo(String bundleName, String bundleKey, String sourceID, Object[] substitutions)
    {
        this.bundleName = bundleName;
        this.bundleKey = bundleKey;
        this.sourceID = sourceID;
        this.substitutions = substitutions;
    }

    public String getBundleName()
    {
        return bundleName;
    }

    public String getBundleKey()
    {
        return bundleKey;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public Object[] getSubstitutions()
    {
        return substitutions;
    }

    public String format()
    {
        return format(Locale.getDefault());
    }

    public String format(Locale locale)
    {
        return format(bundleName, bundleKey, substitutions, locale);
    }

    /**
     * Formats the text that bundleKey names in the bundle, with MessageFormat and the substitutions.
     */
    public static String format(String bundleName, String bundleKey, Object[] subs, Locale locale)
    {
        String text = null;
        if (bundleName != null && bundleKey != null)
        {
            try
            {
                // A null locale means the JVM default, and the MessageFormat below follows the
                // same rule, so the lookup and the formatting of numbers and dates agree.
                ResourceBundle rb = ResourceBundle.getBundle(bundleName,
                        locale == null ? Locale.getDefault() : locale);
                Object o = rb.getObject(bundleKey);
                text = o == null ? null : o.toString();
            }
            catch (MissingResourceException e)
            {
                text = null;
            }
        }
        if (text == null)
        {
            // This is the fallback when there is no bundle, no key or no resource. Key "err.x"
            // with substitutions {"a", 2} gives "err.x: a, 2", and a null key prints as "null".
            StringBuffer sb = new StringBuffer(String.valueOf(bundleKey));
            if (subs != null)
                for (int i = 0; i < subs.length; i++)
                    sb.append(i == 0 ? ": " : ", ").append(subs[i]);
            return sb.toString();
        }
        // With no substitutions the text skips MessageFormat, so any doubled quotes and braces in
        // it stay as written.
        if (subs == null || subs.length == 0)
            return text;
        try
        {
            return new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(subs);
        }
        catch (IllegalArgumentException e)
        {
            // When MessageFormat rejects the pattern or a substitution, the unformatted text is
            // returned instead of an exception.
            return text;
        }
    }

    public String toString()
    {
        return format();
    }
}
