package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.app.b2b.server.mon.ISMException;
import com.wm.app.b2b.server.mon.ISMInvParamException;
import com.wm.app.b2b.server.mon.filter.ServiceExceptionFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
  * ISMonEvtMgr is a singleton class to handle the Monitoring API
  * events subscription and notification. Each event type keeps
  * a set of subscribers.
  *
  * The user is expected to create a singleton and then use it to
  * subscribe and unsubscribe all events that are supported.
  *
  */
public class ISMonEvtMgr
{
    static boolean _dbg = false;

    /**
     * Event class names are taken from throwaway instances so they match what EventManager
     * subscribes by.
     */
    static final String AlarmEventType = new AlarmEvent().getClassName();
    static final String ShutdownEventType = new ShutDownEvent(1).getClassName();

    static final String SvcExcEventType = new ExceptionEvent().getClassName();
    static final String SvcErrorEventType = new ErrorEvent().getClassName();

	static final String JournalEventType = new JournalEvent().getClassName();


    /**
     * These codes double as map keys and must stay inside the lower and upper bounds below.
     */
    public static final int IS_SHUTDOWN_EVENT           = 0;
    public static final int IS_ACCESS_DENIED_EVENT      = 1;
    public static final int IS_SERVICE_EXCEPTION_EVENT  = 2;
	public static final int IS_ALARM_EVENT              = 3;
	public static final int IS_SERVICE_ERROR_EVENT      = 4;
    public static final int IS_SERVER_ERROR_EVENT       = 5;
	public static final int IS_WSDL_EVENT               = 6;
	public static final int IS_PORT_EVENT               = 7;
	public static final int IS_PACKAGE_EVENT            = 8;
	public static final int IS_SERVER_EVENT             = 9;
	public static final int IS_CLUSTER_EVENT             = 10;

  // bound of monitor event (for internal use)
	static final int IS_EVENT_LOWER_BOUND = 0;
    /**
     * Must equal the highest IS_*_EVENT code, or subscribe and unsubscribe reject valid types.
     */
    static final int IS_EVENT_UPPER_BOUND = 10;

    // Use Hashmap to associate the event type to its subscribers
    HashMap gMap = new HashMap();
    ServerErrorLogHandler _selh;
	ServiceExceptionFilter gSEF = ServiceExceptionFilter.create();

	IServInit gServInitCallback;

	// Singleton instance
    static ISMonEvtMgr gInstance = null;

	/**
	 *  Returns the singleton, creating it if needed
	 */
    public static synchronized ISMonEvtMgr create()
	{
		if(gInstance == null) {
			gInstance = new ISMonEvtMgr();
		}

		return gInstance;
	}

    /**
     * Returns null until create() has been called once.
     */
    public static ISMonEvtMgr getInstance()
	{
		return gInstance;
	}

    /**
     * The journal log handler exists for the manager's whole life and is released in shutdown or
     * finalize.
     */
    ISMonEvtMgr()
	{
        _selh = new ServerErrorLogHandler(JournalLog.getManager());
	}

    /*
     * Resource clean up
     **/
    public void shutdown()
    {
        _selh.destroy();
    }

    protected void finalize()
    {
        _selh.destroy();
    }

    /*
     * Sets the level of journal log filtering; levels of 10 and above are ignored
     * @param  level - level of journal log filtering
     **/
    public void setJournalLogFilterLevel(int level)
      throws ISMException
    {
        // Levels of 10 and above are ignored silently, with no error.
        if (level < 10) {
           int previousLevel = _selh.getFilterLevel();
           _selh.setFilterLevel(level);
           try {
              _selh.saveFilterLevel();
           } catch (Exception e) {
              // Restores the old level when saving fails, so memory and the saved setting stay the
              // same.
              _selh.setFilterLevel(previousLevel);
               throw new ISMException(e.getMessage());
           }
        }
    }

    /**
     * Adds a subscriber for the event type specified
     * @return  true - if subscription is added
     *          false - if subscription is not added
     **/
	synchronized boolean storeSubscription(int evtType, IMatchEventSubscriber ies)
	{
		// Duplicates, judged by the TreeSet's ordering, are not added; the result says whether
		// this call added one.
		String key = Integer.toString(evtType);
		Set subscribers=(Set) gMap.get(key);
		if(subscribers == null) {
			subscribers=new TreeSet();
			gMap.put(key, subscribers);
		}
		if(subscribers.contains(ies))
			return false;

		subscribers.add(ies);
		return true;
	}

	/**
	 * Removes all subscribers for the event type specified
	 * @return  true - if subscriptions are removed
	 *        false - if there were no subscriptions
	 **/
	synchronized boolean removeSubscription(int evtType)
	{
		String key = Integer.toString(evtType);
		Set subscribers=(Set) gMap.get(key);
		if(subscribers == null) {
		    return false;
		} else {
			// Dropping the key makes hasSubscribers false for this type.
			gMap.remove(key);
			return true;
		}
	}

	/**
	 * Removes a subscriber for the event type specified
	 * @return  true - if subscription is removed
	 *        false - if subscription is not removed
	 **/
	synchronized boolean removeSubscription(int evtType, IMatchEventSubscriber ies)
	{
		String key = Integer.toString(evtType);
		Set subscribers=(Set) gMap.get(key);
		if(subscribers == null) {
		    return false;
		} else {
			boolean status = subscribers.remove(ies);
			// An emptied set is removed so hasSubscribers, which only checks the key, stays
			// accurate.
			if (subscribers.size() == 0) {
				gMap.remove(key);
			}
			return status;
		}
	}

	/**
	 * Has a subscriber for the event type ?
	 * @return  true - yes
	 *          false - no
	 */
	boolean hasSubscribers(int evtType)
	{
		String key = Integer.toString(evtType);
		// Not synchronized; relies on empty sets never being left in the map.
		return gMap.containsKey(key);
	}

	/**
	 * Has a subscriber matching the event ?
	 * @return  true - yes
	 *          false - no
	 */
	boolean hasSubscribers(int evtType, ISEvent evt)
	{
		String key = Integer.toString(evtType);
		Set s=(Set)gMap.get(key);
		if(s == null) {
			if (_dbg) {
				System.out.println("ISMonEvtMgr: Not subscribed to event " + evtType);
			}

			return false;
		}

		// True if any one subscriber matches; iteration follows the TreeSet order.
		for(Iterator it=s.iterator();it.hasNext();) {
			IMatchEventSubscriber ies=(IMatchEventSubscriber)it.next();
			if (ies != null && ies.match(evt))
				return true;

			if (_dbg) {
				System.out.println("ISMonEvtMgr: subscriber to event " + evtType + " doesn't match");
			}
		}

		return false;
	}

	/**
	 * Dispatch event
	 * stop when an event has been sent successfully
	 *
	 **/
	void dispatch(int evtType, ISEvent evt)
	{
		// Not synchronized, so a concurrent subscribe or unsubscribe can break the iteration.
		String key = Integer.toString(evtType);
		Set subscribers=(Set) gMap.get(key);
		if(subscribers == null) {
			return;
		}

		// Delivery goes to the first matching subscriber in set order only; later matches never
		// see the event.
		for(Iterator it=subscribers.iterator();it.hasNext();) {
			IMatchEventSubscriber ies=(IMatchEventSubscriber) it.next();
			if (ies != null && ies.match(evt)) {
				ies.processEvent(evt);
				break;
			}
		}
    }

	/**
	 * Subscribe to event
	 * @param  eventType - one of the IS_*_EVENT constants
	 * @param  ise       - Specific subscriber to this event
	 */
    public void subscribe(int eventType, IMatchEventSubscriber ise)
	   throws ISMInvParamException
	{
	   // Codes outside 0..10 throw ISMInvParamException; nothing is stored for them.
	   if(eventType >= IS_EVENT_LOWER_BOUND &&
	      eventType <= IS_EVENT_UPPER_BOUND) {
		  String serverEvent = null;
		  switch(eventType) {
	             case IS_SHUTDOWN_EVENT:
			     serverEvent = ShutdownEventType;
			     break;
	             // Access-denied and alarm both map to the alarm event, so they share one server
	             // subscription.
	             case IS_SERVICE_EXCEPTION_EVENT:
		     	 serverEvent = SvcExcEventType;
		     	 break;
                 case IS_ACCESS_DENIED_EVENT:
			     serverEvent = AlarmEventType;
			     break;
                 case IS_SERVICE_ERROR_EVENT:
		     	 serverEvent = SvcErrorEventType;
		     	 break;
	             case IS_ALARM_EVENT:
	                 serverEvent = AlarmEventType;
	                 break;
                 // WSDL and server events have no server event to subscribe to; they are only
                 // stored locally.
                 case IS_WSDL_EVENT:
                 case IS_SERVER_EVENT:
                     serverEvent = null;
                     break;
                 case IS_SERVER_ERROR_EVENT:
                 case IS_PORT_EVENT:
                 case IS_PACKAGE_EVENT:
                 case IS_CLUSTER_EVENT:
                     serverEvent = JournalEventType;
                     break;
		  }

		  storeSubscription(eventType, ise);

		  if(serverEvent != null) {
		      // One shared ServerEventSubscriber takes every registration; each call sets it to
		      // the latest event type.
		      ServerEventSubscriber ses = ServerEventSubscriber.getInstance();
		      ses.enable(true);
		      ses.setPersist(false);
		      ses.setRegisteredEvent(eventType);
		      EventManager.subscribe(serverEvent, ses);
		  }
	   } else {
	       throw new ISMInvParamException(new Integer(eventType));
	   }
	}


    /**
     * Unsubscribe from events underlying event
     * @param  eventType - one of the IS_*_EVENT constants
     * @param  ise       - subscriber to remove, or null to remove all
     **/
    public void unsubscribe(int eventType, IMatchEventSubscriber ise)
      throws ISMInvParamException
    {
      if(eventType >= IS_EVENT_LOWER_BOUND &&
         eventType <= IS_EVENT_UPPER_BOUND) {
        String serverEvent = null;
        // Service error has no case here, so its server subscription is never removed;
        // journal-based types also keep theirs.
        switch(eventType) {
        case IS_SHUTDOWN_EVENT:
          serverEvent = ShutdownEventType;
          break;
        case IS_ALARM_EVENT:
          serverEvent = AlarmEventType;
          break;
	    case IS_ACCESS_DENIED_EVENT:
   		  serverEvent = AlarmEventType;
   		  break;
	    case IS_SERVER_ERROR_EVENT:
	    case IS_WSDL_EVENT:
	    case IS_PORT_EVENT:
	    case IS_PACKAGE_EVENT:
	    case IS_SERVER_EVENT:
	    case IS_CLUSTER_EVENT:
	      serverEvent = null;
	      break;
        case IS_SERVICE_EXCEPTION_EVENT:
          serverEvent = SvcExcEventType;
          break;
		}

        boolean status = false;
        if(ise == null) {
            status = removeSubscription(eventType);
        } else {
      	    status = removeSubscription(eventType, ise);
        }

      	// The server subscription is dropped only after something was actually removed and no
      	// local subscriber is left.
      	if(serverEvent != null && status && !hasSubscribers(eventType)
      	        && !(serverEvent == AlarmEventType
      	             && (hasSubscribers(IS_ALARM_EVENT) || hasSubscribers(IS_ACCESS_DENIED_EVENT)))) {
      	    EventManager.unsubscribe(serverEvent, 0);
      	}

      } else {
        throw new ISMInvParamException(new Integer(eventType));
      }
    }

    /**
     * Get the number of subscribers to the event type.
     */
    public int getNumSubscribers(int eventType)
    {
  	  String key = Integer.toString(eventType);
	  Set subscribers = (Set)gMap.get(key);
	  if(subscribers == null) {
	      return 0;
 	  } else {
 	      return subscribers.size();
	  }
    }

    /**
     * Get all the unique events subscribed
     */
    public String[] getEventsSubscribed()
    {
	  // Returns event codes as strings, the map's key form, not as ints.
	  String[] keys = null;
	  Set set = gMap.keySet();
	  keys = (String[])set.toArray(new String[0]);
	  return keys;
    }

	/**
	 *
	 * @param callback
	 */
	public synchronized void setServInitCallback(IServInit callback)
	{
		gServInitCallback = callback;
	}

   	/**
	 * Calls the server init callback once and clears it
	 */
	public synchronized void callServInitCallback()
	{
		// Cleared after the call so the callback runs at most once, even if called again.
		if(gServInitCallback != null) {
			gServInitCallback.ISisInitialized();
			gServInitCallback = null;
		}
	}
}
