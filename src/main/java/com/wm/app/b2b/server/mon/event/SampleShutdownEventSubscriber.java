package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the Shutdown
	events
*/
public class SampleShutdownEventSubscriber implements ISEventSubscriber
{
	public void processEvent(ISEvent ise)
	{
		try
		{
			ISShutdownEvent sse = (ISShutdownEvent)ise;
		
			System.out.println("Source of ISShutdownEvent: "+sse.getSource());
			// The value is reported in minutes.
			System.out.println("Time (min) until shutdown of server: "+sse.getTimeToShutdown());
			System.out.println("Time of occurence of event: "+sse.getWhen());
			System.out.println("Event type: "+sse.getEventType());
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
