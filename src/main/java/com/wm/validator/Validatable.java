package com.wm.validator;

/**
 * Something whose value can be validated, such as a text field.
 */
public interface Validatable
{
	/**
	 * The value to check, e.g. the text of a field.
	 */
	public Object getValueToValidate();
}
