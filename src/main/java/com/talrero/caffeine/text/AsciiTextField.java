/*
 * A text field whose document is a ValidatingAsciiDocument built with the given maximum length,
 * and which reports rejected input by showing a formatted error that names the invalid characters.
 * The no-argument constructor passes 0.
 */
package com.talrero.caffeine.text;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.DocumentValidationErrorListener;
import com.talrero.caffeine.i18n.ValidatingAsciiDocument;
import com.talrero.caffeine.utils.FormattedException;

public class AsciiTextField extends CaffeineTextField
{
	private class AsciiValidationListener implements DocumentValidationErrorListener
	{
		public void displayValidationError (String aListOfInvalidCharacters)
		{
			String reason =
				CaffeineStrings.formatError(CaffeineErrors.INVALID_CHARACTERS_ERROR, aListOfInvalidCharacters);
			String problem = CaffeineStrings.PROBLEM_INVALID_STRING;

			FormattedException e = new FormattedException(null, problem, reason);
			ApplicationMediator.getInstance().showError(e);
		}
	}

	private ValidatingAsciiDocument asciiValidationDocument;
	private String gPreviousValue;

	public AsciiTextField ()
	{
		this(0);
	}

	public AsciiTextField (int aMaximumLength)
	{
		super();
		asciiValidationDocument = new ValidatingAsciiDocument(aMaximumLength);
		setDocument(asciiValidationDocument);
		// A length of 0 or less leaves the column count unchanged, though the document is still
		// built with that value.
		if (aMaximumLength > 0)
			setColumns(aMaximumLength);
		asciiValidationDocument.addErrorListener(new AsciiValidationListener());
	}
}
