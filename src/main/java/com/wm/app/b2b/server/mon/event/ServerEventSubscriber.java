/*
 * Dispatches each event exactly once to the monitoring manager. processEvent first drops an event
 * that is the same object as the one handled just before. It then picks the monitoring event type
 * by the server event's class. Alarm events are the only case that looks up the registered codes.
 * Error events are first reshaped into an error audit record by toAuditRecord.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.g11n.text.DateUtils;
import com.wm.util.event.Event;

import java.util.HashSet;
import java.util.Set;

/**
 * Takes the server's events for the monitoring API and hands each, as the monitoring event it
 * stands for, to the subscribers of that event code. ISMonEvtMgr subscribes it once for every
 * subscription a client makes, so the server hands it each event as often; it passes each on once.
 */
class ServerEventSubscriber extends BaseSubscriber
{
    /**
     * Made lazily by getInstance and shared by every subscription.
     */
    static ServerEventSubscriber gInstance;

    /**
     * Event codes some client registered. Only the alarm branch reads it, to choose which
     * alarm-based codes get an event.
     */
    Set<Integer> gRegistered = new HashSet<Integer>();
    /**
     * Compared by identity, so only a repeat of the event handled just before is dropped. An equal
     * but distinct event object is passed on again.
     */
    Event gLast;

    static synchronized ServerEventSubscriber getInstance()
    {
        if (gInstance == null) {
            gInstance = new ServerEventSubscriber();
        }
        return gInstance;
    }

    synchronized void setRegisteredEvent(int eventType)
    {
        gRegistered.add(Integer.valueOf(eventType));
    }

    synchronized boolean isRegistered(int eventType)
    {
        return gRegistered.contains(Integer.valueOf(eventType));
    }

    public boolean processEvent(Event event)
    {
        // The check and the update of gLast happen under one lock, so two deliveries of one event
        // can't both get past it.
        synchronized (this) {
            if (event == gLast) {
                return true;
            }
            gLast = event;
        }
        // gLast is already set here. If there is no manager, this event is lost, and its repeats
        // still return true.
        ISMonEvtMgr mgr = ISMonEvtMgr.getInstance();
        if (mgr == null) {
            return false;
        }
        if (event instanceof ShutDownEvent) {
            mgr.dispatch(ISMonEvtMgr.IS_SHUTDOWN_EVENT, new ISShutdownEvent((ShutDownEvent) event));
        } else if (event instanceof AlarmEvent) {
            // One AlarmEvent can become two monitoring events, one for each registered code. For
            // example, if only IS_ACCESS_DENIED_EVENT is registered, one ISAlarmEvent is made with
            // that code. If neither code is registered, nothing is dispatched, yet the call still
            // returns true.
            int[] codes = { ISMonEvtMgr.IS_ALARM_EVENT, ISMonEvtMgr.IS_ACCESS_DENIED_EVENT };
            for (int i = 0; i < codes.length; i++) {
                if (isRegistered(codes[i])) {
                    mgr.dispatch(codes[i], new ISAlarmEvent((AlarmEvent) event, codes[i]));
                }
            }
        } else if (event instanceof ExceptionEvent) {
            mgr.dispatch(ISMonEvtMgr.IS_SERVICE_EXCEPTION_EVENT, new ISServiceExceptionEvent((ExceptionEvent) event));
        } else if (event instanceof ErrorEvent) {
            mgr.dispatch(ISMonEvtMgr.IS_SERVICE_ERROR_EVENT, new ISServiceErrorEvent(toAuditRecord((ErrorEvent) event)));
        } else if (event instanceof JournalEvent) {
            try {
                // The factory chooses the concrete event, and it is dispatched under the code that
                // event carries. An exception from creating or dispatching it gives false.
                ISJournalLogEvent evt = JournalLogEventFactory.create((JournalEvent) event);
                mgr.dispatch(evt.getEventCode(), evt);
            } catch (Exception e) {
                return false;
            }
        } else {
            // Events of any other class are not dispatched.
            return false;
        }
        return true;
    }

    /** The error event in the form of the error audit record it was written with. */
    static IData toAuditRecord(ErrorEvent event)
    {
        // Maps the error event's data into an audit record: "stackTrace" goes to ErrStackTrace,
        // "error" to ErrorMessage and "node" to ServiceName. The event's time is written as a GMT
        // date string, and the record type and server ID are added. Both cursors are destroyed
        // before the record is returned.
        IDataCursor in = event.getEventData().getCursor();
        IData pub = IDataFactory.create();
        IDataCursor out = pub.getCursor();
        out.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.ErrorRecordType");
        out.insertAfter("ServerID", AuditLogManager.getAuditServerId());
        out.insertAfter("AuditTimestamp", DateUtils.getGmtDateTimeString(event.getTime()));
        out.insertAfter("ErrStackTrace", IDataUtil.getString(in, "stackTrace"));
        out.insertAfter("ErrorMessage", IDataUtil.getString(in, "error"));
        out.insertAfter("ServiceName", IDataUtil.getString(in, "node"));
        in.destroy();
        out.destroy();
        return pub;
    }
}
