/*
 * Sample subscriber that prints the audit context and error details of an ISServiceErrorEvent,
 * numbering each call by its running count.
 */
package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the ServiceException of
	events
*/
public class SampleServiceErrorEventSubscriber implements ISEventSubscriber
{
	int gHits = 0;
	
	public void processEvent(ISEvent ise)
	{
		// gHits is printed before it is raised, so the first event shows 0.
		System.out.println("Processing event for ServiceException "+gHits);
		try
		{
			ISServiceErrorEvent evt = (ISServiceErrorEvent)ise;
		
			System.out.println("Source of event: "+evt.getSource());
			System.out.println("Time of occurence of event: "+evt.getWhen());
			System.out.println("Time of occurence of audit event: "+evt.getTimestamp());
			System.out.println("Event type: "+evt.getEventType());
			System.out.println("Server ID: "+evt.getServerID());
			System.out.println("Schema type: "+evt.getAuditSchema());
			System.out.println("Schema version: "+evt.getSchemaVersion());
			System.out.println("Root Context ID: "+evt.getRootContextID());
			System.out.println("Parent Context ID: "+evt.getParentContextID());
			System.out.println("Context ID: "+evt.getContextID());
			// getService builds a new LString from the name read from the ServiceName key of the
			// published data.
			System.out.println("Error Service Name "+evt.getService().toString());
			System.out.println("Error Message "+evt.getExceptionMessage());
			System.out.println("Error Stack Trace "+evt.getErrorDump());
		}
		catch (Exception e) { e.printStackTrace(); }
		
		// This sits outside the try, so the count rises even when the cast fails or a getter
		// throws.
		gHits++;	
	}

	public int getHits() { return(gHits); }
}
