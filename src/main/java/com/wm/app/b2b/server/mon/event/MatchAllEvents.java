package com.wm.app.b2b.server.mon.event;

/** This is a very simple implementation of the IMatchEventSubscriber interface.
	It always return true for a match, thereby subscribing to all events.  This
	is essentialy equivalent to a monitoring client adding an ISEventSubscriber
	without using an IMatchEventSubscriber interface.
*/
public class MatchAllEvents implements IMatchEventSubscriber, Comparable
{
	boolean _dbg = false;

	/** The subscriber
	 */
	ISEventSubscriber gEvtSub;

	/** create an instance of this class with a given event subscriber
	 */
	public MatchAllEvents(ISEventSubscriber evtSub)
	{
		gEvtSub = evtSub;
	}


	/** pass the event on to the subscriber
	 */
	public void processEvent(ISEvent ise)
	{
		gEvtSub.processEvent(ise);
	}

	/** check if the specified ISEvent qualifies for notification, in this case
		it always is notified.
	*/
	public boolean match (ISEvent event) {return(true);}

	public boolean equals(Object obj) 
	{
		try
		{
			// Two instances are equal only when they hold the very same subscriber object,
			// matching the reference test in compareTo.
			if (!(obj instanceof MatchAllEvents)) return(false);
		
			if (gEvtSub != ((MatchAllEvents)obj).gEvtSub)
				return(false);
			else 
				return(true);
		}
		catch(ClassCastException cce) { cce.printStackTrace();  return(false); }
	}
	
	public int hashCode()
	{
		// Throws NullPointerException when the subscriber is null.
		return(gEvtSub.hashCode());
	}
	
	public int compareTo(Object obj)
	{
		if (_dbg)
			System.out.println("MatchAllEvents - compareTo "+obj.getClass().getName());

		try
		{
			// Name-based matchers always sort before match-all ones, so they come first in ordered
			// collections.
			if (obj instanceof MatchEventByName)
			{
				if (_dbg)
					System.out.println("MatchAllEvents - compareTo >(1) "+obj.getClass().getName());
				return(1);
			}

			if (!(obj instanceof MatchAllEvents))
			{
				if (_dbg)
					System.out.println("MatchAllEvents - compareTo >(2) "+obj.getClass().getName());
				return(1);
			}
		
			// Returns 0 only for the same subscriber object. Otherwise the result is never 0, even
			// when hash codes collide, so distinct subscribers never collapse in a sorted set.
			if (gEvtSub == ((MatchAllEvents)obj).gEvtSub)
			{
				if (_dbg)
					System.out.println("MatchAllEvents - compareTo =(3) "+obj.getClass().getName());
				return(0);
			}
		
			int a = this.hashCode();
			int b = ((MatchAllEvents)obj).hashCode();

			int compare = (a < b) ? -1 : 1;

			if (_dbg)
				System.out.println("MatchAllEvents - compareTo (4) "+compare+" "+obj.getClass().getName());

			return (compare);
		}
		catch(ClassCastException cce) {cce.printStackTrace(); return (-1);}
	}
}
