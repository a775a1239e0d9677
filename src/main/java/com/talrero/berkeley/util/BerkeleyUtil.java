/*
 * Looks up localized text, colors and integers in the bundle named after BerkeleyMessages through
 * wmResourceBundleLoader, and also formats numbers and builds objects by reflection. Two shared
 * public flags steer every lookup: GENSTRING makes object and the msg overloads with up to two
 * arguments return a fixed placeholder, and CATCH decides whether a failed lookup is logged and
 * replaced by a fallback or thrown to the caller. The three NumberFormat instances are shared
 * static state, set up once in the static initializer before any format call can use them.
 */
package com.talrero.berkeley.util;

import com.wm.g11n.util.wmResourceBundleLoader;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
* This is a utility class that defines a variety of static methods
* used throughout the Berkeley web client.
* <p>
*/
public class BerkeleyUtil {

   /**
    * When true, a failed lookup prints the key to standard output and returns a fallback value;
    * when false, the lookup exception reaches the caller.
    */
   public static boolean CATCH = true;
   /**
    * When true, the checking methods return before touching the bundle, so no key needs to exist.
    */
   public static boolean GENSTRING = false;

   /**
    * Each formatter comes from the default locale at class load, so grouping and decimal signs
    * follow that locale.
    */
   private static NumberFormat integerNumbers = NumberFormat.getInstance();
   private static NumberFormat decimalNumbers = NumberFormat.getInstance();
   private static NumberFormat percentages = NumberFormat.getPercentInstance();


   static{
       // Fixing both limits at two gives percentages such as 0.1234 formatted as 12.34% in an
       // English locale.
       percentages.setMinimumFractionDigits(2);
       percentages.setMaximumFractionDigits(2);
       // With two fixed fraction digits, 3.5 formats as 3.50 and 2.345 is rounded to two places.
       decimalNumbers.setMinimumFractionDigits(2);
       decimalNumbers.setMaximumFractionDigits(2);
   }

    public static Object object(String key){
      if (GENSTRING) return "XXX";
      if (CATCH) {
         try {
            // getObject is used so that non-string values stored in the bundle can be returned as
            // they are.
            return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getObject(key);
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              // The fallback is the bundle's unknownKey entry; if that entry is absent too, this
              // call throws from inside the catch block.
              return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString("unknownKey");
         }
      } else {
         return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getObject(key);
      }
    }



    public static Color getColor(String key) {
      if (CATCH) {
         try {
             Object obj = wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getObject(key);
             // The cast sits inside the try, so a key holding a non-Color value also falls back to
             // gray.
             return (Color)obj;
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              return Color.gray;
         }
      } else {
         return (Color) wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getObject(key);
      }
    }



    public static int getInt(String key) {
      if (CATCH) {
         try {
            Object obj = wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getObject(key);
            // A key whose value is not an Integer yields 0 after a console note, while a missing
            // key yields 0 with no message at all.
            if (obj instanceof Integer) return ((Integer)obj).intValue();
	    System.out.println("Key: "+key+" does not have Integer value.");
	    return 0;
         } catch (Exception e){
              return 0;
         }
      } else {
         // Without CATCH, a missing key or a non-Integer value throws to the caller.
         return ((Integer) wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getObject(key)).intValue();
      }
    }



    public static String msg(String key){
      if (GENSTRING) return "XXX";
      if (CATCH) {
         try {
            return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key);
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString("unknownKey");
         }
      } else {
         return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key);
      }
    }



    public static String msg(String key, String arg1){
      if (GENSTRING) return "XXX";
      if (CATCH) {
         try {
            // Null arguments are turned into empty strings so the placeholder renders as nothing
            // in the text.
            if (arg1 == null) arg1 = "";
            // The pattern's {0} takes arg1, so the pattern Saved {0} with arg1 report gives Saved
            // report; a malformed pattern lands in the catch block as well.
            return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1});
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString("unknownKey");
         }
      } else {
         if (arg1 == null) arg1 = "";
         return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1});
      }
    }




    public static String msg(String key, String arg1, String arg2){
      if (GENSTRING) return "XXX";
      if (CATCH) {
         try {
            if (arg1 == null) arg1 = "";
            if (arg2 == null) arg2 = "";
            // Arguments fill {0} and {1} in order; placeholders the pattern does not use are
            // ignored.
            return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1, arg2});
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString("unknownKey");
         }
      } else {
         if (arg1 == null) arg1 = "";
         if (arg2 == null) arg2 = "";
         return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1, arg2});
      }
    }




    /**
     * This overload and the four-argument one do not test GENSTRING, so they return real text even
     * when that flag is set.
     */
    public static String msg(String key, String arg1, String arg2, String arg3){
      if (CATCH) {
         try {
            if (arg1 == null) arg1 = "";
            if (arg2 == null) arg2 = "";
            if (arg3 == null) arg3 = "";
            return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1, arg2, arg3});
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString("unknownKey");
         }
      } else {
         if (arg1 == null) arg1 = "";
         if (arg2 == null) arg2 = "";
         if (arg3 == null) arg3 = "";
         return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1, arg2, arg3});
      }
    }



    public static String msg(String key, String arg1, String arg2, String arg3, String arg4){
      if (CATCH) {
         try {
            if (arg1 == null) arg1 = "";
            if (arg2 == null) arg2 = "";
            if (arg3 == null) arg3 = "";
            if (arg4 == null) arg4 = "";
            return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1, arg2, arg3, arg4});
         } catch (Exception e){
              System.out.println("Unknown key: "+key);
              return wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString("unknownKey");
         }
      } else {
         if (arg1 == null) arg1 = "";
         if (arg2 == null) arg2 = "";
         if (arg3 == null) arg3 = "";
         if (arg4 == null) arg4 = "";
         return MessageFormat.format(wmResourceBundleLoader.getBundle(BerkeleyMessages.class.getName()).getString(key), new String[] {arg1, arg2, arg3, arg4});
      }
    }


    /**
     * Uses the default grouping, so 1234567 formats as 1,234,567 in an English locale.
     */
    public static String formatNumber(int i){
      return integerNumbers.format(i);
    }


    public static String formatNumber(double d){
      return decimalNumbers.format(d);
    }


    public static String formatPercentage(double d){
      return percentages.format(d);
    }




    /**
     * This method allows the construction of a complex Java object for which
     * there is an appropriate constructor but it is not known at compile time
     * what the exact class is.  If no argument type is given, the runtime
     * class of the argument is used.  Returns null if construction fails.
     */
    public static Object callConstructor (Class cls, Object singleArgument, Class argumentType){
      Object [] args = new Object[1];
      // The lookup needs an exact parameter type match, so a constructor declared with a supertype
      // of the runtime class is not found unless argumentType names it; a null argument with no
      // type throws NullPointerException here, before the try.
      if (argumentType == null) argumentType = singleArgument.getClass();
      try {
         Constructor ctor = cls.getDeclaredConstructor(argumentType);
         args[0] = singleArgument;
         // The one-element array is spread by newInstance as the single constructor argument.
         return ctor.newInstance(args);
      } catch (Exception e){
        // Any failure, including a missing constructor or one that throws, is printed to standard
        // error with its stack trace and reported to the caller as null.
        System.err.println("Internal error from callConstructor on class '"+cls.getName()+"' with argument of type '"+singleArgument.getClass().getName()+"':");
        e.printStackTrace(); return null;
      }
    }

}
