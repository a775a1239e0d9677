package com.wm.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * A file name filter that takes the names matching any of its wildcard patterns (such as
 * "*.jar"; see StringMatcher).
 */
public class PatternFilter implements FilenameFilter
{
    private final ArrayList<StringMatcher> matchers = new ArrayList<StringMatcher>();

    public PatternFilter()
    {
    }

    /**
     * Both methods lock this filter, so patterns may be added while another thread filters.
     */
    public synchronized void addPattern(String pattern)
    {
        matchers.add(new StringMatcher(pattern));
    }

    /**
     * The directory is ignored and only the name is matched. With no patterns, nothing is
     * accepted.
     */
    public synchronized boolean accept(File dir, String name)
    {
        for (int i = 0; i < matchers.size(); i++) {
            if (matchers.get(i).match(name)) {
                return true;
            }
        }
        return false;
    }
}
