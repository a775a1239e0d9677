/*
 * Turns a server alarm event into a monitoring event: the type is the localized alarm label, and
 * the time, source and message are copied from the alarm's data.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * The server refused a request (access denied): when, the URL or service refused, and the message.
 */
public class ISAlarmEvent extends ISEvent
{
    static final long serialVersionUID = 1L;

    String gMessage;
    String gFailedService;

    ISAlarmEvent(AlarmEvent ae, int eventCode)
    {
        // The type label is resolved now, in the caller's locale, and also keeps its bundle key.
        gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.ALARM_EVENT), Util.getLocale(),
                                    ISMExceptionBundle.ALARM_EVENT, null);
        gEventCode = eventCode;
        IDataCursor idc = ae.getEventData().getCursor();
        Object time = IDataUtil.get(idc, "time");
        // The time is taken only when it is a Date; otherwise gWhen is not assigned here.
        if (time instanceof Date) {
            gWhen = (Date) time;
        }
        gFailedService = IDataUtil.getString(idc, "source");
        idc.destroy();
        gMessage = ae.getMessage();
        // The event's source is the refused service or URL, the same value getFailedService
        // returns.
        gSource = gFailedService;
    }

    public String getMessage()
    {
        return gMessage;
    }

    public String getFailedService()
    {
        return gFailedService;
    }
}
