/*
 * Gathers the broker protocol details of one dispatcher message into an IData. It holds the
 * protocol name, the message ID and up to four optional headers, each copied under its own header
 * name. The interface methods only read this data: lookup by key, a list of keys, a setter that
 * always returns false and no response properties.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.Header;

import java.util.Vector;

/**
 * This object will hold transport specific protocol information
 * corresponding to a dispatch message
 */
public class BrokerProtocolInfoImpl implements ProtocolInfoIf {

    /**
     * Filled only in the constructor and read afterwards through _reqCr.
     */
    private IData _reqProtoData;
    private IData _repProtoData;
    private IDataCursor _reqCr;
    private IDataCursor _repCr;

    public BrokerProtocolInfoImpl(DispatcherMessage dm) {

        _reqProtoData = IDataFactory.create();
        // _repCr is a second cursor over the same request data, not over _repProtoData.
        _repCr = _reqProtoData.getCursor();
        _reqCr = _reqProtoData.getCursor();
        
        // With a null message the data stays empty. getProtocolProperty then returns null for any
        // key, and getProtocolPropertyList returns null.
        if (dm != null) {
            
            // insertAfter on the fresh cursor appends in order. The keys come out as protocol,
            // reid, then whichever of rseqn, rmsg, trgr and delc are present.
            _reqCr.insertAfter("protocol", "BROKER");
            _reqCr.insertAfter("reid", dm.getMsgID());
    
            Header receiptHdr = dm.getHeader("rseqn");
            if (receiptHdr != null)
                _reqCr.insertAfter("rseqn", receiptHdr.getValue());
    
            Header replyEventNameHdr = dm.getHeader("rmsg");
            if (replyEventNameHdr != null)
                _reqCr.insertAfter("rmsg", replyEventNameHdr.getValue());
    
            Header tgrHeader = dm.getHeader("trgr");
            if (tgrHeader != null)
                _reqCr.insertAfter("trgr", tgrHeader.getValue());
    
            Header retryCountHdr = dm.getHeader("delc");
            if (retryCountHdr != null)
                _reqCr.insertAfter("delc", retryCountHdr.getValue());
        }
    }
    
    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.ProtocolInfoIf#getProtocolProperty(java.lang.String)
     */
    public Object getProtocolProperty(String property) {
        // The cursor moves to the first entry with that key. A missing key yields null.
        if(_reqCr.first(property)){
            return _reqCr.getValue();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.ProtocolInfoIf#setProtocolProperty(java.lang.String, java.lang.String)
     */
    public boolean setProtocolProperty(String property, String value) {
        // Nothing is stored. Every property stays as the constructor set it.
        return false;
    }

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.ProtocolInfoIf#getProtocolPropertyList()
     */
    public String[] getProtocolPropertyList() {
        // This method and getProtocolProperty move the same cursor, so each call repositions it
        // before reading.
        boolean hasNext = _reqCr.first();
        Vector v = new Vector();
        while(hasNext){
            v.addElement(_reqCr.getKey());
            hasNext = _reqCr.next();
        }
        if(v.size() > 0){
            String keys[] = new String[v.size()];
            v.copyInto(keys);
            return keys;
        }
        // Null is returned rather than an empty array when there are no keys.
        return null;
    }

    public IData getResponseProtocolProperties() {
        return null;
    }
}
