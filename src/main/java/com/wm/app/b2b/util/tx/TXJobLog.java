/*
 * Writes timestamped lines to a stream, to a writer or to a file it appends to, one println per
 * message. Each line is the current time in the pattern below, a space, then the message. Writing
 * and closing share one lock.
 */
package com.wm.app.b2b.util.tx;

import com.wm.util.tx.TXJobException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The job log of guaranteed delivery: one line per job event, with its time.
 */
public class TXJobLog
{
    private final PrintWriter out;
    /**
     * SimpleDateFormat keeps mutable state, so it is used only inside the synchronized write.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");

    public TXJobLog(OutputStream os)
    {
        // Auto-flush is on, so each println reaches the stream at once; this constructor uses the
        // platform default charset, unlike the file constructor, which uses UTF-8.
        out = new PrintWriter(new OutputStreamWriter(os), true);
    }

    public TXJobLog(Writer w)
    {
        out = new PrintWriter(w, true);
    }

    /** Appends to the file (its folder is made when missing). */
    public TXJobLog(String fileName) throws TXJobException
    {
        try {
            File f = new File(fileName);
            // A bare file name has no parent folder, so in that case there is nothing to create.
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            // The true argument opens the file for appending, so earlier entries are kept.
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"), true);
        } catch (IOException e) {
            throw new TXJobException(e);
        }
    }

    public synchronized void write(String msg) throws TXJobException
    {
        out.println(fmt.format(new Date()) + " " + msg);
        // PrintWriter swallows IO errors, so checkError is the only way a failed write shows up
        // here.
        if (out.checkError()) {
            throw new TXJobException("[Tx] job log write failed");
        }
    }

    public synchronized void close()
    {
        out.close();
    }
}
