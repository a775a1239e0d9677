package com.wm.util;

import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Named settings kept in a file written by the XML coder (such as the remote server aliases of
 * remote.cnf): each name maps to its Values.
 */
public class ValuesRegistry
{
    private final Values entries;

    /** The registry of the file; empty when the file does not exist or cannot be read. */
    public ValuesRegistry(File file)
    {
        Values v = null;
        if (file.exists()) {
            try {
                v = new XMLCoder().readFromFile(file);
            } catch (IOException e) {
                // A read error is logged and the registry starts empty rather than failing.
                JournalLogger.logError(9998, 27, e);
            }
        }
        // entries is never null, so get and elements need no checks.
        entries = v == null ? new Values() : v;
    }

    /** The names of the entries. */
    public Enumeration elements()
    {
        return entries.keys();
    }

    public Values get(String name)
    {
        // Null when the name is missing or its value is not an IData.
        return entries.getValues(name);
    }
}
