package com.wm.app.b2b.server.util.validator;

import com.wm.g11n.util.RangedNormalizer;

import java.io.UnsupportedEncodingException;

public class InputValidator {

	private static InputValidator _inputValidator = null;

	private RangedNormalizer rn = new RangedNormalizer();

	public static InputValidator getInstance()
	{
		// Lazy creation has no synchronization, so concurrent first calls may each build their own
		// instance.
		if (_inputValidator==null)
		{
			_inputValidator = new InputValidator();
		}
		return _inputValidator;
	}

	public InputValidator() {
		/*
		 *  Here we set up a RangedNormalizer that takes care of most
		 *  stupid attempts to beat the Web Input Validation.
		 */

		/*
		 * 1. Unicode characters that are equivalent to one or more other
		 *    Unicode characters, like ligatures or dipthongs
		 *    (e.g. U+0132, the Dutch ligature for "IJ") or characters that
		 *    look like Latin characters but aren't (e.g. circled and 
		 *    enclosed characters, fullwidth and halfwidth characters, etc.).
		 *    These kinds of compatibility characters are covered by the NFKC
		 *    and NFKD Unicode normalizations.
		 */ 
		rn.setMode(RangedNormalizer.MODE_NFC);

		/*
		 * 2. In some parts of the Unicode range of characters, there are
		 *    alphanumeric symbols that come in ranges. A good example is the
		 *    range of Arabic-Indic digits (e.g. "2" as associated with Arabic)
		 *    or Mathematical Alpha-Numeric symbols (U+1D7CE to U+1D7FF).
		 *    The RangedNormalizer takes care of folding these characters
		 *    into their ASCII equivalents.
		 */
		rn.setFoldDigits(true);

		/*
		 * 3. Now we need to kill what's left of the Unicode compatibility
		 *    characters. The RangedNormalizer makes this task easy...
		 */
		rn.addCompatClassByName("compat");
		rn.addCompatClassByName("final");
		rn.addCompatClassByName("font");
		rn.addCompatClassByName("initial");
		rn.addCompatClassByName("isolated");
		rn.addCompatClassByName("medial");
		rn.addCompatClassByName("narrow");
		rn.addCompatClassByName("noBreak");
		rn.addCompatClassByName("small");
		rn.addCompatClassByName("vertical");
		rn.addCompatClassByName("wide");

		/*
		 *  At this point, our RangedNormalizer should be sufficiently
		 *  configured to foil many obfuscation attempts.
		 */
	}

	public String validateAscii(String validatedString) 
	{
		// Normalization runs before the ASCII test, so folded compatibility forms and digits can
		// pass as plain ASCII while the original forms would fail.
		String normalizedString = rn.normalize(validatedString);		
		/*
		 * Now that we've gone through Unicode normalization, the only
		 * condition that remains to be checked is whether the string is
		 * (and hence each of its characters are) 7-bit ASCII or not.
		 */

		// Safety check first:
		if (normalizedString==null)
			return null;

		try 
		{
			byte[] b=normalizedString.getBytes("UTF-8");
			// The check passes only when every char encodes to a single UTF-8 byte, meaning all
			// are below U+0080. For example, "abc" gives 3 bytes for 3 chars and passes, while "é"
			// gives 2 bytes for 1 char and returns null.
			if (b.length <= normalizedString.length())
			{
			/*
			 *  In UTF-8, 7-bit ASCII characters are encoded in single octets
			 *  (= bytes), while non-ASCII characters are encoded in multiple 
			 *  packets of octets, depending on the relevant location in the
			 *  Unicode range. Therefore, if the octet array of a String is 
			 *  larger than the String itself, then obviously we have
			 *  non-ASCII characters in it. Otherwise, this String only
			 *  contains ASCII characters and may pass our input validation.
			 */
				return normalizedString;
			}

		} catch (UnsupportedEncodingException uee)	{
			/* 
			 * If we get here, then UTF-8 doesn't exist as an encoding.
			 * This should not happen with proper IS/JVM installations.
			 */
		}
		// Non-ASCII input and a missing UTF-8 encoding both end here with null.
		return null;
	}  
	
	public String validateIntegerGreaterEqualThan(String validatedIntString, int min) 
	{
		// With Integer.MAX_VALUE as the upper bound, only the lower bound can reject a parsed
		// value.
		return validateRangedInteger (validatedIntString, min, Integer.MAX_VALUE);
	}
	
	public String validateIntegerSmallerEqualThan(String validatedIntString, int max) 
	{
		return validateRangedInteger (validatedIntString, Integer.MIN_VALUE, max);
	}
	
		
	public String validateRangedInteger(String validatedIntString, int min, int max) 
	{
		String normalizedString = rn.normalize(validatedIntString);	
		// On success the normalized string is returned, not the caller's original input.
		String result = normalizedString;

		try {
			// The normalized text is parsed, so folded non-ASCII digits count as decimal digits
			// here. Out-of-range numbers, text that is not a number, and null input all end in
			// NumberFormatException and give null.
			int numberToTest = Integer.parseInt(normalizedString);
			if (numberToTest<min || numberToTest>max)
				result=null;
		}
		catch (NumberFormatException nfe)
		{
			result=null;
		}
		
		return result;
	}
	
	public int parseInteger(String intString) throws NumberFormatException 
	{
		return parseInteger(intString, 10);
	}
		
	public int parseInteger(String intString, int radix) throws NumberFormatException 
	{
		String normalizedString = rn.normalize(intString);
		// Unlike the validators, this throws NumberFormatException on bad input instead of
		// returning null.
		return Integer.parseInt(normalizedString, radix);	
	}
	
	public String normalizeString(String aString)
	{
		return rn.normalize(aString);
	}
}
