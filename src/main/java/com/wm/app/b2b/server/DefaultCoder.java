package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The coder for bodies of a type the server has no handler for: the service gets the body as the
 * stream "contentStream"; output is written as "name=value" lines.
 */
public class DefaultCoder extends Coder
{
    public Values decode(InputStream is) throws IOException
    {
        Values v = new Values();
        // The stream is handed on unread, for the service to consume. A null stream gives empty
        // input.
        if (is != null)
            v.put("contentStream", is);
        return v;
    }

    public void encode(OutputStream os, Values data) throws IOException
    {
        if (data == null)
            return;
        String[] keys = data.getKeys();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++)
            sb.append(keys[i]).append('=').append(data.get(keys[i])).append("\r\n");
        os.write(sb.toString().getBytes("UTF-8"));
    }
}
