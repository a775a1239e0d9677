package com.talrero.caffeine.i18n;

import com.wm.formatter.FormatFactory;
import com.wm.formatter.UiFormatter;

import java.util.Date;
import java.util.Locale;

/** This class is for formatting objects that may have some constrained
 * meaning, such as Byte, Integer or Date values.
 * The formatter used is chosen from the type of the object, so callers
 * can focus on what to do with the formatted data instead of how to format it.
 */
public class ConstrainedObjectFormatter{

	/** Get the string formatted for UI representation of the object theObjectToFormat,
	 * using a formatter for the default locale that matches its type.
	 * @param theObjectToFormat The object being formatted; e.g. if it's an Integer,
	 * the object will be formatted as a valid integer.
	 * @return The UI-formatted String, the object's toString() if no formatter
	 * applies or formatting fails, or null if theObjectToFormat is null.
	 */  
	public String getUiFormattedString(Object theObjectToFormat){
		// null stays null instead of becoming "null", so callers can tell that no value was given.
		if (theObjectToFormat == null) return null;
		
		UiFormatter focusLostFormatter = null;
		// The formatter follows the JVM default locale at call time, not a locale stored with the
		// object.
		Locale localToFormatTo = Locale.getDefault();
		try{
			// The numeric arguments are type codes defined by FormatFactory and must stay paired
			// with the matching types here. Subclasses such as java.sql.Timestamp also match the
			// Date branch.
			if (theObjectToFormat instanceof Byte){
		 		focusLostFormatter = FormatFactory.getFormatterInstance(101,localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.lang.Character){
				focusLostFormatter = FormatFactory.getFormatterInstance(102, localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.util.Date){
				focusLostFormatter = FormatFactory.getFormatterInstance(108, localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.lang.Double){
				focusLostFormatter = FormatFactory.getFormatterInstance(103, localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.lang.Float){
				focusLostFormatter = FormatFactory.getFormatterInstance(104, localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.lang.Integer){
				focusLostFormatter = FormatFactory.getFormatterInstance(105, localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.lang.Long){
				focusLostFormatter = FormatFactory.getFormatterInstance(106, localToFormatTo);
			}
			else if (theObjectToFormat instanceof java.lang.Short){
				focusLostFormatter = FormatFactory.getFormatterInstance(107, localToFormatTo);
			}
			else{
				// Types with no formatter fall back to toString(), the same result as a failed
				// format below.
				return theObjectToFormat.toString();
			}
			return focusLostFormatter.format(theObjectToFormat);
		}
		catch(Exception e){
			// Any formatter failure, including a null formatter from the factory, degrades to
			// toString() instead of propagating.
			return theObjectToFormat.toString();
		}
	}

}
