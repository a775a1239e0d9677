package com.talrero.berkeley.guiutil;

import java.text.DecimalFormatSymbols;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** <p> This class can be used for any text fields which should
 	only contain numbers. The format can be:
   	<ul>
    	<li>Double or Plain Numbers
		</li>
    	<li>Numbers with or without signs.
		</li>
    	</ul> */
public class NumberDocument extends PlainDocument {
	boolean _sign, _isDouble;

 	public NumberDocument(boolean sign, boolean isDouble) {
		_sign = sign;
		_isDouble = isDouble;
	}
	public void insertString(int offset, String text, AttributeSet attributes) 
		throws BadLocationException {
		
		if (text == null) return;
		char[] insertChars = text.toCharArray();
		boolean valid = true;
		// Separators follow the default locale, so which characters are accepted can vary between
		// machines.
		DecimalFormatSymbols symb = new DecimalFormatSymbols();
		char decSeparator = symb.getDecimalSeparator();
		char thousandSep = symb.getGroupingSeparator();
		for (int i=0; i< insertChars.length; i++) {
			// Each character is checked on its own: a minus or separator is accepted anywhere and
			// any number of times, so the whole text is not guaranteed to parse.
			if (!(Character.isDigit(insertChars[i]) ||
				insertChars[i] == thousandSep ||
				(_sign && insertChars[i] == '-') ||
				(_isDouble && insertChars[i] == decSeparator)) )
				
					valid = false;
				
		}
		// An insert containing even one invalid character is rejected completely, not filtered.
		if (valid==true) super.insertString(offset, text, attributes);
 	}

}
