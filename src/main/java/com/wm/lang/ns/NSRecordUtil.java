package com.wm.lang.ns;

/**
 * Operations on records.
 */
public class NSRecordUtil
{
    /**
     * Makes the record publishable under the event description, or, given null, an ordinary
     * document type again; the record's event type registration follows.
     */
    public static void transform(NSRecord record, EventDescription ed)
    {
        if (record == null)
            return;
        // The old event type is released before the description changes. With a null description
        // the record stays unregistered.
        EventTypeRegistry.current().unregister(record);
        record.setEventDescription(ed);
        if (ed != null && record.getNSName() != null && ed.getBrokerEventTypeName() != null)
            EventTypeRegistry.current().register(ed.getBrokerEventTypeName(), record.getNSName());
    }
}
