package com.wm.util.io;

import com.wm.util.security.WmSecureString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads lines typed at the terminal; in NO_ECHO mode what is typed is not shown (a password).
 */
public class Console
{
    public static final int ECHO = 0;
    public static final int NO_ECHO = 1;

    private final int mode;

    /**
     * Shared by every Console and made on first use, so lines read ahead from System.in are not
     * lost between readers.
     */
    private static BufferedReader stdin;

    /**
     * Synchronized so that two threads never make two readers over System.in.
     */
    private static synchronized String readStdinLine() throws IOException
    {
        if (stdin == null) {
            stdin = new BufferedReader(new InputStreamReader(System.in));
        }
        return stdin.readLine();
    }

    private Console(int mode)
    {
        this.mode = mode;
    }

    public static Console get(int mode)
    {
        return new Console(mode);
    }

    /**
     * Shows the title (when given) and the prompt and returns the line typed; null at the end of
     * the input.
     */
    public WmSecureString readLine(String prompt, String title) throws IOException
    {
        // Null when there is no terminal; then the line comes from System.in in either mode.
        java.io.Console c = System.console();
        if (title != null && title.length() > 0) {
            System.out.println(title);
        }
        if (c != null) {
            if (mode == NO_ECHO) {
                // The "%s" format keeps a '%' in the prompt from being read as a format directive.
                char[] pw = c.readPassword("%s", prompt == null ? "" : prompt);
                return pw == null ? null : new WmSecureString(pw);
            }
            String line = c.readLine("%s", prompt == null ? "" : prompt);
            return line == null ? null : new WmSecureString(line);
        }
        if (prompt != null) {
            System.out.print(prompt);
            System.out.flush();
        }
        String line = readStdinLine();
        return line == null ? null : new WmSecureString(line);
    }
}
