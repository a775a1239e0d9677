package com.wm.lang.websvc;

/** The response message of an operation: body, headers and the faults it may give instead. */
public class WSRespMessage extends WSReqMessage
{
    private WSFault[] faults;

    public WSRespMessage(WSBody body, WSHeader[] headers, WSFault[] faults)
    {
        super(body, headers);
        // Null faults become an empty array, like the headers.
        this.faults = faults == null ? new WSFault[0] : faults;
    }

    public WSFault[] getFaults()
    {
        return faults;
    }
}
