package com.wm.formatter;

import java.text.ParseException;

/**
 * Writes a value as the user interface shows it.
 */
public interface UiFormatter
{
	/**
	 * @throws ParseException when the value is not of the kind this formatter writes
	 */
	public String format(Object value) throws ParseException;
}
