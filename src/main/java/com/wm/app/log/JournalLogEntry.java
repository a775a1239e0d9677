package com.wm.app.log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One coded log message: the product (component) id, the facility (major) and message (minor)
 * codes, the level, the bundle its text lives in, a default text and the parameters. The text is
 * looked up when the entry is written, under the key "major.minor" (or "minor" alone when the
 * bundle's keys carry no major code); a missing bundle or key falls back to the default text, or
 * to the parameters alone.
 */
public class JournalLogEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _bundleName;
    private final String _prodId;
    private final int _major;
    private final int _minor;
    private final int _level;
    private final String _defaultText;
    /**
     * Kept as given, not copied; the text reflects the array's contents when it is formatted.
     */
    private final Object[] _parms;
    private final boolean _noMajorInKey;
    private final long _time;
    private final String _threadName;

    public JournalLogEntry(String bundleName, String prodId, int major, int minor, int level,
                           String defaultText, Object[] parms, boolean noMajorInKey)
    {
        _bundleName = bundleName;
        _prodId = prodId;
        _major = major;
        _minor = minor;
        _level = level;
        _defaultText = defaultText;
        _parms = parms;
        _noMajorInKey = noMajorInKey;
        // Time and thread are taken at construction, i.e. in the logging thread, not when the
        // entry is written.
        _time = System.currentTimeMillis();
        _threadName = Thread.currentThread().getName();
    }

    public String getBundleName() { return _bundleName; }
    public String getProductId()  { return _prodId; }
    public int getMajor()         { return _major; }
    public int getMinor()         { return _minor; }
    public int getLevel()         { return _level; }
    public String getDefaultText(){ return _defaultText; }
    public Object[] getParms()    { return _parms; }
    public long getTime()         { return _time; }
    public String getThreadName() { return _threadName; }

    /** The key of the text in the bundle: "major.minor", or "minor" alone. */
    public String getKey()
    {
        // Unpadded: major 25 and minor 1 give "25.1", or "1" alone without the major.
        return _noMajorInKey ? String.valueOf(_minor) : _major + "." + _minor;
    }

    /**
     * The message id written in front of the text, e.g. "ISS.0025.0001C": product id, major and
     * minor codes as four digits, and the level letter.
     */
    public String getMessageId()
    {
        StringBuffer sb = new StringBuffer();
        // With a null or empty product id there is no prefix and no dot, e.g. "0025.0001C".
        if (_prodId != null && _prodId.length() > 0) {
            sb.append(_prodId).append('.');
        }
        sb.append(pad4(_major)).append('.').append(pad4(_minor)).append(getLevelChar(_level));
        return sb.toString();
    }

    /** C critical, E error, W warning, I info, D for the debug levels. */
    public static char getLevelChar(int level)
    {
        switch (level) {
        case 0:  return 'C';
        case 1:  return 'E';
        case 2:  return 'W';
        case 3:  return 'I';
        // Negative levels count as critical; every level above 3 is debug.
        default: return level < 0 ? 'C' : 'D';
        }
    }

    /**
     * The text with its parameters filled in, from the bundle (through the given class loader,
     * or this class's when null) for the locale (the default one when null).
     */
    public String getText(ClassLoader loader, Locale locale)
    {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String text = null;
        if (_bundleName != null) {
            try {
                ResourceBundle rb = loader == null
                    ? ResourceBundle.getBundle(_bundleName, locale)
                    : ResourceBundle.getBundle(_bundleName, locale, loader);
                // getBundle throws MissingResourceException for a missing bundle, and getObject
                // throws it for a missing key. Non-string values are used through toString.
                Object o = rb.getObject(getKey());
                text = o == null ? null : o.toString();
            } catch (MissingResourceException e) {
                text = null;
            }
        }
        // An empty text in the bundle counts as missing.
        if (text == null || text.length() == 0) {
            text = _defaultText;
        }
        if (text == null || text.length() == 0) {
            // no text anywhere: show the parameters as they are
            StringBuffer sb = new StringBuffer();
            if (_parms != null) {
                // Parameters are joined by spaces: {"a", 5} gives "a 5". Null parameters give "".
                for (int i = 0; i < _parms.length; i++) {
                    if (i > 0) sb.append(' ');
                    sb.append(_parms[i]);
                }
            }
            return sb.toString();
        }
        // Without parameters, the text skips MessageFormat, so apostrophes and braces stay as
        // written ("can't" stays "can't").
        if (_parms == null || _parms.length == 0) {
            return text;
        }
        try {
            // A malformed pattern throws IllegalArgumentException; the unformatted text is
            // returned instead.
            return new MessageFormat(text, locale).format(_parms);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public String getMessage(ClassLoader loader, DateFormat dateFormat)
    {
        return getMessage(loader, dateFormat, null);
    }

    /**
     * The whole log line: the time (in the given format, or none when null), the message id in
     * brackets, and the text.
     */
    public String getMessage(ClassLoader loader, DateFormat dateFormat, Locale locale)
    {
        StringBuffer sb = new StringBuffer();
        if (dateFormat != null) {
            // DateFormat is not thread-safe and callers may share one instance, so it is locked
            // while formatting.
            synchronized (dateFormat) {
                sb.append(dateFormat.format(new Date(_time)));
            }
            sb.append(' ');
        }
        sb.append('[').append(getMessageId()).append("] ");
        sb.append(getText(loader, locale));
        return sb.toString();
    }

    public String toString()
    {
        // Uses this class's loader and the default locale, with no time stamp.
        return getMessage(null, null, null);
    }

    static String pad4(int n)
    {
        String s = String.valueOf(n);
        // 7 gives "0007"; 12345 stays "12345". Negative numbers are not padded: -3 gives "-3".
        if (n < 0 || s.length() >= 4) return s;
        return "0000".substring(s.length()) + s;
    }
}
