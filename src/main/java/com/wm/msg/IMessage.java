package com.wm.msg;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A message that triggers receive: a type (the document type name), headers and a body.
 */
public interface IMessage
{
    String getType();

    String getMsgID();

    void setMsgID(String msgID);

    /**
     * The body as stored; it need not be IData, and JMSRoutingRule hands a non-IData body to its
     * filter as null.
     */
    Object getData();

    void setData(Object data);

    /** The body as IData. */
    IData getIData();

    /** The body wrapped in a pipeline under the key a service expects. */
    IData getIDataContainer();

    Header getHeader(String name);

    Header[] getHeaders();

    IData getAsData();

    Values getValues();
}
