/*
 * Writes a properties file that Properties.load can read back, in the same ISO 8859-1 form as
 * Properties.store but with the keys in ascending order. Saves of the same settings then differ
 * only in the date line and in changed entries. store snapshots the keys, sorts them, and writes
 * each key and value through escape.
 */
package com.wm.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Writes properties as Properties.store does (ISO 8859-1, escapes, a comment and a date line),
 * but with the keys in sorted order, so that saved configuration files read and compare well.
 */
public class SortedPropertiesWriter
{
    private final Properties props;

    public SortedPropertiesWriter(Properties props)
    {
        this.props = props;
    }

    /** Writes the properties to the stream, which is flushed but not closed. */
    public void store(OutputStream out, String comments) throws IOException
    {
        // The writer is flushed at the end but never closed, because closing it would close the
        // caller's stream.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
        if (comments != null) {
            w.write("#" + escape(comments, false));
            w.newLine();
        }
        w.write("#" + new Date().toString());
        w.newLine();
        ArrayList<String> keys = new ArrayList<String>();
        // Properties synchronizes on itself, so holding its lock keeps the iteration safe from
        // concurrent changes. The values are read afterwards, one get at a time.
        synchronized (props) {
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                keys.add(String.valueOf(e.getKey()));
            }
        }
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // A key removed after the snapshot reads null here and is written with an empty value.
            Object val = props.get(key);
            w.write(escape(key, true) + "=" + escape(val == null ? "" : val.toString(), false));
            w.newLine();
        }
        w.flush();
    }

    private static String escape(String s, boolean isKey)
    {
        StringBuffer sb = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case ' ':
                // A space is escaped everywhere in a key, where it would end the key, but in a
                // value only at the start, where load would strip it. For example, the key "a b"
                // becomes "a\ b".
                if (i == 0 || isKey) sb.append('\\');
                sb.append(' ');
                break;
            case '\\': sb.append("\\\\"); break;
            case '\t': sb.append("\\t"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\f': sb.append("\\f"); break;
            case '=': case ':': case '#': case '!':
                sb.append('\\').append(c);
                break;
            default:
                if (c < 0x20 || c > 0x7e) {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u").append("0000".substring(hex.length())).append(hex);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
