package com.wm.app.b2b.server.diagnostic;

import com.wm.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiagUtil {

	protected static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss z"; //$NON-NLS-1$
	protected static SimpleDateFormat _sdf;
	protected static String _dateformat = null;

	static {

		// The configured date stamp format may be missing or invalid; formatting a date once here
		// makes either case fail now, so the fixed DATEFORMAT is used instead.
		_dateformat = Config.getProperty(null, "watt.server.dateStampFmt"); //$NON-NLS-1$
		try {
			_sdf = new SimpleDateFormat(_dateformat);
			_sdf.format(new Date(System.currentTimeMillis()));
		} catch (IllegalArgumentException | NullPointerException x) {
			_dateformat = DATEFORMAT;
			_sdf = new SimpleDateFormat(_dateformat);
		}

	}

	/**
	 * When zip is true, out must be a ZipOutputStream, otherwise a ByteArrayOutputStream; the cast
	 * fails for any other stream type.
	 */
	protected static void write(boolean zip, OutputStream out, ByteArrayOutputStream baos, String filename) throws IOException {
		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream) out;
			zipout.putNextEntry(new ZipEntry(filename));
			zipout.write(baos.toByteArray());
			zipout.closeEntry();
		} else {
			((ByteArrayOutputStream) out).write(baos.toByteArray());
		}
	}

	/**
	 * A null input gives len spaces; a negative len throws when the array is created.
	 */
	protected static String formatString(String input, int len) {
		// Pad the input with spaces to the given length, or truncate it
		char[] f = new char[len];
		for (int i = 0; i < f.length; i++) {
			f[i] = ' ';
		}
		if (input == null) {
			return new String(f);
		}
		// Appending len spaces before cutting at len both pads and truncates, e.g. "abc" with len
		// 5 gives "abc  " and "abcdefg" gives "abcde".
		String s = new String(input + new String(f));
		String r = s.substring(0, len);
		return r;
	}

	protected static String formatString(int input, int len) {
		return formatString(new Integer(input).toString(), len);
	}

	protected static String formatString(boolean input, int len) {
		return formatString(new Boolean(input).toString(), len);
	}

	/**
	 * Prints a header of the given heading, prefixed with the current date.
	 * If a SimpleDateFormat cannot be created from the configured date stamp
	 * format then the DATEFORMAT constant is used.
	 * 
	 */
	public static void printHeader(PrintWriter os, String heading) {

		if (os == null) return;

		if (heading == null) return;

		StringBuffer msg = new StringBuffer();

		// _sdf is shared by all callers and SimpleDateFormat is not thread-safe, so concurrent
		// calls can garble the date.
		msg.append(_sdf.format(new Date(System.currentTimeMillis())));
		msg.append("   ").append(heading); //$NON-NLS-1$

		// The dashed line matches the full header width, date and heading together.
		char[] line = new char[msg.length()];
		for (int i = 0; i < line.length; i++) {
			line[i] = '-';
		}

		os.println(line);
		os.println(msg.toString());
		os.println(line);
		os.println();
	}

	/**
	 * Print a sub header of the given heading. If the underline parameter
	 * is true underline the heading too.
	 * 
	 */
	public static void printSubHeader(PrintWriter os, String heading, boolean underline) {

		// Unlike printHeader, a null os is not checked here.
		if (heading == null) return;

		os.println(heading);
		if (underline) {
			char[] line = new char[heading.length()];
			for (int i = 0; i < line.length; i++) {
				line[i] = '-';
			}
			os.println(line);
		}
	}

	/**
	 * Gets the stack trace for the given exception
	 * 
	 */
	public static String getStackTrace(Throwable t) {
		CharArrayWriter chars = new CharArrayWriter();
		t.printStackTrace(new PrintWriter(chars));
		return (chars.toString());
	}

	/**
	 * Return the date for the given timestamp.
	 * 
	 */
	public static String formatDate(long timestamp) {
		return (_sdf.format(new Date(timestamp)));
	}

}
