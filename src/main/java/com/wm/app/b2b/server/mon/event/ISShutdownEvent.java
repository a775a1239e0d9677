/*
 * Builds a monitoring event from the server's ShutDownEvent and keeps the "stage" entry of its
 * data as the time left before shutdown.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The server is shutting down; the shutdown event's stage tells how many minutes are left.
 */
public class ISShutdownEvent extends ISEvent
{
    static final long serialVersionUID = 1L;

    int gTimeToShutdown;

    ISShutdownEvent(ShutDownEvent se)
    {
        gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVER_SHUTDOWN_EVENT),
                                    Util.getLocale(), ISMExceptionBundle.SERVER_SHUTDOWN_EVENT, null);
        gEventCode = ISMonEvtMgr.IS_SHUTDOWN_EVENT;
        IDataCursor idc = se.getEventData().getCursor();
        // The stage is read as a plain object and is kept only when it is an Integer. For stage
        // Integer 5, getTimeToShutdown gives 5. When the entry is absent or of any other type, the
        // field keeps its default of 0.
        Object stage = IDataUtil.get(idc, "stage");
        idc.destroy();
        if (stage instanceof Integer) {
            gTimeToShutdown = ((Integer) stage).intValue();
        }
    }

    public int getTimeToShutdown()
    {
        return gTimeToShutdown;
    }
}
