package com.wm.app.b2b.server.audit;

import com.wm.app.b2b.server.resources.AuditDecodeBundle;
import com.wm.data.IDataCursor;

/**
 * AuditUtils is a utility object used by the various loggers to convert
 * various audit values to/from strings.
 */
public class AuditUtils {
  /** The decode bundle */
  private static AuditDecodeBundle _decodeTable =
    new AuditDecodeBundle();

  /**
   * Get the status as a string.
   * @param status the status value
   * @return the decoded status string
   */
  public static String getStatusAsString(int status) {
    return getDecodedString("STATUS", status);
  }

  /**
   * Get the status in a web transaction as a string.
   * @param status the status value
   * @return the decoded transaction status string
   */
  public static String getTxStatusAsString(int status) {
    return getDecodedString("TXSTATUS", status);
  }

  /**
   * Get the value as a string.
   * @param keyRoot the root of the bundle key
   * @param value the value to convert
   * @return the converted value
   */
  protected static String getDecodedString(String keyRoot, int value) {
    // Without a key root the literal text "null" is returned rather than a null reference.
    String result = "null";
    String key;
    
    if (keyRoot != null) {
      // Bundle keys are the root followed by the decimal value, so root STATUS and value 3 look up
      // "STATUS3".
      key = keyRoot + Integer.toString(value);
      result = (String)_decodeTable.handleGetObject(key);
    }

    return result;
  }

  /**
   * Replace the value of the element with the identifier (keyRoot +
   * value) with the value associated with the appropriate key in the
   * resource bundle.
   * @param cursor the data cursor
   * @param name the name of the field to convert
   * @param key the key root in the bundle
   */
  protected static void replaceValue(IDataCursor cursor, String name, String key) {
    if (cursor.first(name)) {
      int ival = 0;
      String value = (String) cursor.getValue();
      try {
        // A missing or non-numeric value leaves ival at 0, so the bundle entry for root plus "0"
        // is used.
        ival = Integer.parseInt(value);
      } catch (java.lang.NumberFormatException ex) {
      }
      cursor.setValue(getDecodedString(key, ival));
    }
  }

  /**
   * <P>
   * Replace a null value of the element with the identifier (keyRoot +
   * value) with the value associated with the appropriate key in the
   * resource bundle.
   * </P>
   * <P>
   * Null value is either null, empty string or string NULL
   * </P>
   * @param cursor the data cursor
   * @param name the name of the field to convert
   */
  protected static void replaceNullValue(IDataCursor cursor, String name) {
    if (cursor.first(name)) {
      String msg = (String) cursor.getValue();
      // Null, empty and any casing of "NULL" are all replaced by the NULLVALUE0 bundle entry;
      // other values are written back unchanged.
      if (msg == null || msg.length() == 0 || msg.equalsIgnoreCase("NULL")) {
        msg = getDecodedString("NULLVALUE", 0);
      }
      cursor.setValue(msg);
    }
  }

  /**
   * Utility to format an exception stack trace
   * @param throwable throwable to parse
   * @return exception stack trace in string format
   */
  protected static String stackTraceToString(Throwable throwable) {
    // Format follows the JVM stack trace layout: class name, message, then one tab-indented "at"
    // line per frame.
    StringBuffer out = new StringBuffer();
    out.append(throwable.getClass().getName());
    out.append(": ");
    out.append(throwable.getLocalizedMessage());
    StackTraceElement[] trace = throwable.getStackTrace();
    for (int i = 0; i < trace.length; i++) {
      out.append("\n\tat ");
      out.append(trace[i].toString());
    }
    return out.toString();
  }
}
