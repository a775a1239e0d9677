/*
 * A text field that accepts empty text as valid and otherwise uses the inherited validation. Both
 * constructors only forward their arguments to the superclass.
 */
package com.talrero.caffeine.text;

import com.talrero.caffeine.utils.CaffeineUtils;

public class BooleanCaffeineTextField extends CaffeineTextField
{
	public BooleanCaffeineTextField (boolean shouldAllowLargeEditor, Integer validationType)
	{
		// Passes null text, display name and validation type string, and turns on validation when
		// focus is lost.
		super(shouldAllowLargeEditor, null, validationType, null, null, true);
	}

	public BooleanCaffeineTextField (boolean shouldAllowLargeEditor, String text, Integer validationType, String displayName,
	      String validationTypeString, boolean validateOnFocusLoss)
	{
		super(shouldAllowLargeEditor, text, validationType, displayName, validationTypeString, validateOnFocusLoss);
	}

	/**
	 * Overrides <code>validateText</code> to check for an empty
	 * string and returns true if so.
	 * @see CaffeineTextField#validateText()
	 */
	@Override
	public boolean validateText () 
	{
		if (CaffeineUtils.isStringEmpty(getText()))
			return true;

		return super.validateText();
	}
}
