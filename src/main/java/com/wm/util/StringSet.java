/*
 * A synchronized wrapper around a LinkedHashSet, in which each method locks the instance. Strings
 * keep the order they were first added in, and a repeated add returns false and leaves that order
 * unchanged.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;

/**
 * A set of strings that keeps the order they were added in.
 */
public class StringSet implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<String> set = new LinkedHashSet<String>();

    public StringSet()
    {
    }

    public synchronized boolean add(String s)
    {
        return set.add(s);
    }

    public synchronized boolean contains(String s)
    {
        return set.contains(s);
    }

    public synchronized int size()
    {
        return set.size();
    }

    public synchronized Enumeration elements()
    {
        // Enumerates a copy taken under the lock, so later adds do not affect an enumeration
        // already handed out.
        return Collections.enumeration(new java.util.ArrayList<String>(set));
    }
}
