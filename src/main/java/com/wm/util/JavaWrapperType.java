package com.wm.util;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The Java classes an object field of a document type may be declared to hold, by number (the
 * numbers the field definitions keep).
 */
public class JavaWrapperType
{
    public static final int JAVA_TYPE_UNKNOWN = 0;
    public static final int JAVA_TYPE_BOOLEAN = 1;
    public static final int JAVA_TYPE_BYTE = 2;
    public static final int JAVA_TYPE_CHARACTER = 3;
    public static final int JAVA_TYPE_DOUBLE = 4;
    public static final int JAVA_TYPE_FLOAT = 5;
    public static final int JAVA_TYPE_INTEGER = 6;
    public static final int JAVA_TYPE_LONG = 7;
    public static final int JAVA_TYPE_SHORT = 8;
    public static final int JAVA_TYPE_DATE = 9;
    public static final int JAVA_TYPE_BYTE_ARRAY = 10;
    public static final int JAVA_TYPE_BIG_DECIMAL = 11;
    public static final int JAVA_TYPE_BIG_INTEGER = 12;
    public static final int JAVA_TYPE_XOP_OBJECT = 13;

    /**
     * Indexed by the constants above, so CLASSES[JAVA_TYPE_DATE] is java.util.Date; a new type
     * goes at the end with the next number.
     */
    private static final Class[] CLASSES = {null, Boolean.class, Byte.class, Character.class, Double.class,
        Float.class, Integer.class, Long.class, Short.class, java.util.Date.class, byte[].class, BigDecimal.class,
        BigInteger.class, XOPObject.class};

    /** The class of a type number; null for unknown. */
    public static Class getJavaWrapperTypeClass(int type)
    {
        // Numbers below 0 or past the table give null rather than an exception.
        return type < 0 || type >= CLASSES.length ? null : CLASSES[type];
    }

    /** The constructor from a String of the type's class; null when it has none. */
    public static Constructor getJavaWrapperTypeConstructor(int type)
    {
        Class c = getJavaWrapperTypeClass(type);
        if (c == null)
            return null;
        try
        {
            // Only a public constructor taking one String; Character and byte[] have none, so they
            // give null.
            return c.getConstructor(new Class[] {String.class});
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }
}
