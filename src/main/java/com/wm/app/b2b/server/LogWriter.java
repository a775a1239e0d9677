package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A plain log file: one line per write, appended. The number helpers give fixed-width hex fields
 * (16 digits for a long, 8 for an int, 4 for a short), so the columns of a log line up.
 */
public class LogWriter
{
    private final String fileName;
    private PrintWriter out;

    LogWriter(String fileName) throws IOException
    {
        this.fileName = fileName;
        // Opened in append mode, so a restart or a rotate continues the file already there.
        this.out = new PrintWriter(new FileWriter(fileName, true));
    }

    public String getFileName()
    {
        return fileName;
    }

    public synchronized void write(String line)
    {
        // After close, writes are dropped without an error.
        if (out != null) {
            out.println(line);
        }
    }

    /** Writes out what is buffered; a failed write (the file's error state) is an IOException. */
    public synchronized void flush() throws IOException
    {
        // After close, there is nothing to flush and no error is thrown.
        if (out != null) {
            out.flush();
            if (out.checkError()) {
                throw new IOException("Cannot write " + fileName);
            }
        }
    }

    /**
     * Moves the log to the given file (as it is so far) and starts it anew under its own name.
     */
    synchronized void rotate(File target) throws IOException
    {
        if (out != null) {
            out.close();
        }
        File f = new File(fileName);
        // A missing file is not an error: rotation then just starts a new one. When the rename
        // fails, the writer is reopened on the old file before throwing, so logging goes on.
        if (f.exists() && !f.renameTo(target)) {
            out = new PrintWriter(new FileWriter(fileName, true));
            throw new IOException("Cannot move " + f + " to " + target);
        }
        out = new PrintWriter(new FileWriter(fileName, true));
    }

    public synchronized void close()
    {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public static String longToChars(long v)
    {
        return hex(Long.toHexString(v), 16);
    }

    public static String intToChars(int v)
    {
        return hex(Integer.toHexString(v), 8);
    }

    public static String shortToChars(short v)
    {
        // The mask stops sign extension: (short)-1 gives "ffff", not "ffffffff".
        return hex(Integer.toHexString(v & 0xffff), 4);
    }

    private static String hex(String s, int width)
    {
        StringBuilder b = new StringBuilder(width);
        // Pads on the left only. toHexString never gives more digits than the width, so
        // intToChars(255) gives "000000ff" and intToChars(-1) gives "ffffffff".
        for (int i = s.length(); i < width; i++) {
            b.append('0');
        }
        return b.append(s).toString();
    }
}
