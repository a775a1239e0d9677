package com.talrero.caffeine.i18n;

/** This interface definition does nothing more than define a callback
 * interface to document validation errors.
 *
 */ 
public interface DocumentValidationErrorListener{
	
	/** display the validation error String
	 * @param aValidationErrorMessage the String error message to display
	 */
	public void displayValidationError(String aValidationErrorMessage);
}
