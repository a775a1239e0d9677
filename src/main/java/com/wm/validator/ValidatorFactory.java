/*
 * Turns a type number into a new validator for that type and reads text into a value of it. Each
 * validator extends AbstractValidator, which trims the text and lets empty text pass before
 * calling validateText. Number and date validators hand their parsing to parseAll, which accepts a
 * value only when the format consumes the whole text. getValidatorInstance uses the default
 * locale. checkIfValidatorInstanceIsNumeric uses the caller's locale and only needs to know the
 * class of the validator built. Each call builds a fresh validator, so validators share no state.
 */
package com.wm.validator;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the validator for a type of value. The types are shared Integer instances, so callers may
 * compare them by reference; their numbers are also the formatter kinds of
 * com.wm.formatter.FormatFactory. Numbers and dates are read as the default locale writes them.
 */
public class ValidatorFactory
{
	public static final Integer VALIDATOR_TYPE_UNKNOWN = new Integer(-1);
	public static final Integer VALIDATOR_TYPE_NOT_VALIDATED = new Integer(0);
	public static final Integer VALIDATOR_TYPE_BYTE = new Integer(101);
	public static final Integer VALIDATOR_TYPE_CHARACTER = new Integer(102);
	public static final Integer VALIDATOR_TYPE_DOUBLE = new Integer(103);
	public static final Integer VALIDATOR_TYPE_FLOAT = new Integer(104);
	public static final Integer VALIDATOR_TYPE_INTEGER = new Integer(105);
	public static final Integer VALIDATOR_TYPE_LONG = new Integer(106);
	public static final Integer VALIDATOR_TYPE_SHORT = new Integer(107);
	public static final Integer VALIDATOR_TYPE_DATE = new Integer(108);
	public static final Integer VALIDATOR_TYPE_BOOLEAN = new Integer(109);

	/**
	 * The only instance, needed because checkIfValidatorInstanceIsNumeric is an instance method.
	 */
	private static final ValidatorFactory INSTANCE = new ValidatorFactory();

	private ValidatorFactory()
	{
	}

	public static ValidatorFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @throws IllegalArgumentException for a type that has no validator
	 */
	public static Validator getValidatorInstance(Integer validatorType)
	{
		return getValidatorInstance(validatorType, Locale.getDefault());
	}

	private static Validator getValidatorInstance(Integer validatorType, Locale locale)
	{
		// A null type becomes -1, which reaches the default branch, so null gives
		// IllegalArgumentException rather than NullPointerException.
		int type = (validatorType == null) ? VALIDATOR_TYPE_UNKNOWN.intValue() : validatorType.intValue();
		switch (type)
		{
			// The case labels are the int values of the constants above, so changing a constant's
			// number means changing its case as well.
			case 101:
				return new WholeNumberValidator(locale, Byte.MIN_VALUE, Byte.MAX_VALUE, Byte.class);
			case 107:
				return new WholeNumberValidator(locale, Short.MIN_VALUE, Short.MAX_VALUE, Short.class);
			case 105:
				return new WholeNumberValidator(locale, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.class);
			case 106:
				return new WholeNumberValidator(locale, Long.MIN_VALUE, Long.MAX_VALUE, Long.class);
			case 103:
				return new DecimalNumberValidator(locale, false);
			case 104:
				return new DecimalNumberValidator(locale, true);
			case 102:
				return new CharacterValidator();
			case 108:
				return new DateValidator(locale);
			case 109:
				return new BooleanValidator();
			default:
				// Reached for VALIDATOR_TYPE_UNKNOWN, VALIDATOR_TYPE_NOT_VALIDATED and any number
				// not listed.
				throw new IllegalArgumentException("no validator for type " + validatorType);
		}
	}

	/**
	 * Whether the type is one of the numbers (byte, short, integer, long, float, double).
	 */
	public boolean checkIfValidatorInstanceIsNumeric(Integer validatorType, Locale locale)
	{
		Validator validator;
		try
		{
			validator = getValidatorInstance(validatorType, locale);
		}
		catch (IllegalArgumentException e)
		{
			// An unknown type, or one without a validator, counts as not numeric.
			return false;
		}
		return (validator instanceof WholeNumberValidator) || (validator instanceof DecimalNumberValidator);
	}

	/**
	 * Parses the whole text with the format; null when it is not all a value.
	 */
	private static Object parseAll(java.text.Format format, String text)
	{
		ParsePosition position = new ParsePosition(0);
		Object parsed = format.parseObject(text, position);
		// For example, "12abc" read as an integer stops at index 2 of 5, so it is rejected rather
		// than read as 12.
		if (parsed == null || position.getIndex() != text.length())
		{
			return null;
		}
		return parsed;
	}

	private static class WholeNumberValidator extends AbstractValidator
	{
		private final Locale locale;
		private final long min;
		private final long max;
		private final Class numberClass;

		WholeNumberValidator(Locale locale, long min, long max, Class numberClass)
		{
			this.locale = locale;
			this.min = min;
			this.max = max;
			this.numberClass = numberClass;
		}

		protected ValidationResults validateText(String text)
		{
			NumberFormat format = NumberFormat.getIntegerInstance(locale);
			// Parsing stops at the decimal separator, so "1.5" leaves text unread and fails with a
			// format error.
			format.setParseIntegerOnly(true);
			Object parsed = parseAll(format, text);
			// The JDK's number formats return a Long when the value fits and a Double otherwise,
			// so a whole Double here is past the long range.
			if (!(parsed instanceof Long))
			{
				// A Double here is a fraction or a number too big for a long.
				if (parsed instanceof Double && !Double.isNaN(((Double) parsed).doubleValue())
					&& ((Double) parsed).doubleValue() == Math.rint(((Double) parsed).doubleValue()))
					return fail(text, VALIDATION_ERROR_OUT_OF_RANGE);
				return fail(text, VALIDATION_ERROR_FORMAT);
			}
			long value = ((Long) parsed).longValue();
			// For a byte, "200" parses as Long 200, which is above 127, so it fails as out of
			// range.
			if (value < min || value > max)
			{
				return fail(text, VALIDATION_ERROR_OUT_OF_RANGE);
			}
			// The casts cannot lose digits, because the range check above bounds the value to the
			// class.
			if (numberClass == Byte.class)
				return pass(new Byte((byte) value));
			if (numberClass == Short.class)
				return pass(new Short((short) value));
			if (numberClass == Integer.class)
				return pass(new Integer((int) value));
			return pass(new Long(value));
		}
	}

	private static class DecimalNumberValidator extends AbstractValidator
	{
		private final Locale locale;
		private final boolean isFloat;

		DecimalNumberValidator(Locale locale, boolean isFloat)
		{
			this.locale = locale;
			this.isFloat = isFloat;
		}

		protected ValidationResults validateText(String text)
		{
			// Accepts grouping and decimal separators as the locale writes them, and returns a
			// Long or a Double.
			Object parsed = parseAll(NumberFormat.getNumberInstance(locale), text);
			if (!(parsed instanceof Number))
			{
				return fail(text, VALIDATION_ERROR_FORMAT);
			}
			double value = ((Number) parsed).doubleValue();
			if (isFloat)
			{
				// A finite value above Float.MAX_VALUE, such as a 40-digit number, fails. An
				// infinite parse passes as an infinite Float.
				if (Math.abs(value) > Float.MAX_VALUE && !Double.isInfinite(value))
					return fail(text, VALIDATION_ERROR_OUT_OF_RANGE);
				return pass(new Float((float) value));
			}
			// A double has no range check: any number the format reads passes.
			return pass(new Double(value));
		}
	}

	private static class CharacterValidator extends AbstractValidator
	{
		protected ValidationResults validateText(String text)
		{
			// The text is already trimmed, so "a " passes as 'a', and "ab" fails.
			if (text.length() != 1)
			{
				return fail(text, VALIDATION_ERROR_FORMAT);
			}
			return pass(new Character(text.charAt(0)));
		}
	}

	private static class BooleanValidator extends AbstractValidator
	{
		protected ValidationResults validateText(String text)
		{
			// Only "true" or "false", in any case, pass. "yes" or "1" fail.
			if (text.equalsIgnoreCase(Boolean.TRUE.toString()))
				return pass(Boolean.TRUE);
			if (text.equalsIgnoreCase(Boolean.FALSE.toString()))
				return pass(Boolean.FALSE);
			return fail(text, VALIDATION_ERROR_FORMAT);
		}
	}

	/**
	 * Reads a date with its time, as the formatter writes it, or a date alone.
	 */
	private static class DateValidator extends AbstractValidator
	{
		private final Locale locale;

		DateValidator(Locale locale)
		{
			this.locale = locale;
		}

		protected ValidationResults validateText(String text)
		{
			// New formats are built on each call because DateFormat keeps state while parsing. The
			// first format that reads the whole text wins, and a date alone gives midnight.
			DateFormat[] formats = {
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale),
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale),
				DateFormat.getDateInstance(DateFormat.MEDIUM, locale),
				DateFormat.getDateInstance(DateFormat.SHORT, locale),
			};
			for (int i = 0; i < formats.length; i++)
			{
				// Strict parsing rejects dates such as February 30 instead of rolling them into
				// March.
				formats[i].setLenient(false);
				Object parsed = parseAll(formats[i], text);
				if (parsed instanceof Date)
				{
					return pass(parsed);
				}
			}
			return fail(text, VALIDATION_ERROR_FORMAT);
		}
	}
}
