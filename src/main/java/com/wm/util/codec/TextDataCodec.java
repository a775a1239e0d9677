/*
 * Writes the elements of an IData level as indented text, recursing into nested IData, and reads
 * such text back by inserting elements through a cursor. Encoding walks a clone of the caller's
 * cursor from home, so the caller's position is left as it was. Decoding inserts after the
 * caller's cursor, and each nested level gets its own shared cursor, which is destroyed once its
 * closing brace is read. Non-string values pass through DataCoder and Base64, so the text holds
 * whatever the BinaryCodec writes.
 */
package com.wm.util.codec;

import com.wm.data.DataException;
import com.wm.data.DataSharedTreeCursor;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * The elements of an IData level as lines of text, one element a line, nested IData indented
 * within braces:
 * <pre>
 *   key=text              a string
 *   key:class=base64      any other value, written by the BinaryCodec
 *   key {                 an IData, its elements, then a line "}"
 * </pre>
 * Backslash, newline, return, '=', ':' and '{' are escaped with a backslash in keys; values are
 * escaped the same way.
 */
public final class TextDataCodec
{
    private TextDataCodec()
    {
    }

    /**
     * The text of the elements of the cursor's level.
     */
    public static String encode(DataSharedTreeCursor c) throws DataException, IOException
    {
        StringBuffer sb = new StringBuffer();
        IDataSharedCursor cc = c.getCursorClone();
        try
        {
            cc.home();
            encode(cc, sb, "");
        }
        finally
        {
            cc.destroy();
        }
        return sb.toString();
    }

    private static void encode(IDataSharedCursor c, StringBuffer sb, String pad) throws DataException, IOException
    {
        while (c.next())
        {
            String key = c.getKey();
            Object v = c.getValue();
            // A null key is written as an empty key, so it reads back as the empty string.
            sb.append(pad).append(escape(key == null ? "" : key));
            if (v instanceof IData)
            {
                sb.append(" {\n");
                IDataSharedCursor sub = ((IData) v).getSharedCursor();
                try
                {
                    // Each level adds two spaces; decode ignores the indentation and relies on the
                    // braces alone.
                    encode(sub, sb, pad + "  ");
                }
                finally
                {
                    sub.destroy();
                }
                sb.append(pad).append("}\n");
            }
            else if (v instanceof String)
                sb.append('=').append(escape((String) v)).append('\n');
            else
            {
                // A null value is written as ':null=' with no data, and decode turns that back
                // into null.
                String cls = v == null ? "null" : v.getClass().getName();
                String data = "";
                if (v != null)
                {
                    try
                    {
                        data = new String(Base64.encode(DataCoder.encode(v)), "US-ASCII");
                    }
                    catch (com.wm.io.codec.CodecException e)
                    {
                        throw new IOException(e.getMessage());
                    }
                }
                sb.append(':').append(cls).append('=').append(data).append('\n');
            }
        }
    }

    /**
     * Inserts the elements the text holds after the cursor's position.
     */
    public static void decode(DataSharedTreeCursor c, String text) throws DataException, IOException
    {
        BufferedReader in = new BufferedReader(new StringReader(text));
        decode(c, in);
    }

    private static void decode(IDataSharedCursor c, BufferedReader in) throws DataException, IOException
    {
        String line;
        while ((line = in.readLine()) != null)
        {
            // Leading spaces are only indentation; a space that belongs to a key was escaped, so a
            // backslash precedes it and it is never stripped here.
            int lead = 0;
            while (lead < line.length() && line.charAt(lead) == ' ')
                lead++;
            line = line.substring(lead);
            if (line.trim().length() == 0)
                continue;
            // A closing brace ends the current level and returns to the caller's loop, which reads
            // on from the same reader; at the top level it simply stops decoding.
            if (line.trim().equals("}"))
                return;
            int end = keyEnd(line);
            String key = unescape(line.substring(0, end));
            String rest = line.substring(end);
            // Encode writes ' {' after the key, and keyEnd stops at that space, so rest is ' {'
            // and is normalized here.
            if (rest.trim().equals("{"))
                rest = "{";
            if (rest.equals("{"))
            {
                IData d = c.insertDataAfter(key);
                IDataSharedCursor sub = d.getSharedCursor();
                try
                {
                    // The nested call consumes lines up to the matching '}', so the outer loop
                    // resumes after it.
                    decode(sub, in);
                }
                finally
                {
                    sub.destroy();
                }
            }
            else if (rest.startsWith("="))
                c.insertAfter(key, unescape(rest.substring(1)));
            else if (rest.startsWith(":"))
            {
                // The class name between ':' and '=' is not used; the value comes from the encoded
                // bytes alone, and empty data gives null.
                int eq = rest.indexOf('=');
                String data = eq < 0 ? "" : rest.substring(eq + 1);
                Object v = null;
                if (data.length() > 0)
                {
                    try
                    {
                        v = DataCoder.decode(Base64.decode(data));
                    }
                    catch (com.wm.io.codec.CodecException e)
                    {
                        throw new IOException(e.getMessage());
                    }
                }
                c.insertAfter(key, v);
            }
            else
                throw new IOException("bad line: " + line);
        }
    }

    /**
     * The end of the escaped key at the start of a line.
     */
    private static int keyEnd(String line)
    {
        // A backslash skips itself and the escaped character, so an escaped '=' does not end the
        // key; for 'a\ b=x' the key ends at index 4.
        int i = 0;
        while (i < line.length())
        {
            char ch = line.charAt(i);
            if (ch == '\\')
                i += 2;
            else if (ch == '=' || ch == ':' || ch == '{' || ch == ' ')
                break;
            else
                i++;
        }
        // A trailing backslash moves i past the end, so i is capped at the line's length.
        return Math.min(i, line.length());
    }

    static String escape(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                // Each character keyEnd stops at is escaped, as are backslash and '}', so keys and
                // values read back as written.
                case '\\':
                case '=':
                case ':':
                case '{':
                case '}':
                case ' ':
                    sb.append('\\').append(ch);
                    break;
                // Newline and return become '\n' and '\r', which keeps each element on one line.
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String unescape(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as is.
            if (ch == '\\' && i + 1 < s.length())
            {
                char n = s.charAt(++i);
                // Only 'n' and 'r' have a special meaning; any other escaped character stands for
                // itself, so '\=' gives '='.
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            }
            else
                sb.append(ch);
        }
        return sb.toString();
    }
}
