package com.wm.lang.schema;

/**
 * What a field may hold, as a schema declares it: a simple type (text with constraints) or a
 * complex type (structure).
 */
public interface ContentType
{
    public static final int SIMPLE_TYPE = 1;
    public static final int COMPLEX_TYPE = 2;

    /** SIMPLE_TYPE or COMPLEX_TYPE. */
    public int getType();
}
