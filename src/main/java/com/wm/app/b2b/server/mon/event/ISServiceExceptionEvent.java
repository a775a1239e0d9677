/*
 * Builds a monitoring event from the server's ExceptionEvent. The constructor reads the "service",
 * "error", "stackTrace" and "sessionID" entries of that event's data and keeps them as strings,
 * and the getters hand them back. The event's source is set to the service name.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.mon.LString;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A service ended with an exception: the service, the exception's text and, when known, its
 * stack and the session.
 */
public class ISServiceExceptionEvent extends ISEvent
{
    static final long serialVersionUID = 1L;

    String gService;
    String gMessage;
    String gErrorDump;
    String gSessionID;

    ISServiceExceptionEvent(ExceptionEvent ee)
    {
        gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVICE_EXCEPTION_EVENT),
                                    Util.getLocale(), ISMExceptionBundle.SERVICE_EXCEPTION_EVENT, null);
        gEventCode = ISMonEvtMgr.IS_SERVICE_EXCEPTION_EVENT;
        // The cursor is destroyed once all four entries are read, so no getter goes back to the
        // event's data.
        IDataCursor idc = ee.getEventData().getCursor();
        gService = IDataUtil.getString(idc, "service");
        gMessage = IDataUtil.getString(idc, "error");
        gErrorDump = IDataUtil.getString(idc, "stackTrace");
        gSessionID = IDataUtil.getString(idc, "sessionID");
        idc.destroy();
        // The source is the same text getService wraps, so both are null when the data has no
        // "service" entry.
        gSource = gService;
    }

    public LString getService()
    {
        return new LString(gService);
    }

    public String getExceptionMessage()
    {
        return gMessage;
    }

    public String getErrorDump()
    {
        return gErrorDump;
    }

    public String getSessionID()
    {
        return gSessionID;
    }

    /**
     * Returns the same message text as getExceptionMessage.
     */
    public String getErrorType()
    {
        return gMessage;
    }
}
