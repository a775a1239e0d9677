package com.talrero.berkeley.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *   This class provides facilities for text/object conversions and mappings
 *   for dependent classes.  These classes use this class to provide 
 *   field-level conversion services from flat text to typed objects and back.
 *
 *   Date strings are parsed by trying a fixed list of date formats in turn,
 *   including ISO_DATE_FORMAT (yyyy-MM-dd).
 *
 *   DateFormat objects for formatting can be set per object key using
 *   setDateFormat; formatDate falls back to the default format
 *   (_defaultDateFormat) when no format is set for the key.
 */
public class TypeParserFormatter
{
  /**
   *  dateFormatters maps identiefiers to formatters - used to associate
   *  disctint formats with disctint data.  This will generally be set to a
   *  VM identifier.
   */
  private static Map _dateFormatterMap = new HashMap();
  /**
   * Key of the fallback entry in _dateFormatterMap. Calling setDateFormat with any Integer equal
   * to 0 replaces the fallback.
   */
  private static Integer _defaultSource = new Integer(0);
  /**
   * Static initializers run in textual order. This field must be set before the static block below
   * and before _dateFormats, because both read it.
   */
  private static String _defaultDateFormat = new String("dd-MMM-yyyy");

  static
  {
    _dateFormatterMap.put(_defaultSource, new SimpleDateFormat(_defaultDateFormat));
  }

  // Scalar Types supported by this Formatter
  public static final String[] SCALAR_TYPES = {
                    "int",       // maps to integer
                    "double",
                    "String",
                    "Date",
                    "boolean",
                    "short",
                    "long",
                    "float",
                    // encodable ones
                    "char",
                    "byte",
                    "long"
         };

  public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";

  /**
   * Patterns are tried in this order and the first that parses wins. Reordering them can change
   * the Date produced for the same text.
   */
  private static String[] _dateFormats = {  "yyyyMMdd",
                                            "MM/dd/yyyy",
                                            _defaultDateFormat,
                                            ISO_DATE_FORMAT
                                          };

  /**
   * One extra slot holds the locale-default pattern added in the static block below.
   */
  private static DateFormat[] _dateFormatters = 
          new DateFormat[1 + _dateFormats.length];

  static
  {
    for (int i = 0; i < _dateFormats.length; i++)
    {
      _dateFormatters[i] = new SimpleDateFormat(_dateFormats[i]);
    }
    // ensure that there is a date parsing format without forcing user
    // to comply to specific standards.
    _dateFormatters[_dateFormats.length] = new SimpleDateFormat();
  }

  /**
   * Returns the live array. The formatters were built from it once at class load, so changing its
   * elements does not change parsing.
   */
  public String[] getDateFormats() {return _dateFormats; }
  public String getDefaultDateFormatString() {return _defaultDateFormat; }
  /**
   * Returns the shared instance that formatDate falls back on. Changing it changes that fallback.
   */
  public DateFormat getDefaultDateFormat() { return (DateFormat)_dateFormatterMap.get(_defaultSource); }

  // uses the set of date formatters.
  public static Date parseDateString(String value) throws ParseException
  {
    boolean succeeded = false;
    Date result = null;
    // until we succeed or run out...
    int i = 0;
    while (i < _dateFormatters.length) {
      try {
        // parse(String) needs only a leading match, so text after a valid date is ignored.
        result = _dateFormatters[i].parse(value);
        return result;
      } catch (ParseException ex) {
      }
      ++i;
    }

    if (result == null) {
      // Text that matches none of the patterns, including "", ends in a ParseException with offset
      // 0.
      throw new ParseException("Error parsing date string '" + value + "'.", 0);
    } else {
      return result;
    }
  }

  // Translates String value to specified equivalent type.
  // Calling this method you must specify type like this:
  // parseString( value, int.class )
  // parseString( value, Integer.TYPE )
  public static Object parseString(String value, Class type)
          throws NumberFormatException,  ParseException
  {
    // Null is rejected for every type, including String.
    if (value == null) {
      throw new NumberFormatException("Value of field is null");
    }
    if (type == String.class) return value;
    if (type == Integer.TYPE || type == Integer.class)
    {
      // For the numeric types an empty string gives zero. Out-of-range text, such as "300" for
      // byte, throws NumberFormatException.
      if (value.equals("")) return Integer.valueOf("0");
      else return Integer.valueOf(value);
    } else if (type == Boolean.TYPE || type == Boolean.class) {
      // Gives true only for "true" in any case, so "" and "0" both give false.
      if (value.equals("")) return Boolean.valueOf("0");
      else return Boolean.valueOf(value);
    } else if (type == Double.TYPE || type == Double.class) {
      if (value.equals("")) return Double.valueOf("0");
      else return Double.valueOf(value);
    } else if (Date.class.isAssignableFrom(type)) {
      // Unlike the numbers, an empty date string is not defaulted; it throws ParseException.
      return parseDateString (value);
    } else if (type == Long.TYPE || type == Long.class) {
      if (value.equals("")) return Long.valueOf("0");
      else return Long.valueOf(value);
    } else if (type == Float.TYPE || type == Float.class) {
      if (value.equals("")) return Float.valueOf("0");
      else return Float.valueOf(value);
    } else if (type == Short.TYPE || type == Short.class) {
      if (value.equals("")) return Short.valueOf("0");
      else return Short.valueOf(value);
    } else if (type == Byte.TYPE || type == Byte.class) {
      if (value.equals("")) return Byte.valueOf("0");
      else return Byte.valueOf(value);
      // probably not valid, but why not
    } else if (type == StringBuffer.class) {
      return new StringBuffer(value);
    } else if (type == Character.TYPE || type == Character.class) {
      // An empty string gives the char 0. Longer text keeps only its first character.
      if (value.length() > 0) {
        return new Character(value.charAt(0));
      } else { // or skip this if you want to throw an exception
        return new Character((char)0);
      }
    }
    // unsupported type
    return null;
  }

  // Sets java bean property 'fieldname' of 'obj' object to 
  // equivalent value of String (java String) setvalue.
  // It uses Java Reflection
  public static void setFieldWithString (Object obj,
            String fieldname, String setvalue)
          throws IllegalAccessException, IllegalArgumentException,
                 InvocationTargetException, NoSuchMethodException,
                 ParseException, SecurityException
  {
    // Get the obj's class.
    Class objclass = obj.getClass();

    // Get get__methods object.  It has name of get__ like getPartnerId.
    String getname = "get" + fieldname;
    // fieldname is appended as given, so it must start with a capital: "PartnerId" looks up
    // getPartnerId and setPartnerId. The getter must be public and take no parameters; an "is"
    // getter is not found.
    Method getmethod = objclass.getMethod(getname,(Class[])null);

    // It uses getting type of __ field to determine the correct datatype
    // (e.g. from Interger.TYPE to Date.class) 
    Class fieldtype = getmethod.getReturnType();

    // Finally, it obtain correct Object from String (java String) 
    // via parseString
    Object setobj = parseString(setvalue, fieldtype);
     
    // As we have known a datatype of field, we can use other methods of 
    // java Reflection (e.g. Method.invoke) to assign value.
    String setname = "set" + fieldname;
    // The setter's parameter type must be exactly the getter's return type, or
    // NoSuchMethodException is thrown.
    Method setmethod = objclass.getMethod(setname, fieldtype);
    
    // An unsupported field type parses to null. A primitive setter then fails inside invoke with
    // IllegalArgumentException.
    setmethod.invoke(obj, setobj);
  }

  /**
   * Set the format of dates from a particular VM.
   * Throws IllegalArgumentException if the format is bad.
   * source is probably the VM to which the date format is specified;
   *   it can be subsequently used to retrieve the date with the date.
   */
  public static void setDateFormat(Object source, String format) throws IllegalArgumentException
  {
    // A malformed pattern throws IllegalArgumentException here, before the map is touched.
    DateFormat formatter = new SimpleDateFormat(format);
    formatter.format(new Date()); // just for error checking
    // Sources are compared with equals, so a later call with an equal source replaces the earlier
    // format.
    _dateFormatterMap.put(source, formatter);
  }

  // fetch the date formatter for source. it will default to the default
  // if the suplied one isn't found.
  public static String formatDate(Object source, Date value)
  {
    // Unknown sources use the "dd-MMM-yyyy" fallback: a two-digit day, the short month name in the
    // default locale, and a four-digit year.
    Object found = _dateFormatterMap.get(source);
    if (found == null){
      found = _dateFormatterMap.get(_defaultSource);
    }
    DateFormat formatter = (DateFormat)found;
    return formatter.format(value);
  }

  // This method takes the user's string and maps it to a canonical type.
  // The canonical type name is appended to result and the matching class
  // is returned; when the type can't be mapped, it returns null.
  public static Class canonizeType(String type, StringBuffer result)
  {
    // Matching ignores case. The canonical name is appended rather than replacing the buffer's
    // content, so pass an empty buffer. Nothing is appended when null is returned. Plain names map
    // to primitive classes; only fully qualified java.lang names give wrapper classes.
    type = type.toLowerCase();
    if (type.equals("string") || type.equals("enum") || 
            type.equals("code") || type.equals("java.lang.string")) {
      result.append("java.lang.String");
      return String.class;
    } else if (type.equals("int") || type.equals("integer") || 
            type.equals("number")) {
      result.append("int");
      return int.class;
    } else if (type.equals("short")) {
      result.append("short");
      return short.class;
    } else if (type.equals("byte")) {
      result.append("byte");
      return byte.class;
    } else if (type.equals("char") || type.equals("character")) {
      result.append("char");
      return char.class;
    } else if (type.equals("long")) {
      result.append("long");
      return long.class;
    } else if (type.equals("float")) {
      result.append("float");
      return float.class;
    } else if (type.equals("double") || type.equals("real")) {
      result.append("double");
      return double.class;
    } else if (type.equals("bool") || type.equals("boolean")) {
      result.append("boolean");
      return boolean.class;
    } else if (type.equals("date") || type.equals("datetime") || 
      type.equals("java.lang.date")) {
      // "java.lang.date" is accepted here and maps to java.util.Date.
      result.append("java.util.Date");
      return java.util.Date.class;
    } else if (type.equals("java.lang.integer")) {
      result.append("java.lang.Integer");
      return Integer.class;
    } else if (type.equals("java.lang.short")) {
      result.append("java.lang.Short");
      return Short.class;
    } else if (type.equals("java.lang.byte")) {
      result.append("java.lang.Byte");
      return Byte.class;
    } else if (type.equals("java.lang.character")) {
      result.append("java.lang.Character");
      return Character.class;
    } else if (type.equals("java.lang.long")) {
      result.append("java.lang.Long");
      return Long.class;
    } else if (type.equals("java.lang.float")) {
      result.append("java.lang.Float");
      return Float.class;
    } else if (type.equals("java.lang.double")) {
      result.append("java.lang.Double");
      return Double.class;
    } else if (type.equals("java.lang.boolean")) {
      result.append("java.lang.Boolean");
      return Boolean.class;
    } else {
      return null;
    }
  }

  public static boolean mappingAllowed(String type1, String type2)
  {
    // Every pair is allowed; neither argument is read.
    return true;
  }
}
