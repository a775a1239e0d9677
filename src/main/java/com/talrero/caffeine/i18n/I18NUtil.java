package com.talrero.caffeine.i18n;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.wm.g11n.text.LineBreakTextArea;
import com.wm.lang.xml.XmlUtil;
import com.wm.util.EncodingNames;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.URL;
import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * This class contains methods that involve i18n by leveraging
 * locale-sensitive functionality provided by Java.
 * <ul>
 * <li>Formats numbers (integer, double etc.) based on the default locale</li>
 * <li>Parses String to numeric values</li>
 * <li>Finds a pattern in a string based on locale specific collation rules</li>
 * </ul> 
 */
public class I18NUtil {
	/**
	 * Every formatter here is a shared static instance, and several methods change its settings
	 * for one call and then restore them. Concurrent callers can therefore observe each other's
	 * settings.
	 */
	private static NumberFormat localeNeutralNumberFormatter;
	private static NumberFormat numberFormatter = NumberFormat.getInstance();  
	private static NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat();
	private static NumberFormat integerFormatter = NumberFormat.getInstance();
	private static ResourceBundle gUiLocaleElements;

	static {
		// A locale with an empty language and country takes no regional conventions, so output
		// does not depend on the user's locale.
		localeNeutralNumberFormatter = NumberFormat.getInstance(new Locale(
				"", ""));
		// Grouping is off so that a value such as 1234567 prints as "1234567", with no separators.
		localeNeutralNumberFormatter.setGroupingUsed(false);
		percentageFormatter.setMinimumFractionDigits(2);
		percentageFormatter.setMaximumFractionDigits(2);
		// Parsing stops at the decimal separator, so "12.7" parses to 12 rather than 13.
		integerFormatter.setParseIntegerOnly(true);
		// The bundle is loaded once per class load. If it cannot be found,
		// MissingResourceException fails the class's static initialization.
		gUiLocaleElements = ResourceBundle
				.getBundle("com.talrero.caffeine.i18n.NonStringResourceBundle");
	}

	public static LineBreakTextArea createLineBreakingTextAreaAsLabel(
			String text) {
		LineBreakTextArea textArea = new LineBreakTextArea();
		textArea.setText(text);
		return (LineBreakTextArea) CaffeineUtils.decorateAsLabel(textArea);
	}

	public static ResourceBundle getUiLocaleElements() {
		return gUiLocaleElements;
	}

	public static String formatNumber(int i) {
		return integerFormatter.format(i);
	}

	/**
	 * Grouping is switched only for this call and then put back, so callers of the one-argument
	 * overload keep the formatter's existing setting.
	 */
	public static String formatNumber(int i, boolean useGrouping) {
		boolean cachedGroupingUsed = integerFormatter.isGroupingUsed();
		if (cachedGroupingUsed != useGrouping) {
			integerFormatter.setGroupingUsed(useGrouping);
			String formattedNumber = integerFormatter.format(i);
			integerFormatter.setGroupingUsed(cachedGroupingUsed);
			return formattedNumber;
		} else {
			return integerFormatter.format(i);
		}
	}

	public static String formatNumber(long i) {
		return integerFormatter.format(i);
	}

	public static String formatNumber(long i, boolean useGrouping) {
		boolean cachedGroupingUsed = integerFormatter.isGroupingUsed();
		if (cachedGroupingUsed != useGrouping) {
			integerFormatter.setGroupingUsed(useGrouping);
			String formattedNumber = integerFormatter.format(i);
			integerFormatter.setGroupingUsed(cachedGroupingUsed);
			return formattedNumber;
		} else {
			return integerFormatter.format(i);
		}
	}

	public static String formatNumber(double i) {
		return formatNumber(i, null);
	}

	public static String formatNumber(float i) {
		return numberFormatter.format(i);
	}

	public static String formatNumber(float i, boolean allowGrouping) {
		boolean cachedGroupingUsed = numberFormatter.isGroupingUsed();
		if (cachedGroupingUsed != allowGrouping) {
			numberFormatter.setGroupingUsed(allowGrouping);
			String formattedNumber = numberFormatter.format(i);
			numberFormatter.setGroupingUsed(cachedGroupingUsed);
			return formattedNumber;
		} else {
			return numberFormatter.format(i);
		}
	}

	private static String formatNumber(double i, String pattern) {
		return formatNumber(i, pattern, true);
	}

	/**
	 * A non-null pattern is applied to a copy of the shared formatter and affects only this call.
	 * A null pattern fixes the fraction to exactly two digits (1.5 becomes "1.50") for this call
	 * only.
	 */
	public static String formatNumber(double i, String pattern,
			boolean allowGrouping) {
		// The cast holds only when NumberFormat.getInstance() returns a DecimalFormat for the
		// default locale.
		DecimalFormat formatter = (DecimalFormat) numberFormatter.clone();
		if (pattern != null) {
			formatter.applyPattern(pattern);
		} else {
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
		}
		boolean cachedGroupingUsed = formatter.isGroupingUsed();
		if (cachedGroupingUsed != allowGrouping) {
			formatter.setGroupingUsed(allowGrouping);
			String formattedNumber = formatter.format(i);
			formatter.setGroupingUsed(cachedGroupingUsed);
			return formattedNumber;
		} else {
			return formatter.format(i);
		}
	}

	/**
	 * parse a given string to an int according to the default locale
	 * 
	 * @param s
	 *            the string representation of an int
	 * @return the int it represents
	 */
	public static int parseInt(String s) {
		// A null or unparseable string returns 0, which looks the same as a real "0". Use
		// strictParseInt to tell the two apart.
		try {
			return strictParseInt(s);
		} catch (ParseException e) {
			// swallow the exception and return the default
			return 0;
		}
	}

	public static int strictParseInt(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("null", 0);
		}

		// parse reads only a leading prefix, so "12abc" gives 12. Values beyond the int range are
		// narrowed by intValue().
		return integerFormatter.parse(s).intValue();
	}

	public static double strictParseDouble(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("null", 0);
		}

		// formatNumber(double, String, boolean) works on a copy, so numberFormatter keeps the
		// default locale's pattern for parsing.
		return numberFormatter.parse(s).doubleValue();
	}

	public static long strictParseLong(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("null", 0);
		}

		return integerFormatter.parse(s).longValue();
	}

	public static float strictParseFloat(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("null", 0);
		}

		return numberFormatter.parse(s).floatValue();
	}

	/**
	 * parse a given string to a short according to the default locale
	 * 
	 * @param s
	 *            the string representation of a short
	 * @return the short it represents
	 */
	public static short parseShort(String s) {
		try {
			// Unlike parseInt, a null string is not checked here. The result of shortValue() is
			// narrowed, so 70000 becomes 4464.
			return numberFormatter.parse(s).shortValue();
		} catch (ParseException e) {
			e.printStackTrace();
			return (0);
		}
	}

	/**
	 * parse a given string to a number according to the default locale
	 * 
	 * @param s
	 *            the string representation of a number
	 * @return the number it represents
	 */
	public static Number parse(String s) throws ParseException {
		return numberFormatter.parse(s);
	}

	/**
	 * @param num
	 *            to be formatted in a locale insensitive manner
	 * @return String locale-insensitive String representation of the number
	 */
	public static String getLocaleInsensitiveNumber(Number num) {
		return localeNeutralNumberFormatter.format(num);
	}

	/**
	 * method finds the encoding associated with the url passed
	 */
	public static String getEncoding(URL aUrl) throws IOException {
		// Without a detected declaration, the "UTF8" default is returned unchanged.
		if (aUrl == null) {
			throw new IllegalArgumentException("aUrl");
		}
		PushbackInputStream pushbackInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		String encoding = "UTF8";
		try {
			bufferedInputStream = new BufferedInputStream(aUrl.openStream());
			// The pushback buffer lets XmlUtil read ahead into the document's prolog and then
			// unread those bytes. Closing the outer stream also closes the BufferedInputStream and
			// the URL stream it wraps.
			pushbackInputStream = new PushbackInputStream(bufferedInputStream,
					8192);
			encoding = EncodingNames
					.getJavaName(XmlUtil.getEncodingSpec(pushbackInputStream));
		} finally {
			if (pushbackInputStream != null) {
				pushbackInputStream.close();
			}
		}
		return encoding;
	}

	private static String formatDate(Date date, String pattern) {
		return formatDate(date, pattern, TimeZone.getDefault());
	}

	private static String formatDate(Date date, String pattern, TimeZone timeZone) {
		if (pattern != null) {
			dateFormatter.applyPattern(pattern);
		}
		dateFormatter.setTimeZone(timeZone);
		return dateFormatter.format(date);
	}

	private static String formatDate(Date date, Locale locale, String pattern) {
		return formatDate(date, locale, pattern, TimeZone.getDefault());
	}

	private static String formatDate(Date date, Locale locale, String pattern, TimeZone timeZone) {
		DateFormat localeSensitiveDateFormatter = DateFormat
				.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
						locale);
		try {
			if (pattern != null) {
				((SimpleDateFormat) localeSensitiveDateFormatter)
						.applyPattern(pattern);
			}
		} catch (ClassCastException x) {
			// Reached only when the locale's formatter is not a SimpleDateFormat. In that case the
			// pattern must not be null.
			localeSensitiveDateFormatter = new SimpleDateFormat(pattern, locale);
		}
		localeSensitiveDateFormatter.setTimeZone(timeZone);
		return localeSensitiveDateFormatter.format(date);
	}

	private static int indexOf(String source, String pattern) {
		return indexOf(source, pattern, Collator.TERTIARY);
	}

	/**
	 * @param source
	 *            the <code>String</code> to be searched on
	 * @param pattern
	 *            the pattern to be checked within the <code>source</code>
	 * @param collatorStrength
	 *            strength of comparison
	 * @return the index pointing to the starting appearance of pattern in
	 *         source
	 */
	public static int indexOf(String source, String pattern, int collatorStrength) {
		return indexOf(source, pattern, collatorStrength, 0);
	}

	/**
	 * Returns the source offset just past the first complete pattern match at or after fromIndex,
	 * or -1 if there is none. After a partial match fails, scanning continues from the mismatched
	 * element without stepping back.
	 */
	private static int endingIndexOf(String source, String pattern,
			int collatorStrength, int fromIndex) {
		// A new collator is built for each call, using the default locale, not the application
		// locale. The cast assumes that locale's Collator is rule-based.
		RuleBasedCollator rbc = (RuleBasedCollator) Collator.getInstance();
		rbc.setStrength(collatorStrength);

		rbc.setDecomposition(Collator.NO_DECOMPOSITION);
		CollationElementIterator sourceIter = rbc
				.getCollationElementIterator(source);
		CollationElementIterator patternIter = rbc
				.getCollationElementIterator(pattern);
		int startMatch = -1;
		int endingIndex = -1;
		int patternElement = patternIter.next();
		int sourceElement;
		sourceIter.setOffset(fromIndex);
		for (sourceElement = sourceIter.next(); sourceElement != CollationElementIterator.NULLORDER; sourceElement = sourceIter
				.next()) {
			if (sourceElement == patternElement) {
				if (startMatch == -1) {
					// The offset after next() lies just past the first matched element, so one is
					// subtracted at the end.
					startMatch = sourceIter.getOffset();
				}
				patternElement = patternIter.next();
				if (patternElement == CollationElementIterator.NULLORDER) {
					endingIndex = sourceIter.getOffset();
					break;
				}
			} else if (startMatch != -1) {
				patternIter.reset();
				patternElement = patternIter.next();
				startMatch = -1;
			}
		}

		return endingIndex;
	}

	/**
	 * @param source
	 *            the <code>String</code> to be searched on
	 * @param pattern
	 *            the pattern to be checked within the <code>source</code>
	 * @param collatorStrength
	 *            strength of comparison
	 * @param fromIndex
	 *            the index to indicate the starting point of the search
	 * @return the index pointing to the starting appearance of pattern in
	 *         source
	 */
	private static int indexOf(String source, String pattern,
			int collatorStrength, int fromIndex) {
		RuleBasedCollator rbc = (RuleBasedCollator) Collator.getInstance();
		rbc.setStrength(collatorStrength);

		rbc.setDecomposition(Collator.NO_DECOMPOSITION);
		CollationElementIterator sourceIter = rbc
				.getCollationElementIterator(source);
		CollationElementIterator patternIter = rbc
				.getCollationElementIterator(pattern);
		int startMatch = -1;
		int patternElement = patternIter.next();
		int sourceElement;
		sourceIter.setOffset(fromIndex);
		for (sourceElement = sourceIter.next(); sourceElement != CollationElementIterator.NULLORDER; sourceElement = sourceIter
				.next()) {
			if (sourceElement == patternElement) {
				if (startMatch == -1) {
					startMatch = sourceIter.getOffset();
				}
				patternElement = patternIter.next();
				if (patternElement == CollationElementIterator.NULLORDER) {
					break;
				}
			} else if (startMatch != -1) {
				patternIter.reset();
				patternElement = patternIter.next();
				// This line makes the method accept repetitions
				sourceIter.setOffset(startMatch);
				startMatch = -1;
			}
		}

		// If the source runs out partway through a match, that partial match is not a result.
		if (sourceElement == CollationElementIterator.NULLORDER
				&& patternElement != CollationElementIterator.NULLORDER) {
			startMatch = -1;
		}

		if (startMatch != -1) {
			// the recorded offset lies just past the first matched character
			startMatch--;
		}
		return startMatch;
	}

	/**
	 * @param source
	 *            the <code>String</code> to be searched on
	 * @param pattern
	 *            the pattern to be checked within the <code>source</code>
	 * @return the index pointing to the last appearance of pattern in
	 *         source
	 */
	public static int lastIndexOf(String source, String pattern) {
		return lastIndexOf(source, pattern, Collator.TERTIARY);
	}

	/**
	 * @param source
	 *            the <code>String</code> to be searched on
	 * @param pattern
	 *            the pattern to be checked within the <code>source</code>
	 * @param collatorStrength
	 *            strength of comparison
	 * @return the index pointing to the last appearance of pattern in
	 *         source
	 */
	public static int lastIndexOf(String source, String pattern,
			int collatorStrength) {
		return lastIndexOf(source, pattern, collatorStrength, 0);
	}

	/**
	 * @param source
	 *            the <code>String</code> to be searched on
	 * @param pattern
	 *            the pattern to be checked within the <code>source</code>
	 * @param collatorStrength
	 *            strength of comparison
	 * @param fromIndex
	 *            the index to indicate the starting point of the search
	 * @return the index pointing to the last appearance of pattern in
	 *         source
	 */
	private static int lastIndexOf(String source, String pattern,
			int collatorStrength, int fromIndex) {
		int index;
		int startSearch = fromIndex;
		int mark;
		boolean found = false;

		int lastIndex = -1; 
		index = indexOf(source, pattern, collatorStrength, startSearch);
		if (index != -1) {
			found = true;
			lastIndex = index;
			while (true) {
				mark = index;
				// Each search starts one past the previous hit, so overlapping matches are
				// counted. The last hit found is returned.
				index = indexOf(source, pattern, collatorStrength, startSearch = index + 1);
				if (index == -1) {
					lastIndex = mark;
					break;
				}
				lastIndex = index;
			}

		}
		return lastIndex;
	}

	private static String replace(String source, String pattern,
			String replace, int strength) {

		if (source == null) {
			return null;
		}
		int index = indexOf(source, pattern, strength);
		if (index < 0) {
			return source;
		}
		// The match end is searched from the match start, so the result is substring(0, start),
		// then replace, then the text from the match end onward. Only the first occurrence is
		// replaced.
		int endingIndex = endingIndexOf(source, pattern, strength, index);

		return source.substring(0, index) + replace
			+ source.substring(endingIndex);

	}

	public static String replaceCaseInsensitive(
		String source, String pattern, 
		String replace) {
		
		// SECONDARY strength ignores case differences but still tells accents apart.
		return replace(source, pattern, replace, Collator.SECONDARY);
	}

	private static boolean doesDirectoryExist(String directoryName) {
		File directory = new File(directoryName);

		if (directory.exists() && directory.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * This method gets the localized directory based on the system locale of
	 * the application that is running
	 */
	public static String getDirectoryForLocale(String baseDirectory) {
		Locale defaultLocale = Locale.getDefault();
		return getDirectoryForLocale(defaultLocale, baseDirectory);
	}

	/**
	 * This method gets the localized directory based on the locale passed as
	 * param
	 */
	private static String getDirectoryForLocale(Locale locale, 
		String baseDirectory) {

		// Tries the most specific directory first (for example base/de_DE), then the language
		// alone (base/de), and then falls back to baseDirectory.
		String directoryName = baseDirectory + File.separator
				+ locale.toString();
		if (doesDirectoryExist(directoryName)) {
			return directoryName;
		}

		directoryName = baseDirectory + File.separator + locale.getLanguage();
		if (doesDirectoryExist(directoryName)) {
			return directoryName;
		}

		return baseDirectory;
	}

	public static StringLocaleSensitiveComparator getStringComparator() {
		return new StringLocaleSensitiveComparator();
	}

	public static StringLocaleSensitiveComparator getStringComparator(
			int strength) {
		return new StringLocaleSensitiveComparator(strength);
	}

	public static class StringLocaleSensitiveComparator implements Comparator {
		private Collator collator;

		/**
		 * The default strength is SECONDARY, which makes comparisons case-insensitive. The locale
		 * comes from ApplicationMediator, not Locale.getDefault().
		 */
		public StringLocaleSensitiveComparator() {
			this(
					ApplicationMediator.getInstance().getLocale(),
					Collator.SECONDARY);
		}

		private StringLocaleSensitiveComparator(int strength) {
			this(
					ApplicationMediator.getInstance().getLocale(),
					strength);
		}

		public StringLocaleSensitiveComparator(Locale locale, int strength) {
			collator = Collator.getInstance(locale);
			// With NO_DECOMPOSITION, precomposed and decomposed forms of an accented character may
			// compare as unequal.
			collator.setDecomposition(Collator.NO_DECOMPOSITION);
			collator.setStrength(strength);
		}

		/**
		 * The method compares the two <code>Object<code> passed with the
		 * <code>Collator<code> associated with the Comparator.
		 * @param o1 <code>Object<code> that is to be compared
		 * @param o2 <code>Object<code> that is to be compared
		 * @return an int of < 0 if o1 < o2, 0 if they are equal and > 0 otherwise
		 */
		public int compare(Object o1, Object o2) {
			// Collator.compare(Object, Object) casts both arguments to String, so passing anything
			// else throws ClassCastException.
			return collator.compare(o1, o2);
		}

	}

	public static void main(String[] args) {

		String source = "CCopy1";
		String pattern = "Copy";
		int index = indexOf(source, pattern);
		System.out.println("index " + index);
		int lastIndex = lastIndexOf(source, pattern);
		System.out.println("lastindex " + lastIndex);
		String eng1 = "G'day everyo everyo";
		String pattern1 = "ever";
		String germ1 = "Wie heißen Sie heißen Sie?";
		String gerpattern1 = "heissen";
		System.out.println("eng 1 " + indexOf(eng1, pattern1, Collator.SECONDARY));
		System.out.println("eng 2 " + eng1.indexOf(pattern1));
		System.out.println("germ 1 " + indexOf(germ1, gerpattern1, Collator.SECONDARY));
		System.out.println("germ 1 from index " + indexOf(germ1, gerpattern1, Collator.SECONDARY, 3));
		System.out.println("germ 1 from index " + indexOf(germ1, gerpattern1, Collator.SECONDARY, 5));
		System.out.println("germ 1 ending index " + endingIndexOf(germ1, gerpattern1, Collator.SECONDARY, 0));
		System.out.println("eng last index of from index " + lastIndexOf(eng1, pattern1, Collator.SECONDARY));
		System.out.println("germ last index of from index " + lastIndexOf(germ1, gerpattern1, Collator.SECONDARY, 3));
		System.out.println("Replace " + CaffeineStrings.replace(eng1, pattern1, "noelse"));
		System.out.println("Replace " + replaceCaseInsensitive(eng1, pattern1, "noelse"));
		System.out.println("Replace " + CaffeineStrings.replace(germ1, gerpattern1, "ßen"));
		System.out.println("Replace " + replaceCaseInsensitive(germ1, gerpattern1, "ßen"));
	}
}
