package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A manager of things whose configuration is kept in a file of Values, encoded as XML.
 */
public abstract class Manager
{
    /** Sets up the manager's empty state. */
    public abstract void initialize();

    /** Loads the configuration; true when it could be read. */
    public abstract boolean load();

    /** Saves the configuration; true when it was written. */
    public abstract boolean save();

    /** Reads a configuration file; null when there is no such file. */
    protected Values _load(File file) throws IOException
    {
        // A missing file gives null, not an exception.
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        // Closed in finally, so a decode error does not leave the file open.
        try {
            return new XMLCoder().decode(in);
        } finally {
            in.close();
        }
    }

    /** Writes a configuration file, making its directory if needed. */
    protected void _save(File file, Values config) throws IOException
    {
        // getAbsoluteFile gives a bare name like "x.cnf" a parent, the working directory.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            new XMLCoder(true).encode(out, config);
        } finally {
            out.close();
        }
    }
}
