package com.wm.app.b2b.server.mon.event;

/** An implementation of the IMatchEventSubscriber interface that matches
	events by name, ignoring case.  A null name matches all events.
*/
public class MatchEventByName extends MatchAllEvents
{
	/** The name we want events for
	 */
	String gName;

	/** created an instance of this class with a given event subscriber
		and a name
	 */
	public MatchEventByName(ISEventSubscriber evtSub, String name)
	{
		super(evtSub);
		gName = name;
	}

	/** check if the specified ISEvent qualifies for notification, in this case
		when its name matches.
	*/
	public boolean  match(ISEvent event)
	{
		try
		{
			// Events that are not journal log events fail this cast and never match.
			ISJournalLogEvent jle = (ISJournalLogEvent) event;

			// if no name specified we subscribe to everything
			if (gName==null) return(true);

			// A null event name never equals a non-null gName here.
			if (gName.equalsIgnoreCase(jle.getName()))
				return(true);
			else 
			{
				if (_dbg)
					System.out.println("MatchEventByName: "+gName+" doesnt match "+jle.getName());
				return(false);
			}
		}
		catch (ClassCastException cce) { return (false); }
	}

	public boolean equals(Object obj) 
	{
		try
		{
			if (!(obj instanceof MatchEventByName)) return(false);

			MatchEventByName arg = (MatchEventByName)obj;
	
			// Names are compared ignoring case here, unlike compareTo, which is case-sensitive.
			// "Port" and "port" are equal but compare as nonzero.
			if (arg.gName==null && gName==null) return(true);

			if (gName==null && arg.gName!= null) return(false);
	
			if (!gName.equalsIgnoreCase(arg.gName))
				return(false);
			else 
				return(true);
		}
		catch(ClassCastException cce) { return(false); }
	}
	
	public int compareTo(Object obj)
	{
		if (_dbg)
			System.out.println("MatchEventByName - compareTo "+obj.getClass().getName());

		try
		{
			// Sorts before any non-name matcher, mirroring MatchAllEvents.compareTo, which returns
			// 1 in the other direction.
			if (!(obj instanceof MatchEventByName))
			{
				if (_dbg)
					System.out.println("MatchEventByName - compareTo <(1) "+obj.getClass().getName());
				return (-1);
			}

			MatchEventByName arg = (MatchEventByName)obj;
			
			if (gName==null && arg.gName==null)  
			{
				if (_dbg)
					System.out.println("MatchEventByName - compareTo =(2) "+obj.getClass().getName());
				return(0);
			}

			// A null name sorts after every named matcher.
			if (gName==null && arg.gName!= null)  
			{
				if (_dbg)
					System.out.println("MatchEventByName - compareTo >(3) "+obj.getClass().getName());
				return (1);
			}

			if (arg.gName==null)
				return (-1);
			
			int compare = gName.compareTo(arg.gName);

			if (_dbg)
				System.out.println("MatchEventByName - compareTo "+compare+" "+obj.getClass().getName());

			return(compare);
		}
		catch(ClassCastException cce) {cce.printStackTrace(); return (-1);}
	}
	
}
