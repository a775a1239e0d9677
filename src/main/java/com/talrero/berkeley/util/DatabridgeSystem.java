package com.talrero.berkeley.util;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

// DatabridgeSystem contains various functions associated with the operating system
// Including functions to find the hostname in order to generate a unique process name.

public class DatabridgeSystem {

  // name of properties file in $HOME directory
  public static final String PROPERTIES_FILE_NAME = ".econnect.properties";

  private DatabridgeSystem() {}


  private static String _newLine = null; // Stores the current OS newline char

  private static boolean _inProduction = true; // are we in dev or production?
  private static boolean _headless = false; // flag to indicate if Swing components should be used

  // Flip turn off inProduction() for development testing!
  public static boolean inProduction() { return _inProduction; }
  public static void setInProduction(boolean in_production) { _inProduction=in_production;}

  // Return a class's name without the longer package name qualifier.  Example:
  //	Given an object of class com.talrero.berkeley.bridge.DataBridge, return DataBridge.
  public static String getShortClassName(Object classNameObject) {
    Class typeOfClass = classNameObject.getClass();
    return getShortClassNameFromClass(typeOfClass);
  }

  public static String getShortClassNameFromClass(Class classDescriptor) {
    String classString = classDescriptor.getName();
    return getShortClassNameFromString(classString);
  }

  public static String getShortClassNameFromString(String classString) {
    String shortClassName = classString;	// Guess that this is already short

    int lastDot = shortClassName.lastIndexOf('.');
    if(lastDot >= 0) shortClassName = shortClassName.substring(lastDot + 1);

    return shortClassName;
  }

  /**
   * Cached after first call; races only repeat the same lookup.
   */
  public static String getNewline() {
    if (_newLine == null) {
      _newLine = System.getProperty("line.separator");
      if (_newLine == null)
        _newLine = "\n";	// Fallback when the property is not set
    }
    return _newLine;
  }

  public static String dumpResultSetMetadata(ResultSet rs) {
      try {
          ResultSetMetaData rsmd = rs.getMetaData();
          StringBuffer result = new StringBuffer("ResultSet: ");
          // JDBC column indexes start at 1
          for (int i = 1; i <= rsmd.getColumnCount(); i++) {
              try {
                  result.append(rsmd.getColumnName(i));
                  result.append("(");
                  result.append(rs.getString(i));
                  result.append("),");
              } catch (SQLException e) {
                  // Do nothing except ignore this column
              }
          }

          return result.toString();
      } catch (SQLException e) {
          return "Error getting ResultSet metadata: " + e.getMessage();
      }
  }

  public static String getHostName() {
    String result = null;

    try {
    result = InetAddress.getLocalHost().getHostName();
    }

    catch (UnknownHostException e) {
      result = "unknown";
    }

    return result;
  }

  // Generate a unique enough process name based on the hostname and prefix supplied
  // Note the is unique rather than secure
  public static String generateUniqueProcessName(String prefix) {
    if (prefix != null) {
      // Uniqueness comes from the UID; the host name only separates machines.
      return (prefix + getHostName() + new UID().toString());
    }
    else {
      return(getHostName() + new UID().toString());
    }
  }


  public static String getHomeDir() {
          String res = System.getProperty("user.home");
          return res;
  }

  public static void loadPropertiesFile() {
          String propFile;
          final String homeDir = getHomeDir();
          propFile = homeDir + File.separator + PROPERTIES_FILE_NAME;

          // try-with-resources closes the stream; loaded keys override existing system properties.
          try (InputStream is = new FileInputStream(propFile)) {
                  System.getProperties().load(is);
          }
          catch (FileNotFoundException fnf) {
                  // Not an error if the properties file wasn't found!
          }
          catch (IOException ioe) {
                  System.err.println("IOException thrown while reading properties file '" + propFile + "':" + ioe);
          }
  }

  //
  // Substitute all occurrences of token in result with text.
  //
  public static int substituteText(StringBuffer result, String token, String text) {
    int matchCount = 0;
    // Matching restarts scanning after each replacement, so text containing the token is not
    // rescanned. Example: result "a\nb", token "\n", text "\n  " gives "a\n  b" and returns 1.
    for (int i = 0; i < result.length(); i++) {
      char ch = result.charAt(i);
      // token must be non-empty, since charAt(0) on an empty token throws.
      if (ch == token.charAt(0)) {
        int end = i + token.length();
        if (end <= result.length() &&
            result.substring(i, end).equals(token)) {
          ++matchCount;
          result.replace(i, end, text);
          // continue right after the inserted text
          i = i + text.length() - 1;
        }
      }
    }

    return matchCount;
  }


  public final static int PREFIX = 1;
  public final static int SUFFIX = 2;

  public static DirScanner getDirScanner(File dir, int type) {
    // DirScanner is an inner class, so an enclosing instance is needed; the private constructor is
    // reachable here.
    return new DatabridgeSystem().new DirScanner(dir, type);
  }

  /**
   * _match is set only by getFiles, so accept must not be used as a filter before getFiles has
   * been called; a type other than PREFIX or SUFFIX accepts nothing.
   */
  public class DirScanner implements FilenameFilter {
    String _match;
    int _type;
    File _dir;

    public DirScanner(File dir, int type) {
      _dir = dir;
      _type = type;
    }

    public boolean accept(File dir, String name) {
      switch (_type) {
      case DatabridgeSystem.PREFIX:
        return name.startsWith(_match);
      case DatabridgeSystem.SUFFIX:
        return name.endsWith(_match);
      default:
        return false;
      }
    }

    public File [] getFiles(String match) {
      _match = match;
      // Returns null when _dir is not a directory or cannot be read.
      return _dir.listFiles(this);
    }
  }


  /**
   * Adjacent delimiters collapse, so "a::b" with ":" yields {"a","b"}; each char of delim is its
   * own delimiter.
   */
  public static String[] parseString(String pathList, String delim) {
    StringTokenizer tok = new StringTokenizer(pathList, delim);
    String results[] = new String[tok.countTokens()];
    int count = 0;
    while (tok.hasMoreTokens()) {
      results[count++] = tok.nextToken();
    }
    return results;
  }

  // This method is like parseString, but it returns the empty string instead
  // null when the delimiter directly follows another delimiter.
  public static String[] parseStringWithEmptyValues(String pathList,
						    String delim) {
    // Returning delimiters lets empty fields be seen. Example with ",": "a,,b" yields
    // {"a","","b"}. Only a single-char delim equals a returned token, so longer delim strings are
    // not handled as empties.
    StringTokenizer tok = new StringTokenizer(pathList, delim, true);
    String currToken;
    List results = new LinkedList();

    // Algorithm: On each pass through the loop, save the current token
    // unless the current token is equal to the delimiter. If it is 
    // equal to the delimiter then save the empty string instead. Then
    // get the next token and throw away if it is equal to the delimiter
    // (this is the delimiter which is the second of two adjacent 
    // delimiters).
    while (tok.hasMoreTokens()) {
      currToken = tok.nextToken();
      if (currToken.equals(delim)) {
	results.add("");
      } else {
	results.add(currToken);
	// Consume the next token if it is a delimiter.
	if (tok.hasMoreTokens()) {
	  // The token skipped here is assumed to be the delimiter following a value; a trailing
	  // delimiter thus adds no trailing empty value.
	  tok.nextToken();
	}
      }
    }

    String [] template = new String[0];
    return (String [])results.toArray(template);
  }


  public static String[] parsePathList(String pathList) {
    return parseString(pathList, File.pathSeparator);
  }

  public static String[] parsePath(String path) {
    return parseString(path, File.separator);
  }

  public static boolean runningWin32() {
    if (File.separatorChar == '\\') {
      return true;
    }
    return false;
  }

  public static String getJavaInterpreter() {
    if (runningWin32())
        return "javaw";
    else
        return "java";
  }

  public static File getTempDirectory() {

    if (runningWin32()) {
      File f = new File("c:/temp");
      if (!f.exists()) {
        f = new File("c:/tmp");
        if (!f.exists()) {
          f = new File("/");
          if (!f.exists()) {
            return null;
          }
        }
      }
      return f;
    }
    else {
      File f = new File("/tmp");
      if (!f.exists()) {
        f = new File("/");
        if (!f.exists())
          return null;
      }
      return f;
    }
  }

  public static String createTempFileName(String base, String ext) {
    long time = System.currentTimeMillis();
    StringBuffer result = new StringBuffer(base);
    result.append(time);
    result.append('.');
    result.append(ext);
    return result.toString();
  }

  //
  // Take a File object and create all the directories in the path.
  // XXX what if parent dirs are files?
  //
  public static void createAllPaths(File f) throws IOException {
    LinkedList paths = new LinkedList();
    // Collects missing ancestors top-down so each mkdir finds its parent already present; mkdir
    // results are ignored, so failures pass silently.
    while (f != null && !f.exists()) {
      paths.addFirst(f);
      f = f.getParentFile();
    }

    Iterator iter = paths.iterator();
    while (iter.hasNext()) {
      File nextDir = (File)iter.next();
      nextDir.mkdir();
    }
  }

  public static void reportInternalError(String text) {
    System.out.println("Internal Error: " + text);
  }

  public static void beep() {
    Toolkit.getDefaultToolkit().beep();
  }


  /**
   * Shared by every thread; Hashtable's per-call locking keeps each get and put consistent, but
   * two threads missing together may both build and store a list for the same class.
   */
  private static Map _cachedFieldsForClass = new Hashtable();

  public static List getAllFields(Class c, boolean useCache) {
    List fieldList = null;

    // A cache hit returns the stored list object itself, so a caller that changes it changes what
    // later callers receive; useCache false rebuilds and overwrites the cached entry.
    if (!useCache || ((fieldList = (List)_cachedFieldsForClass.get(c)) == null)) {
      fieldList = getAllFields(c);
      _cachedFieldsForClass.put(c, fieldList);
    } 
    
    return fieldList;
  }

  /**
   * A very handy utility that gets all the fields (and private fields)
   * for a class.  Fields from superclasses are included, in order
   * from the most derived toward the fields declared in Object.
   * <b>Static and transient fields are omitted.</b>
   */
  protected static List getAllFields(Class c)
     throws SecurityException 
  {
      ArrayList result = new ArrayList();
      // Walks up to Object, whose superclass is null; for an interface or primitive class
      // getSuperclass is null at once, so only that class's own fields are read.
      while (c != null) {
          Field[] declared = c.getDeclaredFields();

          // Marks every declared field accessible in one call, including private ones, so callers
          // can read them; throws SecurityException where a security manager forbids it.
          AccessibleObject.setAccessible(declared, true);

          for (int i = 0; i < declared.length; i++) {
              int modifiers = declared[i].getModifiers();
              if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                  result.add(declared[i]);
              }
          }

          c = c.getSuperclass();
      }
      return result;
  }

  // Produce the name of the variable sans any funny characters.
  public static String createJavaIdentifier(String id) {
      StringBuffer result = new StringBuffer();
      int index;
      // id must be non-empty. A bad first char is replaced by "_" and then examined again as a
      // part char, so "9x" becomes "_9x" and "-x" becomes "__x".
      if (!Character.isJavaIdentifierStart(id.charAt(0))) {
          result.append("_");
          index = 0;
      } else {
          result.append(id.charAt(0));
          index = 1;
      }

      for ( ; index < id.length(); index++) {
          if (Character.isJavaIdentifierPart(id.charAt(index))) {
              result.append(id.charAt(index));
          } else {
              result.append("_");
          }
      }

      return result.toString();
  }


  public static long getCurrentTime() {
      return (new Date()).getTime();
  }


  public static String getStackTraceString(Throwable error) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(buf);
      error.printStackTrace(printStream);
      return buf.toString();
  }


  public static String getPadding(char c, int length) {
      char [] carray = new char[length];
      Arrays.fill(carray, c);
      return new String(carray);
  }
  
  public static String indentLines(String lines, int indent) {
      StringBuffer val = new StringBuffer(lines);
      String padding = getPadding(' ', indent);
      DatabridgeSystem.substituteText(val, "\n", "\n" + padding);
      // Only "\n" is indented; lines split by "\r" alone are not, and the first line gets the
      // padding here.
      return padding + val.toString();
  }

  //
  // Join a list of values together, calling toString on each one.
  //
  public static String join(List vals, String delimiter) {
      Iterator iter = vals.iterator();
      StringBuffer result = new StringBuffer();
      boolean first = true;
      while (iter.hasNext()) {
          if (!first) {
              result.append(delimiter);
          }
          first = false;
          result.append(iter.next().toString());
      }

      return result.toString();
  }
  public static String join(Object [] vals, String delimiter) {
      StringBuffer result = new StringBuffer();

      for (int i = 0; i < vals.length; i++) {
          if (i > 0) {
              result.append(delimiter);
          }
          if (vals[i] != null) {
              result.append(vals[i].toString());
          }
      }

      return result.toString();
  }

  //
  // Concatenate arrays.
  //
  public static Object [] concatArrays(Object [] array1, Object [] array2) {

      if (array1 == null && array2 == null) {
          return new Object [] {};    // Return an empty array
      }

      if (array1 == null) {
          return array2.clone();
      }

      if (array2 == null) {
          return array1.clone();
      }

      Class array1type = array1.getClass().getComponentType();
      Class array2type = array2.getClass().getComponentType();

      Class componentType = null;
      // Picks the wider of the two element types so every element from both arrays fits; unrelated
      // types fall back to Object.
      if (array1type.isAssignableFrom(array2type)) {
          componentType = array1type;
      }
      else if (array2type.isAssignableFrom(array1type)) {
          componentType = array2type;
      }
      else {
          componentType = Object.class;
      }

      int len1 = array1.length;
      int len2 = array2.length;

      Object result = null;

      try {
        result = Array.newInstance(componentType, len1 + len2);
      }
      catch (NegativeArraySizeException e) {
        // Implicitly result = null
      }
      // Both inputs non-null here; the result length is the sum of the two lengths.
      System.arraycopy(array1, 0, result, 0, len1);
      System.arraycopy(array2, 0, result, len1, len2);

      return (Object []) result;
  }


  /**
   * elementToRemove must be in 0..length-1 and source non-empty, otherwise arraycopy or
   * newInstance throws.
   */
  public static Object [] removeArrayElement(Object [] source, int elementToRemove) {
      Object [] dest =
          (Object [])Array.newInstance(source.getClass().getComponentType(), source.length - 1);

      System.arraycopy(source, 0, dest, 0, elementToRemove);
      System.arraycopy(source, elementToRemove + 1, dest,
                       elementToRemove, dest.length - elementToRemove);

      return dest;
  }


  /**
   * Reads a JDK-internal field by reflection; where the class or field is absent, or access is
   * refused, the trace is printed and "unknown" returned.
   */
  public static String getProcessId(Process p) {

      String className, fieldName;

      if (DatabridgeSystem.runningWin32()) {
          className = "java.lang.Win32Process";
          fieldName = "handle";
      }
      else {
          className = "java.lang.UNIXProcess";
          fieldName = "pid";
      }

      try {
          Class cls = Class.forName(className);
          Field f = cls.getDeclaredField(fieldName);
          f.setAccessible(true);
          Object val = f.get(p);
          if (val == null) {
              return "0";
          }
          else {
              return val.toString();
          }
      }
      catch (Exception e) {
          e.printStackTrace();
          return "unknown";
      }
  }

  // Return the file name without the suffix
  public static String stripExtension(String fileName) {
      int idx = fileName.lastIndexOf('.');

      // idx > 0 keeps dot-files whole: ".profile" is unchanged, "a.b.c" becomes "a.b".
      if (idx > 0) {
          return fileName.substring(0, idx);
      }
      else {
          return fileName;
      }
  }

  //
  // If the string ends with the given suffix, remove it from the string.
  //
  public static String stripSuffix(String str, String suffix) {
      if (str.endsWith(suffix)) {
          return str.substring(0, str.length() - suffix.length());
      }
      else {
          return str;
      }
  }
  
  // Note: the match ignores case regardless of the underlying file system.
  public static String findJarFile(String jarName) {

      if (jarName == null) {
        System.out.println("Searching for a null jar file");
        return null;
      }

      // Lower-cased once here so the classpath can be compared case-insensitively below.
      jarName = jarName.toLowerCase();

      String pathList = System.getProperty("java.class.path");
      if (pathList == null) {
          return null;
      }

      // Cheap substring pre-check before splitting the path; a hit still needs an entry ending
      // with the name that exists on disk.
      if (pathList.toLowerCase().indexOf(jarName) >= 0) {
          String [] jars = DatabridgeSystem.parsePathList(pathList);
          for (int i = 0; i < jars.length; i++) {
              if (jars[i].toLowerCase().endsWith(jarName)) {
                  if ((new File(jars[i])).exists()) {
                      return jars[i];
                  }
              }
          }
      }
      return null;
  }


  public static String getPrintableClassPath(int lineLength) {
      // Deal with really long lines
      String cp = System.getProperty("java.class.path");
      StringBuffer res = new StringBuffer();
      int index;

      // Breaks the classpath every lineLength chars. Example: length 25, lineLength 10 gives 10,
      // 10, 5 chars on three lines; lineLength must be positive.
      for (index = 0; cp.length() - index > lineLength; index += lineLength) {
          res.append(cp.substring(index, index + lineLength));
          res.append("\n");
      }
      res.append(cp.substring(index));

      return res.toString();
  }


  public static String collectionToString(Collection l) {
    Iterator iter = l.iterator();
    StringBuffer result = new StringBuffer("{ ");
    boolean firsttime = true;
    while (iter.hasNext()) {
        if (firsttime) {
            firsttime = false;
        }
        else  {
            result.append(", ");
        }
        Object next = iter.next();
        result.append(next);
    }
    result.append(" }");
    return result.toString();
  }

  public static String arrayToString(Object l) {
      if (l.getClass().isArray()) {
          int size = Array.getLength(l);
          StringBuffer result = new StringBuffer("[ ");

          if (size > 0) {
              result.append(Array.get(l, 0));
          }
          for (int i = 1; i < size; i++) {
              result.append(", ");
              result.append(Array.get(l, i));
          }

          // Opens with "[ " but closes with " }".
          result.append(" }");
          return result.toString();
      }
      else {
          return l.toString();
      }
  }

  // Should swing components be used? 
  public static boolean isHeadless() { return _headless; }
  public static void setHeadless(boolean headless) { _headless = headless; }
}
