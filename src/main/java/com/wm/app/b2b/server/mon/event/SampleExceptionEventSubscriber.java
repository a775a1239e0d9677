/*
 * Sample subscriber that prints the fields of an ISServiceExceptionEvent to standard output, one
 * line per field.
 */
package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the Exception of
	events
*/
public class SampleExceptionEventSubscriber implements ISEventSubscriber
{
	public void processEvent(ISEvent ise)
	{
		try
		{
			// Any other event type makes this cast fail; the exception is caught and its stack
			// trace printed, so no fields are printed for that event.
			ISServiceExceptionEvent sse = (ISServiceExceptionEvent)ise;
		
			System.out.println("Source of ISServiceExceptionEvent: "+sse.getSource());
			System.out.println("Time of occurence of event: "+sse.getWhen());
			System.out.println("Event type: "+sse.getEventType());
			System.out.println("Exception message: "+sse.getExceptionMessage());
			System.out.println("Exception in service: "+sse.getService());
			System.out.println("Exception dump: "+sse.getErrorDump());
			System.out.println("Occurred in session: "+sse.getSessionID());
			System.out.println("Exception type: "+sse.getErrorType());
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
