/*
 * Conditional tracing for the program: each public call takes the calling object or its Class and
 * prints to standard output only when the global flag is on and that class, or its outer class, is
 * named in the econnect.debug.classes property. Class loading runs processPropertiesFile, which
 * merges the home properties file into system properties and reads both debug properties, and then
 * the static block forces the global flag on. enter and leave share one indent buffer, so nested
 * calls print stepped >> and << lines. Each traced line is tagged with the caller's method and
 * source position, read from a reused Throwable.
 */
package com.talrero.berkeley.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class Dbg 
{

    public static final String DEBUG_PROPERTY = "econnect.debug";
    public static final String DEBUG_CLASS_PROPERTY = "econnect.debug.classes";

    public static void setDebug (boolean value) 
  { 
    _debug = value; 
  }

  /**
   * Same test as debugEnabled(Object): a Class argument is checked as itself, any other object by
   * its runtime class; a null obj throws NullPointerException only when _debug is on, since the
   * class lookup is skipped otherwise.
   */
  public static boolean inDebug (Object obj)
  {
    if (obj instanceof Class)
        { return (_debug && debugEnabled((Class)obj) ); }
    else
        { return (_debug && debugEnabled( obj.getClass() ) ); }
  }

  public static boolean debugEnabled (Object obj)
  {
    if (obj instanceof Class)
        { return (_debug && debugEnabled((Class)obj) ); }
    else
        { return (_debug && debugEnabled( obj.getClass() ) ); }
  }


  /**
   * Classes listed by name are added to _debugClasses on first sight, so later checks skip the
   * name lookup.
   */
  public static boolean debugEnabled (Class obj)
  {
    // This check ignores _debug; the Object overloads add that test. A hit in the cache of matched
    // classes answers without taking the lock, and when no names were listed every other class is
    // refused at once.
    if ((_debugClasses != null) && (_debugClasses.contains(obj)))
        return true;

    // not known yet: look it up among the pending class names

    if (_classNamesEmpty)
            return false;
    else
                return checkForNewDebugClass(obj);
  }

  /**
   * Synchronized so two threads update the class lists one at a time. Nested classes match
   * through their outer class name, the part before '$'.
   */
  private synchronized static boolean checkForNewDebugClass (Class obj)
  {
        String className = obj.getName();
        // Example: a.B$Inner is looked up as a.B, the same trimming checkDebugClasses applies to
        // the listed names.
        int dollarIdx = className.indexOf('$');
        if (dollarIdx != -1)
        {
            className = className.substring(0, dollarIdx);
        }
        // A class that is not listed is not cached, so each check of it takes the lock and scans
        // the names again.
        if ((_debugClassNames != null) && (_debugClassNames.contains(className)))
        {
            _debugClasses.add(obj);
            // The name stays listed so the outer class and its other nested classes also match.
            return true;
        }
        else
            return false;
  }
  public static void enter (Object obj)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
          // Indenting before the print here, and un-indenting after the print in leave, lines up a
          // matching >> and << pair at the same depth; nested enter calls print at one, then two
          // spaces.
          indentMore();
          printWithIndent(">> " + obj.getClass().getName()+'.'+getFunctionName());
        }
    }

  public static void enter (Object obj, String msg)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
          indentMore();
          printWithIndent(">> " + obj.getClass().getName()+'.'+getFunctionName()+':'+msg);
        }
    }


  public static void leave (Object obj, String msg)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
                 printWithIndent("<< " + obj.getClass().getName()+'.'+getFunctionName()+':'+msg);
             indentLess();
        }
    }

  public static void leave (Object obj)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
                 printWithIndent("<< " + obj.getClass().getName()+'.'+getFunctionName());
             indentLess();
        }
    }

  public static void rte (Object obj, Throwable e)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
          // The message goes to standard output through printWithIndent, while the trace goes to
          // standard error.
          String msg = obj.getClass().getName()+":" + "Saw Throwable: " + e;
          printWithIndent(msg);
          e.printStackTrace();
        }
    }


  public static void msg (Object obj, String msg)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
          printWithIndent(obj.getClass().getName().toString()+'.'+getFunctionName()+':'+msg);
        }
    }

  public static void warn (Object obj, String msg)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
            // Passes to the private warn(String), which does not call getFunctionName, so warnings
            // and errors carry only the class name.
            warn (obj.getClass().getName()+":"+msg);
        }
    }

  public static void error (Object obj, String msg)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
            error (obj.getClass().getName()+":"+msg);
        }
    }

  public static void stack (Object obj)
    {
        if (obj == null)
                return;

        if (debugEnabled(obj))
        {
            stackInternal (obj);
        }
    }

  // prints a debug stack trace
  private synchronized static void stackInternal (Object obj)
        {
      printWithIndent("**Debug stack trace (NOT an error):**");
      // Refilling the shared _t records the current stack; this is synchronized with
      // getFunctionName and unconditionalStackTrace, which refill the same object.
      _t.fillInStackTrace();
      _t.printStackTrace();              // sends all trace elements to stderr
        }

  public static String getStackTrace(Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter  pw = new PrintWriter(sw);
     
      t.printStackTrace(pw);
      pw.flush();

      return sw.toString();
    }

  /**
   * Prints whatever _debug and the class list say.
   */
  public synchronized static void unconditionalStackTrace() 
    {
      printWithIndent("**Debug stack trace (NOT an error):**");
      _t.fillInStackTrace();
      _t.printStackTrace();              // sends all trace elements to stderr
        }

// must be called from within like method (e.g. msg etc)
  protected synchronized static String getFunctionName() 
  { 
    String fnName;
    int parenIndex;
    int dotIndex;
    String trace;

    _t.fillInStackTrace();
    trace = getStackTrace(_t);

    // The text starts with the Throwable's own line, then one "at" line per frame, so the nth '('
    // belongs to the nth frame.
    parenIndex = trace.indexOf('(');  // frame of getFunctionName
    // frame of the Dbg method that called it
    parenIndex = trace.indexOf('(', parenIndex+1);
    // frame of the actual caller
    parenIndex = trace.indexOf('(', parenIndex+1);
    // find the last . before the open paren

    dotIndex = trace.lastIndexOf('.', parenIndex);

    parenIndex = trace.indexOf(')', parenIndex+1);      // the actual caller's func name

    // Keeps the method name through the closing paren: for a caller frame "at
    // com.x.Foo.run(Foo.java:42)" the dot before run and the ')' give run(Foo.java:42). The caller
    // must call the Dbg method that calls this one, since the count assumes exactly one Dbg frame
    // in between.
    fnName = trace.substring(dotIndex+1, parenIndex+1);

    return fnName; 
  }



  /** NOT THREAD SAFE*/
  protected static void printWithIndent (String msg)
    {
        System.out.println (_indentString + msg);
    }

  /** Synchronized with indentLess */
  protected synchronized static void indentMore () 
    { 
      _indentLevel++;
      _indentString.append(' '); 
    }

  protected synchronized static void indentLess () 
    { 
      // The floor at zero makes an extra leave harmless; after the decrement _indentLevel is the
      // index of the last space, so level 2 with two spaces drops to 1 and deletes index 1.
      if (_indentLevel > 0)
          {
              _indentLevel--;
          _indentString.deleteCharAt(_indentLevel); 
            }
    }

  /* DEBUG routines that do nothing */

  private static void msg (String msg)
  {
  }

  private static void enter (String msg)
  {
  }

  private static void leave (String msg)
  {
  }

  private static void stack (String msg) 
  {
  }

  // called from static init
  private static void checkDebugProperty()
  {
     String dp = System.getProperty(DEBUG_PROPERTY);

     try 
         {
           // "true" or "TRUE" skip parseInt by short-circuit; any other value must parse as a
           // nonzero integer, so "1" enables and "0" does not, while a word such as "yes" throws
           // NumberFormatException, which is ignored and leaves the flag unchanged.
           if ((dp != null) && (
                            dp.equals("true")  ||
                            dp.equals("TRUE")  ||
                            (Integer.parseInt(dp) != 0)))
            {

              System.out.println("ALL Debugging enabled...");
              setDebug(true);
            }
         }
     catch (NumberFormatException nfe) {}
  }


  private static void checkDebugClasses()
  {
        String dp = System.getProperty(DEBUG_CLASS_PROPERTY);

        // With no list, _classNamesEmpty keeps its initial true, so debugEnabled refuses every
        // class.
        if ((dp == null) || (dp.length() == 0))
        {
            _debugClasses = null;
            _debugClassNames = null;
            return;
        }
        _debugClassNames = Collections.synchronizedList(new ArrayList());
        // instance (=Class) list, must be synchronized for multi-thread access
        _debugClasses = Collections.synchronizedList(new ArrayList());
        // Names are split on spaces and commas, trimmed at '$' and de-duplicated; "a.B$Inner, a.B
        // c.D" yields a.B and c.D, printed as { a.B, c.D }.
        StringTokenizer tokenizer = new StringTokenizer (dp, " ,");
        String nextClass;

        StringBuffer dbnames = new StringBuffer();
        while (tokenizer.hasMoreTokens())
        {
            nextClass = tokenizer.nextToken();
            int dollarIdx = nextClass.indexOf('$');
            if (dollarIdx != -1)
            {
                nextClass = nextClass.substring(0, dollarIdx);
            }
            if (_debugClassNames.contains(nextClass))
                continue;
            _debugClassNames.add (nextClass );

                dbnames.append(nextClass).append(' ');
        }

    // there might be no valid classes to find the name of
        if (_debugClassNames.size() != 0)
        {
        _classNamesEmpty = false;
        String debugNames = DatabridgeSystem.collectionToString(_debugClassNames);
          System.out.println("Debugging enabled for classes: " + debugNames);
          System.out.println("That is: " + dbnames);
        }
        else
        {
            // Reached when the property holds only separators, such as " , ".
            _classNamesEmpty = true;
            _debugClassNames = null;
            _debugClasses = null;
            return;
        }
  }

  public static void processPropertiesFile() {
      try {
          // Loading first puts the home properties file's entries into system properties, so the
          // two checks below see values set there.
          DatabridgeSystem.loadPropertiesFile();
          checkDebugProperty();
          checkDebugClasses();
      }

      catch (Throwable re)
      {
        // Catching Throwable keeps a failure here from escaping the static initializer, where it
        // would stop Dbg from loading with ExceptionInInitializerError.
        System.out.println("Error: " + Dbg.class.getName() +": " + "Caught Exception: " + re);
        re.printStackTrace();
      }
  }

  private static void warn (String msg)
    {
                 printWithIndent("*WARNING* " + msg);
    }

  private static void error (String msg)
    {
                 printWithIndent("*ERROR* " + msg);
    }


/***********************
* static state
***********************/

    static int _indentLevel = 0;
    /**
     * Holds exactly _indentLevel spaces; indentMore and indentLess change both together.
     */
    static StringBuffer _indentString = new StringBuffer();

    /**
     * One Throwable reused by every stack lookup; the methods that refill it are synchronized on
     * the class.
     */
    static final Throwable _t = new Throwable();

        static boolean _classNamesEmpty=true;
    static List _debugClassNames;
        static List _debugClasses;
    static boolean _debug;

        static {
            // The static fields above are already initialized here, since static initializers run
            // in textual order.
            processPropertiesFile();
            // Set after the property checks, so the global flag ends up on whatever econnect.debug
            // says; output still needs a listed class, and setDebug(false) turns it off.
            _debug=true;
        }


  public static class Tester
    {
      public static void main (String args[])
      {
      }
    }
}
