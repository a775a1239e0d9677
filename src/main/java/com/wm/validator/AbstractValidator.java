package com.wm.validator;

/**
 * Base of the validators of text: it takes the text from a Validatable, lets empty text pass
 * with no value, and hands other text to the subclass to convert. The error types are shared
 * Integer instances, so callers may compare them by reference.
 */
public abstract class AbstractValidator implements Validator
{
	/** The value to validate is not text. */
	public static final Integer VALIDATION_ERROR_VALUE_CLASS_WRONG = new Integer(1);
	/** The text is not written as a value of the type. */
	public static final Integer VALIDATION_ERROR_FORMAT = new Integer(2);
	/** The text is a number outside the range of the type. */
	public static final Integer VALIDATION_ERROR_OUT_OF_RANGE = new Integer(3);

	public ValidationResults validate(Object value)
	{
		// A Validatable is unwrapped first, so a null or blank value inside it passes just as a
		// null argument does.
		if (value instanceof Validatable)
		{
			value = ((Validatable) value).getValueToValidate();
		}
		if (value == null)
		{
			// Null passes with no converted value and no error type.
			return new ValidationResults(true, null, null);
		}
		if (!(value instanceof String))
		{
			// On this failure the results value is the object as given, not text.
			return new ValidationResults(false, value, VALIDATION_ERROR_VALUE_CLASS_WRONG);
		}
		// Trimmed before the empty check, so " 12 " is converted as "12" and whitespace alone
		// passes as empty.
		String text = ((String) value).trim();
		if (text.length() == 0)
		{
			return new ValidationResults(true, null, null);
		}
		return validateText(text);
	}

	/**
	 * Converts non-empty, trimmed text.
	 */
	protected abstract ValidationResults validateText(String text);

	protected static ValidationResults pass(Object convertedValue)
	{
		return new ValidationResults(true, convertedValue, null);
	}

	/**
	 * The value of a failure is the trimmed text, not the raw input.
	 */
	protected static ValidationResults fail(String text, Integer errorType)
	{
		return new ValidationResults(false, text, errorType);
	}
}
