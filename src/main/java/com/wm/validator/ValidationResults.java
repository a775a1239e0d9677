package com.wm.validator;

/**
 * The outcome of a validation: whether the value passed, the converted value (or, on failure,
 * the value as it was given), and on failure the kind of error.
 */
public class ValidationResults
{
	private final boolean passed;
	private final Object resultsValue;
	private final Integer validationErrorType;

	/**
	 * No checks are made here. The validators shown always pair passing with a null error type and
	 * failing with one of the error constants.
	 */
	public ValidationResults(boolean passed, Object resultsValue, Integer validationErrorType)
	{
		this.passed = passed;
		this.resultsValue = resultsValue;
		this.validationErrorType = validationErrorType;
	}

	public boolean didPass()
	{
		return passed;
	}

	public Object getResultsValue()
	{
		return resultsValue;
	}

	/**
	 * One of the AbstractValidator.VALIDATION_ERROR_ constants, or null when the value passed.
	 */
	public Integer getValidationErrorType()
	{
		return validationErrorType;
	}
}
