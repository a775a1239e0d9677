/*
 * Sample subscriber, labelled by the id given to its constructor, that counts each event and
 * prints the first port state an ISPortEvent reports. It then looks up the port to print its
 * number and protocol.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.ISPort;

/** An example of a user written subscriber that registers to the Port events
*/
public class SamplePortEventSubscriber implements ISEventSubscriber
{
	int gHits = 0;
	String gId = null;
	
	public SamplePortEventSubscriber (String id)
	{
		gId = id;
	}
	
	public void processEvent(ISEvent ise)
	{
		System.out.println ("SamplePortEventSubscriber: Received event for subscriber "+gId);
		
		// Counted before the cast, so events that are not port events still raise getHits.
		gHits++;
		try
		{
			ISPortEvent ipe = (ISPortEvent) ise;
			
			if (ipe.isStarting())
				System.out.println("Port "+ipe.getName()+" is starting");
			else if (ipe.isStopping())
				System.out.println("Port "+ipe.getName()+" is stopping");
			else if (ipe.isOperational())
				System.out.println("Port "+ipe.getName()+" is operational");
			else if (ipe.isStopped())
				System.out.println("Port "+ipe.getName()+" has stopped");
			else if (ipe.isFailed())
				System.out.println("Port "+ipe.getName()+" has failed");
			else if (ipe.isSocketException())
				System.out.println("Port "+ipe.getName()+" had a socket/io exception");
			else if (ipe.isServiceAccessDenied())
				System.out.println("Port "+ipe.getName()+" has deny acces to service ");
			else if (ipe.isIPAccessDenied())
				System.out.println("Port "+ipe.getName()+" has deny access from host");
			else if (ipe.isRemoved())
				System.out.println("Port "+ipe.getName()+" was removed");

			// getPort looks the port up by the event's name through ISPort.getPort. A null result
			// skips the details, and an ISMException lands in the catch below.
			ISPort isp = ipe.getPort();
			if (isp!=null)
			{
				System.out.println("Port's number is "+isp.getListenerPort());
				System.out.println("Protocol used by port is "+isp.getProtocol());		
			}	
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public int getHits() { return(gHits); }
}
