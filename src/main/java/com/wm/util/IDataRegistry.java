/*
 * Keeps a map of records in memory, loaded once at construction from the file through the coder.
 * putWithWrite and removeWithWrite change one entry and then write the whole registry back with
 * the same coder. A read or write IOException is logged as error 17/14 with the exception and file
 * name and is not thrown, so an unreadable file leaves the registry empty. The three public
 * methods synchronize on the registry.
 */
package com.wm.util;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCoder;

import java.io.File;
import java.io.IOException;

/**
 * A registry of records kept in a file: an IData read from the file when made, whose
 * putWithWrite and removeWithWrite change an entry and write the whole registry back with the
 * given coder.
 */
public class IDataRegistry extends BasicData
{
    private static final long serialVersionUID = 1L;

    private File file;
    private IDataCoder coder;

    public IDataRegistry(String fileName, IDataCoder coder)
    {
        this.file = new File(fileName);
        this.coder = coder;
        if (file.exists())
        {
            try
            {
                IDataUtil.merge(coder.readFromFile(file), this);
            }
            catch (IOException e)
            {
                JournalLogger.logError(17, 14, e.toString(), file.toString());
            }
        }
    }

    public synchronized Object get(String key)
    {
        IDataCursor c = getCursor();
        try
        {
            // first(key) finds the first entry of that key, so a key that is absent and a key
            // stored with null both give null.
            return c.first(key) ? c.getValue() : null;
        }
        finally
        {
            c.destroy();
        }
    }

    public synchronized void putWithWrite(String key, Object value)
    {
        IDataCursor c = getCursor();
        // An existing key has its value replaced in place, and a new key is appended after the
        // last entry, so the order of entries is kept.
        if (c.first(key))
            c.setValue(value);
        else
        {
            c.last();
            c.insertAfter(key, value);
        }
        c.destroy();
        write();
    }

    public synchronized Object removeWithWrite(String key)
    {
        IDataCursor c = getCursor();
        Object old = null;
        if (c.first(key))
        {
            old = c.getValue();
            c.delete();
        }
        c.destroy();
        // The file is written even when the key was absent, and in that case null is returned.
        write();
        return old;
    }

    private void write()
    {
        try
        {
            // Parent folders are made so that the first write into a new folder succeeds. When the
            // write fails, the memory keeps the change but the file does not.
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            coder.writeToFile(file, this);
        }
        catch (IOException e)
        {
            JournalLogger.logError(17, 14, e.toString(), file.toString());
        }
    }
}
