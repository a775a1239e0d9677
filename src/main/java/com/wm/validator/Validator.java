package com.wm.validator;

/**
 * Checks a value (or the value of a Validatable) and converts it to the type it stands for.
 */
public interface Validator
{
	/**
	 * The validators shown report bad input in the results rather than by throwing.
	 */
	public ValidationResults validate(Object value);
}
