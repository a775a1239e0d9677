package com.wm.lang.schema;

/**
 * The content a schema gives a field: a simple type (1) or a complex type (2).
 */
public abstract class ContentType
{
    public static final int SIMPLE = 1;
    public static final int COMPLEX = 2;

    /**
     * The result is compared with SIMPLE and COMPLEX.
     */
    public abstract int getType();
}
