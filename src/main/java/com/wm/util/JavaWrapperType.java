package com.wm.util;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The Java wrapper types a document field may be typed with, by their codes: 0 any object,
 * 1 Boolean, 2 Byte, 3 Character, 4 Double, 5 Float, 6 Integer, 7 Long, 8 Short, 9 Date,
 * 10 byte[], 11 BigDecimal, 12 BigInteger, 13 XOPObject.
 */
public class JavaWrapperType
{
    private static final Class[] FROM_STRING = {
        null, Boolean.class, Byte.class, null, Double.class, Float.class, Integer.class,
        Long.class, Short.class, null, null, BigDecimal.class, BigInteger.class, null
    };

    private JavaWrapperType()
    {
    }

    /**
     * The constructor taking a String of the type's class; null for the types not made from
     * their text that way (and for unknown codes).
     */
    public static Constructor getJavaWrapperTypeConstructor(int type)
    {
        if (type < 0 || type >= FROM_STRING.length || FROM_STRING[type] == null) {
            return null;
        }
        try {
            return FROM_STRING[type].getConstructor(new Class[] { String.class });
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
