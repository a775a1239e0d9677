package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the Alarm events
*/
public class SampleAlarmEventSubscriber implements ISEventSubscriber
{
	public void processEvent(ISEvent ise)
	{
		try
		{
			// A different event type fails the cast, and the exception is only printed.
			ISAlarmEvent isae = (ISAlarmEvent)ise;
			
			System.out.println("Time of occurence of event: "+isae.getWhen());
			System.out.println("Event type: "+isae.getEventType());
			System.out.println("Exception message: "+isae.getMessage());
			System.out.println("URL/Service: "+isae.getFailedService());
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
