/*
 * Converts between dates and xsd:dateTime text. encode accepts a Date or Calendar and prints its
 * fields in UTC with milliseconds. decode reads the year up to the first dash after an optional
 * minus sign and takes the other fields at fixed offsets from it. It builds a Calendar in the zone
 * the text names and returns its Date. Any RuntimeException while parsing becomes a BAD_VALUE
 * SoapCoderRuntimeException.
 */
package com.wm.soap.encoding;

import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.soap.coder.SoapConstants;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.QName;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Codes dates as xsd:dateTime in ISO 8601 form: written in UTC as yyyy-MM-ddTHH:mm:ss.SSSZ, read
 * with or without fraction and with a Z or +hh:mm zone (none is UTC).
 */
public class ISO8601DateTimeCoder implements ISimpleTypeCoder
{
    private static final QName TYPE = QName.create(SoapConstants.SCHEMA_10_NS.toString(), "dateTime");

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
        return TYPE;
    }

    public String encode(Date date)
    {
        // The fields are read in UTC, so the trailing Z is correct whatever the default time zone
        // is.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        // Calendar.MONTH counts from zero, hence the +1; years below 1000 are padded to four
        // digits.
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    public String encode(Object value)
    {
        if (value instanceof Calendar)
            return encode(((Calendar) value).getTime());
        // Any value other than a Calendar is cast to Date, so another type fails with
        // ClassCastException.
        return encode((Date) value);
    }

    public Object decode(String text)
    {
        String s = text == null ? "" : text.trim();
        try
        {
            int i = 0;
            // A leading minus sign marks a negative year; the dash search starts after it, so the
            // year may have more than four digits.
            boolean negative = s.startsWith("-");
            if (negative)
                i = 1;
            int dash = s.indexOf('-', i);
            int year = Integer.parseInt(s.substring(i, dash));
            // The month is the two characters after the year's dash and the day the two after the
            // next separator. The separators are not checked, and p then points just past the day.
            int month = Integer.parseInt(s.substring(dash + 1, dash + 3));
            int day = Integer.parseInt(s.substring(dash + 4, dash + 6));
            int p = dash + 6;
            int hour = 0, minute = 0, second = 0, millis = 0;
            if (p < s.length() && s.charAt(p) == 'T')
            {
                // The time fields sit at fixed offsets from the T, and p moves past the seconds;
                // without a T, the time is midnight.
                hour = Integer.parseInt(s.substring(p + 1, p + 3));
                minute = Integer.parseInt(s.substring(p + 4, p + 6));
                second = Integer.parseInt(s.substring(p + 7, p + 9));
                p += 9;
                if (p < s.length() && s.charAt(p) == '.')
                {
                    int q = p + 1;
                    while (q < s.length() && Character.isDigit(s.charAt(q)))
                        q++;
                    // The fraction is padded or cut to three digits: ".5" gives 500 ms and
                    // ".123456" gives 123 ms.
                    String frac = (s.substring(p + 1, q) + "000").substring(0, 3);
                    millis = Integer.parseInt(frac);
                    p = q;
                }
            }
            TimeZone zone = TimeZone.getTimeZone("UTC");
            // Text left over that is not Z is appended to "GMT", so "+05:30" gives GMT+05:30.
            // TimeZone falls back to GMT for an ID it cannot parse, and no zone means UTC.
            if (p < s.length() && s.charAt(p) != 'Z')
                zone = TimeZone.getTimeZone("GMT" + s.substring(p));
            Calendar c = new GregorianCalendar(zone);
            // Clearing the calendar keeps fields that are not set from taking the current time.
            c.clear();
            c.set(negative ? -year : year, month - 1, day, hour, minute, second);
            c.set(Calendar.MILLISECOND, millis);
            return c.getTime();
        }
        catch (RuntimeException e)
        {
            // A missing dash, short text or non-digits raise index or number errors here. The
            // cause is dropped, and the message names the text and dateTime.
            throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.BAD_VALUE, "", new Object[] {text, "dateTime"});
        }
    }
}
