package com.wm.formatter;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the formatter for a kind of value, in a locale. The kinds are numbered as the validator
 * types are: 101 Byte, 102 Character, 103 Double, 104 Float, 105 Integer, 106 Long, 107 Short,
 * 108 Date, 109 Boolean.
 */
public class FormatFactory
{
	public static final int FORMAT_TYPE_BYTE = 101;
	public static final int FORMAT_TYPE_CHARACTER = 102;
	public static final int FORMAT_TYPE_DOUBLE = 103;
	public static final int FORMAT_TYPE_FLOAT = 104;
	public static final int FORMAT_TYPE_INTEGER = 105;
	public static final int FORMAT_TYPE_LONG = 106;
	public static final int FORMAT_TYPE_SHORT = 107;
	public static final int FORMAT_TYPE_DATE = 108;
	public static final int FORMAT_TYPE_BOOLEAN = 109;

	/**
	 * @throws IllegalArgumentException for a kind that has no formatter
	 */
	public static UiFormatter getFormatterInstance(int formatType, Locale locale)
	{
		// Byte, Short, Integer and Long share the integer format; the class passed in decides
		// which values each formatter accepts.
		switch (formatType)
		{
			case FORMAT_TYPE_BYTE:
				return new TypedFormatter(Byte.class, NumberFormat.getIntegerInstance(locale));
			case FORMAT_TYPE_SHORT:
				return new TypedFormatter(Short.class, NumberFormat.getIntegerInstance(locale));
			case FORMAT_TYPE_INTEGER:
				return new TypedFormatter(Integer.class, NumberFormat.getIntegerInstance(locale));
			case FORMAT_TYPE_LONG:
				return new TypedFormatter(Long.class, NumberFormat.getIntegerInstance(locale));
			case FORMAT_TYPE_FLOAT:
				return new TypedFormatter(Float.class, createDecimalFormat(locale));
			case FORMAT_TYPE_DOUBLE:
				return new TypedFormatter(Double.class, createDecimalFormat(locale));
			case FORMAT_TYPE_DATE:
				// Medium date and time in the locale, in the JVM's default time zone.
				return new TypedFormatter(Date.class, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale));
			case FORMAT_TYPE_CHARACTER:
				return new TypedFormatter(Character.class, null);
			case FORMAT_TYPE_BOOLEAN:
				return new TypedFormatter(Boolean.class, null);
			default:
				throw new IllegalArgumentException("no formatter for type " + formatType);
		}
	}

	/**
	 * A decimal format that keeps every digit a float or double has.
	 */
	private static NumberFormat createDecimalFormat(Locale locale)
	{
		NumberFormat format = NumberFormat.getNumberInstance(locale);
		// 340 fraction digits cover the smallest double, about 4.9E-324, so no digit is rounded
		// away.
		format.setMaximumFractionDigits(340);
		return format;
	}

	/**
	 * Formats values of one class, with a java.text format or, where there is none, as
	 * toString() writes them.
	 */
	private static class TypedFormatter implements UiFormatter
	{
		private final Class valueClass;
		private final java.text.Format format;

		TypedFormatter(Class valueClass, java.text.Format format)
		{
			this.valueClass = valueClass;
			this.format = format;
		}

		/**
		 * Synchronized because java.text formats keep state and one instance serves every caller.
		 */
		public synchronized String format(Object value) throws ParseException
		{
			// Null is never an instance, so a null value is rejected here too.
			if (!valueClass.isInstance(value))
			{
				throw new ParseException("not a " + valueClass.getName() + ": " + value, 0);
			}
			if (format == null)
			{
				return value.toString();
			}
			if (value instanceof Float)
			{
				// Goes through the float's own text so widening adds no digits: 0.1f gives 0.1,
				// not 0.10000000149011612.
				return format.format(Double.valueOf(value.toString()));
			}
			return format.format(value);
		}
	}
}
