package com.wm.lang.schema.util;

/**
 * A set that keeps the order its members were added in.
 */
public class HashSet extends java.util.LinkedHashSet
{
    /**
     * Keeps insertion order, unlike java.util.HashSet of the same simple name; imports decide
     * which is meant.
     */
    private static final long serialVersionUID = 1L;
}
