/*
 * Carries one dispatched document: a header IData of named Header entries, a type name, a payload
 * object, a message ID, the ID of the coder for the payload and an optional data source.
 * getHeader, setHeader and getHeaders all use one lazily created cursor, so each call repositions
 * the same cursor. getAsData and setFromData map the fields to and from an IData under the KEY_
 * constants. getValues and setValues wrap that same mapping for the Values coder. deepClone builds
 * an independent copy by running the payload through the named coder's decodeToIData.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements IMessage for the messaging layer, IDataPortable for IData conversion and
 * ValuesCodable for Values encoding; the last two share getAsData and setFromData.
 */
public class DispatcherMessage implements IMessage, IDataPortable, ValuesCodable {

    /**
     * Header table whose values are cast to Header on read; the one-argument constructor creates
     * it empty, and the four-argument constructor takes it as given.
     */
    IData _hdr;
    Object _data;
    /**
     * Cursor over _hdr, created by the four-argument constructor or on the first header call, then
     * reused by every header method.
     */
    IDataCursor _hdrCr;
    String _type;
    String _msgID;
    String _coderId;
    String _dataSource;
    /**
     * Held only for callers through get_originalData and set_originalData; no other method here
     * reads it.
     */
    Object _originalData;

    public final static String KEY_HDR = "header";
    public final static String KEY_DATA = "data";
    public final static String KEY_TYPE = "type";
    public final static String KEY_CODER = "coder";
    public final static String KEY_DATA_SRC = "dataSource";
    public final static String KEY_MSGID = "msgId";


    /**
     * Header name and its two values marking a message volatile or persistent.
     */
    public static final String KEY_PERSISTENCE_TYPE = "PTYPE";
    public static final String KEY_PERSISTENCE_TYPE_VOLATILE = "0";
    public static final String KEY_PERSISTENCE_TYPE_PERSISTENT = "1";

    public DispatcherMessage() {
        this(null);
    }

    /**
     * Leaves _hdrCr null so the first header call creates it; type, data and message ID stay null.
     */
    public DispatcherMessage(String coderId) {
        _hdr = IDataFactory.create();
        _coderId = coderId;
    }

    public DispatcherMessage(IData hdr,
                             String type,
                             IData data,
                             String coderId) {
        _hdr = hdr;
        // hdr must be non-null, because its cursor is taken at once.
        _hdrCr = _hdr.getCursor();
        _type = type;
        _data = data;
        _coderId = coderId;
    }

    /**
     * Deep-copies the header and the decoded payload, using the coder named by coderId or the
     * Broker event coder when it is null. An unknown coder or a decode failure is thrown as an
     * IOException, so no clone is made without its data.
     */
    public static DispatcherMessage deepClone(DispatcherMessage src)
            throws IOException {

        // The header is deep-copied directly, but the payload is taken from the coder's
        // decodeToIData result rather than from _data, so the clone always holds IData.
        IData cloneHeader = IDataUtil.deepClone(src._hdr);
        IData cloneData = null;

        try {
            if (src._coderId != null) {

                IDispatcherMessageCoder coder =
                        DispatcherManager.getDispatcherManager(src._coderId).getDispatcherMessageCoder();
                cloneData = IDataUtil.deepClone(coder.decodeToIData(src, false));
            } else {
                cloneData = IDataUtil.deepClone(BrokerEventCoder.decodeToIData(src, false));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        // The clone keeps the source's type, coder and message ID; data source, original data and
        // the broker event are not carried over.
        DispatcherMessage cloneDm = new DispatcherMessage(cloneHeader, src._type, cloneData, src._coderId);
        cloneDm._msgID = src._msgID;
        return cloneDm;
    }

    public String getDataSource() {
        return _dataSource;
    }

    public void setDataSource(String dataSource) {
        _dataSource = dataSource;
    }

    public String getCoderId() {
        return _coderId;
    }

    public void setCoderId(String coderId) {
        _coderId = coderId;
    }

    /**
     * Returns null when no entry has that name; a value that is not a Header would fail the cast.
     */
    public Header getHeader(String name) {
        if (_hdrCr == null) {
            _hdrCr = _hdr.getCursor();
        }
        return (Header) IDataUtil.get(_hdrCr, name);
    }

    public void setHeader(String name, Header hdr) {
        if (_hdrCr == null) {
            _hdrCr = _hdr.getCursor();
        }
        IDataUtil.put(_hdrCr, name, hdr);
    }

    public void setHeader(String name, String value) {
        if (_hdrCr == null) {
            _hdrCr = _hdr.getCursor();
        }
        // The Header is built with the same name as its key.
        IDataUtil.put(_hdrCr, name, new Header(name, value));

    }

    public Header[] getHeaders() {
        if (_hdrCr == null) {
            _hdrCr = _hdr.getCursor();
        }
        // Rewinds the shared cursor and collects the values in table order, leaving the cursor on
        // the last entry.
        _hdrCr.first();
        ArrayList l = new ArrayList(10);
        do {
            l.add(_hdrCr.getValue());
        } while (_hdrCr.next());

        // An empty list gives null rather than an empty array.
        int length = l.size();
        if (length > 0) {
            Header[] hdrarray = new Header[length];
            return (Header[]) l.toArray(hdrarray);
        }
        return null;
    }

    public String getType() {
        return (_type);
    }

    public void setType(String type) {
        _type = type;
    }

    public String getMsgID() {
        return (_msgID);
    }

    /**
     * Reads the "delc" header; a non-numeric value or a missing header yields -1.
     */
    public int getRedeliveryCount() {
        // For example, a "delc" value of "3" gives 3, while "x" or no header at all gives -1.
        int count = -1;

        try {
            Header delc = getHeader("delc");
            if (delc != null) {
                count = Integer.parseInt(delc.getValue());
            }
        } catch (NumberFormatException nfe) {
        }

        return count;
    }

    public void setMsgID(String msgID) {
        _msgID = msgID;
    }

    public Object getData() {
        return (_data);
    }

    public void setData(Object data) {
        _data = data;
    }

    public IData getIData() {
        // Any other payload type, or no payload, gives null.
        return _data instanceof IData ? (IData) _data : null;
    }

    /**
     * The body in a pipeline under the document type, as a trigger's service receives it.
     */
    public IData getIDataContainer() {
        IData body = getIData();
        if (body == null) {
            return null;
        }
        // For type "a:doc" the result is a new IData holding one entry, "a:doc" mapped to the
        // body.
        IData inputs = IDataFactory.create();
        IDataCursor c = inputs.getCursor();
        c.insertAfter(_type, body);
        c.destroy();
        return inputs;
    }

    public IData getAsData() {
        // Null fields are stored as null values under their keys; _originalData and the broker
        // event are not included.
        Object[][] o = {{KEY_HDR, _hdr}
                , {KEY_TYPE, _type}
                , {KEY_CODER, _coderId}
                , {KEY_DATA_SRC, _dataSource}
                , {KEY_DATA, _data}
                , {KEY_MSGID, _msgID}
        };
        return IDataFactory.create(o);
    }

    public void setFromData(IData data) {
        IDataCursor data_c = data.getCursor();
        // Missing keys leave null in header, type, data and message ID.
        _hdr = (IData) IDataUtil.get(data_c, KEY_HDR);
        _type = IDataUtil.getString(data_c, KEY_TYPE);
        _data = IDataUtil.get(data_c, KEY_DATA);
        _msgID = IDataUtil.getString(data_c, KEY_MSGID);

        // first(KEY_CODER) separates an absent key from one holding null: a present null keeps
        // _coderId null rather than falling back.
        if (data_c.first(KEY_CODER)) {
            _coderId = IDataUtil.getString(data_c, KEY_CODER);
        } else {
            // No coder recorded: fall back to the Broker event coder
            _coderId = "BrokerEventCoder";
        }

        // An absent data source key leaves the current value unchanged, unlike the fields above.
        if (data_c.first(KEY_DATA_SRC)) {
            _dataSource = IDataUtil.getString(data_c, KEY_DATA_SRC);
        }
    }

    public Values getValues() {
        return Values.use(getAsData());
    }

    public void setValues(Values vals) {
        setFromData(vals.getIData());
    }


    /**
     * Throws NullPointerException if the header is null.
     */
    public String toString() {
        // Starts from Object.toString and appends labelled fields with no separators between them.
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("Headers=");
        sb.append(_hdr.toString());
        sb.append("Type=");
        sb.append(_type);
        sb.append("Data=");
        sb.append(_data);
        sb.append("MsgId=");
        sb.append(_msgID);

        return (sb.toString());
    }

    /**
     * Opaque broker event, held only through setBrokerEvent and getBrokerEvent.
     */
    private Object _be = null;

    public void setBrokerEvent(Object be) {
        _be = be;
    }

    public Object getBrokerEvent() {
        return _be;
    }

    public Object get_originalData() {
        return _originalData;
    }

    public void set_originalData(Object data) {
        _originalData = data;
    }
}
