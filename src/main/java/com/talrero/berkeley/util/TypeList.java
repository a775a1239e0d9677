package com.talrero.berkeley.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

/**
 *  A placeholder to hold some small static methods which will generate
 *  objects which represent the lists of predefined java classes.
 */
public class TypeList
{
  public static final String INT_NAME = "int";
  public static final String BOOLEAN_NAME = "boolean";
  public static final String DOUBLE_NAME = "double";
  public static final String FLOAT_NAME = "float";
  public static final String BYTE_NAME = "byte";
  public static final String CHAR_NAME = "char";
  public static final String LONG_NAME = "long";
  public static final String SHORT_NAME = "short";

  private TypeList()
  {
    // won't be instantiated.
  }

  /**
   *  Determines if this class is scalar (primitive wrapper, string or date).
   */
  public static boolean isScalar(Class cls)
  {
    // Number is matched on the direct superclass only. Integer and BigDecimal pass, but a class
    // two levels below Number does not. Any subclass of Date also counts.
    return cls.isPrimitive()
            || cls.getSuperclass() == Number.class
            || cls == Boolean.class
            || cls == Character.class
            || cls == String.class
            || java.util.Date.class.isAssignableFrom(cls)
            || cls == StringBuffer.class;
  }

  /**
   *  Determines if this class is primitive (primitive wrapper, or string).
   */
  public static boolean isPrimitive(Class cls)
  {
    // Same test as isScalar, but dates are not included.
    return cls.isPrimitive()
            || cls.getSuperclass() == Number.class
            || cls == Boolean.class
            || cls == Character.class
            || cls == String.class
            || cls == StringBuffer.class;
   }

  /**
   *  Determines if the strictly supplied typeName refers to a primitive type.
   */
  public static boolean isPrimitive(String typeName)
  {
    boolean result = false;
    // Exact, case-sensitive match on the eight primitive names plus "void". A null typeName throws
    // NullPointerException.
    if (typeName.equals(TypeList.INT_NAME))
      result = true;
    else if (typeName.equals(TypeList.BOOLEAN_NAME))
      result = true;
    else if (typeName.equals(TypeList.DOUBLE_NAME))
      result = true;
    else if (typeName.equals(TypeList.FLOAT_NAME))
      result = true;
    else if (typeName.equals(TypeList.BYTE_NAME))
      result = true;
    else if (typeName.equals(TypeList.CHAR_NAME))
      result = true;
    else if (typeName.equals(TypeList.LONG_NAME))
      result = true;
    else if (typeName.equals(TypeList.SHORT_NAME))
      result = true;
    else if (typeName.equals("void")) {
      result = true;
    }

    return result;
  }

  /**
   *  Mostly for internal use, this method returns a stripped down version
   *  for use on the screen.
   */
  public static String getTypeDisplayName(String type)
  {
    // "java.lang." and "java.util." are both 10 characters. So "java.lang.Integer" gives "Integer"
    // and "java.util.Date" gives "Date". A nested package keeps its tail:
    // "java.lang.reflect.Method" gives "reflect.Method".
    if (type.startsWith("java.lang") || type.equals("java.util.Date")) {
      return type.substring(10);
    } else if (type.equals("COM.activesw.api.client.BrokerEvent")) {
      return "BrokerEvent";
    } else {
      return type;
    }
  }

  /**
   *  Create a basic java object from a String type (using reflection)
   *  and the supplied string.  You may pass the name of a primitive type
   *  too (e.g., "int", "boolean", "long", "short", "char", "float", "double",
   *  or "byte".
   */
  public static Object createWrapperObject(String type, String value)
  throws java.lang.NoSuchMethodException, 
  java.lang.reflect.InvocationTargetException, 
  IllegalAccessException, 
  ClassNotFoundException,
  InstantiationException
  {
    // A fully qualified class is built through its public one-String constructor; a primitive name
    // uses the wrapper constructors below. Text that does not parse throws NumberFormatException
    // directly for a primitive name, and wrapped in InvocationTargetException for a class name.
    final Class[] STRING_ARG = new Class[]{String.class};
    final Class[] CHAR_ARG = new Class[]{char.class};
    ClassNotFoundException exception = null;
    Class typeClass = null;
    Object wrapper = null;
    Constructor c;
    Object[] arg = new Object[1];
    boolean isPrimitive = false;

    try {
      // this will fail if the class is a primitive like int.
      typeClass = Class.forName(type);
      // Character has no String constructor, so only the first char is passed. An empty value
      // gives the char 0.
      if (typeClass == Character.class) {
        c = typeClass.getConstructor(CHAR_ARG);
        char charValue = 0;
        try {
          charValue = value.charAt(0);
        } catch (IndexOutOfBoundsException ex) {}
        arg[0] = new Character(charValue);
        wrapper = c.newInstance(arg);
      } else if (typeClass.isPrimitive()) {
        isPrimitive = true;
      } else {
        // A class without a public String constructor makes this method throw
        // NoSuchMethodException.
        c = typeClass.getConstructor(STRING_ARG);
        arg[0] = value;
        wrapper = c.newInstance(arg);
      }
    } catch (ClassNotFoundException cnf) {
      exception = cnf;
    }
    if (isPrimitive || exception != null) {
      if (type.equals(BOOLEAN_NAME)) {
        // Gives true only for "true" in any case. Every other text gives false.
        wrapper = new Boolean(value);
      } else if (type.equals(INT_NAME)) {
        wrapper = new Integer(value);
      } else if (type.equals(DOUBLE_NAME)) {
        wrapper = new Double(value);
      } else if (type.equals(FLOAT_NAME)) {
        wrapper = new Float(value);
      } else if (type.equals(BYTE_NAME)) {
        wrapper = new Byte(value);
      } else if (type.equals(CHAR_NAME)) {
        char charValue = 0;
        try {
          charValue = value.charAt(0);
        } catch (IndexOutOfBoundsException ex) {}
        wrapper = new Character(charValue);
      } else if (type.equals(LONG_NAME)) {
        wrapper = new Long(value);
      } else if (type.equals(SHORT_NAME)) {
        wrapper = new Short(value);
      } else {
        // For an unknown name, the original ClassNotFoundException is kept and rethrown.
        if (exception == null) {
          // if this got miscalled, we won't return a null wrapper, etc
          String msg = "Type '" + type + "' is primitive, but has " + "no wrapper type.";
          exception = new ClassNotFoundException(msg);
        }
      }
    }

    // exception is always set when wrapper is null here, so the method either returns a value or
    // throws.
    if (wrapper == null) {
      throw exception;
    } else {
      return wrapper;
    }
  }

  /**
   *  Supplements class.forName to try to accommodate primitive types.
   *  Using this, we can take numbers of named types and find the corresponding
   *  primitive class.
   */
  public static Class smartForName(String typeName)
  {
    // The context class loader may be null, in which case Class.forName uses the bootstrap loader.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return smartForName(typeName, cl);
  }

  public static Class smartForName(String typeName, ClassLoader loader)
  {
    // Primitive names are checked first because Class.forName cannot load them.
    if (typeName.equals(INT_NAME)) {
      return int.class;
    } else if (typeName.equals(FLOAT_NAME)) {
      return float.class;
    } else if (typeName.equals(LONG_NAME)) {
      return long.class;
    } else if (typeName.equals(DOUBLE_NAME)) {
      return double.class;
    } else if (typeName.equals(CHAR_NAME)) {
      return char.class;
    } else if (typeName.equals(BYTE_NAME)) {
      return byte.class;
    } else if (typeName.equals(BOOLEAN_NAME)) {
      return boolean.class;
    } else if (typeName.equals(SHORT_NAME)) {
      return short.class;
    }
    // otherwise, the normal case for non primitives
    try {
      // Loads and initializes the class. An unknown name, including "void", gives null instead of
      // an exception.
      return Class.forName(typeName, true, loader);
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  /**
   *  Finds the wrapper for the suplied primitive.
   *  Returns the same for anything which is not a primitive wrapper.
   */
  public static Class getWrapperForClass(Class primitive)
  {
    // void and every non-primitive class come back unchanged.
    if (primitive == Boolean.TYPE) {
      return Boolean.class;
    } else if (primitive == Character.TYPE) {
      return Character.class;
    } else if (primitive == Double.TYPE) {
      return Double.class;
    } else if (primitive == Float.TYPE) {
      return Float.class;
    } else if (primitive == Integer.TYPE) {
      return Integer.class;
    } else if (primitive == Long.TYPE) {
      return Long.class;
    } else if (primitive == Short.TYPE) {
      return Short.class;
    } else if (primitive == Byte.TYPE) {
      return Byte.class;
    } else {
      // return the same
      return primitive;
    }
  }

  /**
   *  Finds the primitive for the supplied wrapper.
   *  Returns the same for anything which is not a wrapper.
   */
  public static Class getPrimitiveForWrapper(Class wrapper)
  {
    // Void.class and every other class come back unchanged.
    if (wrapper == Integer.class) {
      return Integer.TYPE;
    } else if (wrapper == Boolean.class) {
      return Boolean.TYPE;
    } else if (wrapper == Character.class) {
      return Character.TYPE;
    } else if (wrapper == Double.class) {
      return Double.TYPE;
    } else if (wrapper == Float.class) {
      return Float.TYPE;
    } else if (wrapper == Long.class) {
      return Long.TYPE;
    } else if (wrapper == Short.class) {
      return Short.TYPE;
    } else if (wrapper == Byte.class) {
      return Byte.TYPE;
    } else {
      // all non wrappers return the same
      return wrapper;
    }
  }
}
