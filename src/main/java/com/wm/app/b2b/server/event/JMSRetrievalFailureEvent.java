/*
 * Records a JMS trigger's message failure as entries in the event's document: trigger name,
 * destination index, delivery count, time, error code and text, and the message itself.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;

import java.util.Date;

/** Raised when a JMS trigger gives up on a message it could not process. */
public class JMSRetrievalFailureEvent extends ServerEvent {

    public JMSRetrievalFailureEvent(String triggerName, int destinationIndex, int deliveryCount,
            Date time, Throwable error, IData message) {
        // The Throwable form has no error code and stores the error's toString, or null when no
        // error is given.
        this(triggerName, destinationIndex, deliveryCount, time, null,
             error == null ? null : error.toString(), message);
    }

    public JMSRetrievalFailureEvent(String triggerName, int destinationIndex, int deliveryCount,
            Date time, String errorCode, String errorMessage, IData message) {
        put("triggerName", triggerName);
        // The numbers are boxed because the document holds objects.
        put("destinationIndex", Integer.valueOf(destinationIndex));
        put("deliveryCount", Integer.valueOf(deliveryCount));
        put("time", time);
        put("errorCode", errorCode);
        put("errorMessage", errorMessage);
        put("JMSMessage", message);
    }
}
