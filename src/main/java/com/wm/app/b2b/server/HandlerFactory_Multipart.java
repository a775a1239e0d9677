/*
 * Builds a coder that reads a whole multipart body into named values and writes values back out as
 * a multipart body. decode takes the boundary from the body's first delimiter line and keeps it on
 * the coder, so a later encode on the same instance reuses it. Without a decode, the boundary is
 * made once from the clock and then kept. getContentType and encode both go through boundary(), so
 * the header and the body name the same boundary.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the coders of MIME multipart bodies. A body's parts become the input values, each under
 * its Content-ID (or "part<n>"): a String for a text part, else its bytes; the output is written
 * as one part a value, with the boundary of the request.
 */
public class HandlerFactory_Multipart
{
    /**
     * The service name plays no part; each call returns a fresh coder with no boundary yet.
     */
    public static Coder createCoder(String serviceName)
    {
        return new MultipartCoder();
    }

    static class MultipartCoder extends Coder
    {
        private String boundary;

        public String getContentType()
        {
            return "multipart/related; boundary=\"" + boundary() + "\"";
        }

        private String boundary()
        {
            if (boundary == null)
                boundary = "----=_Part_" + Long.toHexString(System.currentTimeMillis());
            return boundary;
        }

        public Values decode(InputStream is) throws IOException
        {
            Values v = new Values();
            if (is == null)
                return v;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > 0)
                bos.write(b, 0, n);
            // ISO-8859-1 maps each byte to one char, so the body can be searched as text and each
            // part turned back into its exact bytes.
            String body = new String(bos.toByteArray(), "ISO-8859-1");
            int start = body.indexOf("--");
            if (start < 0)
                return v;
            int eol = body.indexOf("\r\n", start);
            if (eol < 0)
                return v;
            // The boundary is whatever follows the first "--" up to the end of that line.
            boundary = body.substring(start + 2, eol).trim();
            String delim = "\r\n--" + boundary;
            int pos = eol + 2;
            int count = 0;
            while (pos < body.length())
            {
                int end = body.indexOf(delim, pos);
                if (end < 0)
                    break;
                String part = body.substring(pos, end);
                int hdrEnd = part.indexOf("\r\n\r\n");
                String headers = hdrEnd < 0 ? "" : part.substring(0, hdrEnd);
                // A part with no blank line after its headers is taken as all content, with no
                // headers.
                String content = hdrEnd < 0 ? part : part.substring(hdrEnd + 4);
                String id = header(headers, "Content-ID");
                if (id != null && id.startsWith("<") && id.endsWith(">"))
                    id = id.substring(1, id.length() - 1);
                String type = header(headers, "Content-Type");
                byte[] bytes = content.getBytes("ISO-8859-1");
                // A part with no Content-Type or a text type becomes a UTF-8 string; any other
                // part stays a byte array.
                Object value = type == null || type.toLowerCase().startsWith("text/") ? (Object) new String(bytes, "UTF-8") : bytes;
                // Parts without a Content-ID are named part1, part2 and so on, counting only the
                // unnamed parts.
                v.put(id == null ? "part" + (++count) : id, value);
                pos = end + delim.length();
                // A "--" right after the delimiter marks the closing boundary and ends the loop.
                if (body.startsWith("--", pos))
                    break;
                int next = body.indexOf("\r\n", pos);
                if (next < 0)
                    break;
                pos = next + 2;
            }
            return v;
        }

        private static String header(String headers, String name)
        {
            String[] lines = headers.split("\r\n");
            for (int i = 0; i < lines.length; i++)
            {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name))
                    return lines[i].substring(colon + 1).trim();
            }
            return null;
        }

        public void encode(OutputStream os, Values data) throws IOException
        {
            String bd = boundary();
            String[] keys = data == null ? new String[0] : data.getKeys();
            for (int i = 0; i < keys.length; i++)
            {
                Object value = data.get(keys[i]);
                // Null values and keys starting with "$" are skipped; byte arrays go out as
                // octet-stream, and any other value as its UTF-8 text.
                if (value == null || keys[i].startsWith("$"))
                    continue;
                boolean bin = value instanceof byte[];
                os.write(("--" + bd + "\r\nContent-ID: <" + keys[i] + ">\r\nContent-Type: "
                          + (bin ? "application/octet-stream" : "text/plain; charset=UTF-8") + "\r\n\r\n").getBytes("ISO-8859-1"));
                os.write(bin ? (byte[]) value : value.toString().getBytes("UTF-8"));
                os.write("\r\n".getBytes("ISO-8859-1"));
            }
            os.write(("--" + bd + "--\r\n").getBytes("ISO-8859-1"));
        }
    }
}
