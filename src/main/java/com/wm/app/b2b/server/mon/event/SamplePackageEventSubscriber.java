/*
 * Sample subscriber that casts each event to ISPackageEvent, prints the first package state that
 * holds, and counts the event.
 */
package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the Package events
*/
public class SamplePackageEventSubscriber implements ISEventSubscriber
{
	int gHits = 0;
	
	public void processEvent(ISEvent ise)
	{
		try
		{
			ISPackageEvent ipe = (ISPackageEvent) ise;
			
			// If no state test holds, nothing is printed but the event is still counted; a failed
			// cast skips the count.
			if (ipe.isStarting())
				System.out.println("Package "+ipe.getName()+" is starting");
			else if (ipe.isStopping())
				System.out.println("Package "+ipe.getName()+" is stopping");
			else if (ipe.isOperational())
				System.out.println("Package "+ipe.getName()+" is operational");
			else if (ipe.isReloaded())
				System.out.println("Package "+ipe.getName()+" has been reloaded");
			else if (ipe.isFailed())
				System.out.println("Package "+ipe.getName()+" has failed");
			else if (ipe.isRemoved())
				System.out.println("Package "+ipe.getName()+" was removed");
			
			gHits++;
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public int getHits() { return(gHits); }
}
