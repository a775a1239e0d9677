package com.wm.driver.data.fs;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.InputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * The console of the FSData classes: titled log lines filtered by a log level, written to an
 * output stream, and the input stream an interactive tool reads.
 */
public abstract class Debuggable
{
    /**
     * The level of the plain log lines; a higher level is printed only when the log level reaches
     * it.
     */
    public static final int INFO = 4;

    /**
     * By default, lines of level INFO and below are printed.
     */
    private int logLevel = INFO;
    private InputStream in = System.in;
    private PrintStream out = System.out;
    private int lineWidth = 0;
    private String newLine = System.getProperty("line.separator", "\n");

    /**
     * The bit that tells this class apart in a debug mask.
     */
    public abstract int getDebugMask();

    public int getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(int level)
    {
        logLevel = level;
    }

    /**
     * A lower number is more important. A line is printed when its level is at or below the log
     * level.
     */
    public boolean LOG(int level)
    {
        return level <= logLevel;
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public void setInputStream(InputStream in)
    {
        this.in = in;
    }

    public PrintStream getOutputStream()
    {
        return out;
    }

    public void setOutputStream(PrintStream out)
    {
        this.out = out;
    }

    /**
     * Lines longer than the width are cut into several (0 for no limit).
     */
    public void setLineWidth(int width)
    {
        lineWidth = width;
    }

    public void setNewLine(String nl)
    {
        newLine = nl;
    }

    /**
     * Takes the streams and settings of another console, so output goes where it goes.
     */
    public void cloneSettings(Debuggable d)
    {
        logLevel = d.logLevel;
        in = d.in;
        out = d.out;
        lineWidth = d.lineWidth;
        newLine = d.newLine;
    }

    public void print(String s)
    {
        // Locking the shared stream keeps each piece from being split by another thread's output.
        synchronized (out)
        {
            out.print(s);
            out.flush();
        }
    }

    private void println(String s)
    {
        // Holding the lock keeps a line and its line end together.
        synchronized (out)
        {
            out.print(s);
            out.print(newLine);
            out.flush();
        }
    }

    /**
     * A title set off for the start of a line.
     */
    public String hdr(String title)
    {
        return "[" + title + "]";
    }

    public void log(String msg)
    {
        log(INFO, null, msg);
    }

    public void log(String title, Object msg)
    {
        log(INFO, title, msg);
    }

    public void log(int level, String title, Object msg)
    {
        if (!LOG(level))
            return;
        String line = (title != null && title.length() > 0 ? hdr(title) + " " : "") + String.valueOf(msg);
        if (lineWidth > 0)
        {
            // Each continuation line starts with two spaces. With width 10, a 25-char line prints
            // as 10 chars, then 2 + 8, then 2 + 7.
            while (line.length() > lineWidth)
            {
                println(line.substring(0, lineWidth));
                line = "  " + line.substring(lineWidth);
            }
        }
        println(line);
    }

    /**
     * Logs when the level is reached or the mask holds this class's bit.
     */
    public void log(int level, int mask, String title, Object msg)
    {
        // When only the mask matches, the level is lowered to the log level so the line passes the
        // check in log(int, String, Object).
        if (LOG(level) || (mask & getDebugMask()) != 0)
            log(Math.min(level, logLevel), title, msg);
    }

    /**
     * Lists the keys of an IData, and with values their values; IData values are listed below
     * their key.
     */
    public void list(IDataCursor c, boolean values)
    {
        list(c, values, "");
    }

    private void list(IDataCursor c, boolean values, String pad)
    {
        // A clone is walked so the caller's cursor keeps its place. The clone and each sub cursor
        // are destroyed afterwards.
        IDataCursor cc = c.getCursorClone();
        cc.home();
        while (cc.next())
        {
            // Without values nothing is fetched, so a nested IData is listed as a plain key.
            Object v = values ? cc.getValue() : null;
            if (v instanceof IData)
            {
                log(pad + cc.getKey() + " = {");
                IDataCursor sub = ((IData) v).getCursor();
                list(sub, values, pad + "   ");
                sub.destroy();
                log(pad + "}");
            }
            else if (values)
                log(pad + cc.getKey() + " = " + v);
            else
                log(pad + cc.getKey());
        }
        cc.destroy();
    }

    /**
     * The name of the calling thread.
     */
    public static String ctn()
    {
        return Thread.currentThread().getName();
    }

    /**
     * A number with its thousands separated, such as 5,242,880.
     */
    public static String css(long n)
    {
        // Grouping follows the default locale.
        return NumberFormat.getIntegerInstance().format(n);
    }

    public static String hs(long n)
    {
        return "0x" + Long.toHexString(n);
    }

    public static String hs(int n)
    {
        return "0x" + Integer.toHexString(n);
    }

    public static String[] lineSplit(String s)
    {
        // CR and LF are both delimiters and a run of them counts as one, so empty lines are
        // dropped. Null gives an empty array.
        StringTokenizer st = new StringTokenizer(s == null ? "" : s, "\r\n");
        String[] r = new String[st.countTokens()];
        for (int i = 0; i < r.length; i++)
            r[i] = st.nextToken();
        return r;
    }

    /**
     * The chain of causes of an exception, outermost first.
     */
    public static String decomposeException(Throwable e)
    {
        StringBuffer sb = new StringBuffer();
        // Only the causes are listed, not e itself. The loop stops at a cause that returns itself.
        Throwable t = e == null ? null : e.getCause();
        while (t != null && t != e)
        {
            if (sb.length() > 0)
                sb.append(" <- ");
            sb.append(t.getClass().getName()).append(": ").append(t.getMessage());
            e = t;
            t = t.getCause();
        }
        return sb.toString();
    }
}
