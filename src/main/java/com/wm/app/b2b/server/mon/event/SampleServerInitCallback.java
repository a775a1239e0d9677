package com.wm.app.b2b.server.mon.event;

/** An example of a user written callback that is notified when the server
	has been initialized
*/
public class SampleServerInitCallback implements IServInit
{
	public void ISisInitialized()
	{
		// Called once the server is initialized. Monitoring calls made before this point may not
		// succeed.
		System.out.println("The IS has started, and can be monitored starting now");
	}
}
