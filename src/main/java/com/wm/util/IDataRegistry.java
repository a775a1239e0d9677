package com.wm.util;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCoder;

import java.io.File;
import java.io.IOException;

/**
 * Named entries kept in a file: the registry is the IData of its entries, read from the file
 * (with the coder) when made, and written back by the "WithWrite" changes.
 */
public class IDataRegistry extends BasicData
{
    private static final long serialVersionUID = 1L;

    private final File file;
    private final IDataCoder coder;

    /** The registry of the file; empty when the file does not exist or cannot be read. */
    public IDataRegistry(String file, IDataCoder coder)
    {
        this.file = new File(file);
        this.coder = coder;
        if (this.file.exists()) {
            try {
                IDataUtil.merge(coder.readFromFile(this.file), this);
            } catch (IOException e) {
                JournalLogger.logError(9998, 27, e);
            }
        }
    }

    public synchronized Object get(String key)
    {
        IDataCursor c = getCursor();
        try {
            return c.first(key) ? c.getValue() : null;
        } finally {
            c.destroy();
        }
    }

    /** Sets the entry and writes the registry to its file. */
    public synchronized void putWithWrite(String key, IData value)
    {
        IDataCursor c = getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
        write();
    }

    /** Removes the entry and writes the registry to its file. */
    public synchronized void removeWithWrite(String key)
    {
        IDataCursor c = getCursor();
        IDataUtil.remove(c, key);
        c.destroy();
        write();
    }

    private void write()
    {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            coder.writeToFile(file, this);
        } catch (IOException e) {
            JournalLogger.logError(9998, 27, e);
        }
    }
}
