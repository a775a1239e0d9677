package com.zallador.is.metadata.util;

import com.zallador.is.metadata.resources.APMessageBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * A utility class for writing to the IS log file.
 * 
 */
public class APLog
  implements APMessageKeys
{
  public static final String MSG_BUNDLE       = "com.zallador.is.metadata.resources.APMessageBundle";
  public static final String EXCEPTION_BUNDLE = "com.zallador.is.metadata.resources.APExceptionBundle";

  public static final int    AP_FAC           = 138;

  public static final int    CRITICAL         = 0;
  public static final int    ERROR            = 1;
  public static final int    WARN             = 2;
  public static final int    INFO             = 3;
  public static final int    DEBUG4           = 4;
  public static final int    DEBUG5           = 5;
  public static final int    DEBUG6           = 6;
  public static final int    DEBUG7           = 7;
  public static final int    DEBUG8           = 8;
  public static final int    DEBUG9           = 9;
  public static final int    DEBUG10          = 10;
  public static final int    DEBUG11          = 11;
  public static final int    DEBUG12          = 12;
  public static final int    DEBUG13          = 13;
  public static final int    DEBUG14          = 14;

  private static Map<String, MessageFormat> messages;

  static {
    // Formats are parsed once at class load; a malformed pattern in the bundle fails class
    // initialization.
    APMessageBundle mb = new APMessageBundle();
    messages = new TreeMap<String, MessageFormat>();
    for (Object[] field : mb.getContents()) {
      String key = field[0].toString();
      String val = field[1].toString();
      messages.put(key, new MessageFormat(val));
    }
  }

  private static int excNum;

  static {
    // Exception keys are numbered in declaration order from 9111, so inserting a constant in the
    // middle renumbers every key after it.
    excNum = 9111;
  }

  /**
   * Static initializers run in textual order, so these must stay after the block that sets excNum.
   */
  public static final String EXC_MESSAGE                     = String.valueOf(excNum++);
  public static final String EXC_MESSAGEIID                  = String.valueOf(excNum++);
  public static final String EXC_CANNOT_PUBLISH_DURING_LOAD = String.valueOf(excNum++);
  public static final String EXC_OPERATION_ALREADY_IN_PROGRESS = String.valueOf(excNum++);
  public static final String EXC_INSUFFICIENT_CONFIGURATION = String.valueOf(excNum++);
  public static final String EXC_NO_STORE = String.valueOf(excNum++);
  public static final String CANT_CREATE_CTX = String.valueOf(excNum++);
  public static final String CANT_CLOSE_CONN = String.valueOf(excNum++);
  public static final String CANT_CREATE_CFG = String.valueOf(excNum++);

  /**
   * Build the message key for the given message number in this facility.
   * 
   * @param msg
   * @return the message key
   */
  public static String string(int msg) {
    // Keys take the form facility.number, e.g. message 12 gives "138.12".
    return AP_FAC + "." + msg;
  }

  /**
   * Write a message to the log
   * 
   * @param sev
   * @param msg
   * @param args
   */
  public static void log(int sev, int msg, Object... args) {
    JournalLogger.log(msg, AP_FAC, sev, args);
  }

  /**
   * Write an critical message to the log. The message will be logged at critical
   * level for the current Facility.
   * 
   * @param msg
   *          to write to the log
   */
  public static void critical(int msg, Object... args) {
    log(CRITICAL, msg, args);
  }

  /**
   * Write an error message to the log. The message will be logged at ERROR level
   * for the current Facility.
   * 
   * @param msg
   *          to write to the log
   */
  public static void error(int msg, Object... args) {
    log(ERROR, msg, args);
  }

  /**
   * Write a warning message to the log. The message will be logged at WARN level
   * for the current Facility.
   * 
   * @param msg
   *          the message to write to the log
   */
  public static void warn(int msg, Object... args) {
    log(WARN, msg, args);
  }

  /**
   * Write an information message to the log. The message will be logged at INFO
   * level for the current Facility.
   * 
   * @param msg
   *          to write to the log
   */
  public static void info(int msg, Object... args) {
    log(INFO, msg, args);
  }

  /**
   * Write message number 2 with the given arguments to the log at debug level
   * for the current Facility.
   * 
   */
  public static void debug(Object... args) {
    // With no number, message 2 is used and all arguments fill its placeholders.
    debug(MSG_TEXT, args);
  }

  /**
   * Write a message to the log. The message will be logged at DEBUG4 level for
   * the current Facility.
   * 
   */
  public static void debug(int msg, Object... args) {
    log(DEBUG4, msg, args);
  }

  /**
   * Write message number 2 with the given arguments to the log at trace level
   * for the current Facility.
   * 
   */
  public static void trace(Object... args) {
    trace(MSG_TEXT, args);
  }

  /**
   * Write a message to the log. The message will be logged at DEBUG8 level for
   * the current Facility.
   * 
   */
  public static void trace(int msg, Object... args) {
    log(DEBUG8, msg, args);
  }

  public static String getMessage(int msgNum, Object... args) {
    return getLocalizedMessage(MSG_BUNDLE, string(msgNum), args);
  }

  public static String getExceptionMessage(String key, Object... args) {
    return getLocalizedMessage(EXCEPTION_BUNDLE, key, args);
  }

  protected static String getLocalizedMessage(String msgBundle, String msgKey, Object... args) {
    String msg = null;
    // Requires an invoke session; with no current session this dereference fails.
    Session session = InvokeState.getCurrentSession();
    Locale locale = session.getLocale();
    ResourceBundle bundle = ResourceBundle.getBundle(msgBundle, locale);
    if (bundle != null) {
      // getObject throws MissingResourceException for an unknown key, so the null checks are never
      // reached for that case.
      String format = (String) bundle.getObject(msgKey);
      if (format != null) {
        // The format is parsed on every call instead of using the cached map.
        MessageFormat mformat = new MessageFormat(format);
        msg = mformat.format(args);
      }
    }
    return msg;
  }

  /**
   * Returns a fresh Object[] copy of the arguments, or null when given a null array.
   */
  public static Object[] ary(Object... objs) {
    if (objs == null)
      return null;
    List<Object> array = new ArrayList<Object>();
    for (Object obj : objs)
      array.add(obj);
    return array.toArray();
  }
}
