/*
 * Holds one protocol message and converts it to and from its wire form. write builds an envelope
 * document that holds the properties as a nested document of string values, then encodes it with
 * IDataBinCoder. read decodes such an envelope and rebuilds the message. A missing or unreadable
 * type becomes REQUEST, and the error is never filled in from the wire. The data document is the
 * only field that can change after construction.
 */
package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A message of the server's client protocol: an id, a command (the service to run, or a reply's
 * request command), properties, a document of data, and its type: a request, a reply to the
 * request of the same id, or an error. On the wire it is one document in the binary IData coding:
 * "uuid", "cmd", "type", "props" and "data".
 */
public class WmMessage implements IMessage
{
    /**
     * These numbers go on the wire as decimal text in "type", so their values must match what the
     * other end sends.
     */
    public static final int REQUEST = 1;
    public static final int REPLY = 2;
    public static final int ERROR = 3;

    public static final String CONTENT_TYPE = "application/x-wmidatabin";

    private final String uuid;
    private final String cmd;
    private final Properties props;
    /**
     * Not final; setData can swap the payload before the message is written.
     */
    private IData data;
    private final int type;
    /**
     * Local to this object; write does not send it, so a message that is read always has null
     * here.
     */
    private final CommException error;

    private WmMessage(String uuid, String cmd, Properties props, IData data, int type, CommException error)
    {
        this.uuid = uuid;
        this.cmd = cmd;
        // Null properties become an empty set, so getProperties and write never have to check for
        // null.
        this.props = props == null ? new Properties() : props;
        this.data = data;
        this.type = type;
        this.error = error;
    }

    public static WmMessage createMessage(String uuid, String cmd, Properties props, IData data, int type, CommException error)
    {
        return new WmMessage(uuid, cmd, props, data, type, error);
    }

    /** The reply to a request: its id and command, the given data. */
    public static WmMessage createCorelatedMessage(IMessage request, IData data)
    {
        // A null request gives a reply with null id and command.
        return new WmMessage(request == null ? null : request.getUUID(),
                             request == null ? null : request.getCommand(), null, data, REPLY, null);
    }

    public String getUUID()
    {
        return uuid;
    }

    public String getCommand()
    {
        return cmd;
    }

    public Properties getProperties()
    {
        return props;
    }

    public IData getData()
    {
        return data;
    }

    public void setData(IData data)
    {
        this.data = data;
    }

    public int getType()
    {
        return type;
    }

    public CommException getError()
    {
        return error;
    }

    public void write(OutputStream out) throws IOException
    {
        // The envelope is rebuilt on each call, so it reflects the current data, including data
        // changed through setData.
        IData env = IDataFactory.create();
        IDataCursor c = env.getCursor();
        IDataUtil.put(c, "uuid", uuid);
        IDataUtil.put(c, "cmd", cmd);
        // The type is sent as text; read parses it back with Integer.parseInt.
        IDataUtil.put(c, "type", Integer.toString(type));
        IData p = IDataFactory.create();
        IDataCursor pc = p.getCursor();
        // propertyNames also lists defaults of the Properties, so these go out flattened as plain
        // entries.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            IDataUtil.put(pc, k, props.getProperty(k));
        }
        pc.destroy();
        IDataUtil.put(c, "props", p);
        IDataUtil.put(c, "data", data);
        c.destroy();
        // The stream is not flushed here; the caller flushes it.
        new IDataBinCoder().encode(out, env);
    }

    public static WmMessage read(InputStream in) throws IOException
    {
        // Blocks until one whole envelope is decoded from the stream.
        IData env = new IDataBinCoder().decode(in);
        IDataCursor c = env.getCursor();
        String uuid = IDataUtil.getString(c, "uuid");
        String cmd = IDataUtil.getString(c, "cmd");
        // REQUEST is kept when "type" is missing or not a number; parseInt of null also throws
        // NumberFormatException.
        int type = REQUEST;
        try {
            type = Integer.parseInt(IDataUtil.getString(c, "type"));
        } catch (NumberFormatException e) {
        }
        Properties props = new Properties();
        IData p = IDataUtil.getIData(c, "props");
        if (p != null) {
            IDataCursor pc = p.getCursor();
            while (pc.next()) {
                // String.valueOf turns any non-String value into text and a null value into
                // "null".
                props.setProperty(pc.getKey(), String.valueOf(pc.getValue()));
            }
            pc.destroy();
        }
        IData data = IDataUtil.getIData(c, "data");
        c.destroy();
        // Properties are always non-null here, and "data" may be null when the envelope lacks it.
        return new WmMessage(uuid, cmd, props, data, type, null);
    }
}
