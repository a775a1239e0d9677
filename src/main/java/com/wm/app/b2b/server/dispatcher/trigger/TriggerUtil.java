/*
 * Helpers that read a trigger's conditions, plus a per-thread signal that controls whether
 * subscriptions may be removed.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TriggerUtil
{
	/**
	 * Holds one value per thread: setRemoveSubscriptionSignal sets it and
	 * resetRemoveSubscriptionSignal clears it.
	 */
	private static ThreadLocal removeSubSignal = new ThreadLocal();
	/**
	 * Merges the message type and filter pairs of all conditions into one set, dropping equal
	 * duplicates; null conditions give an empty set.
	 */
	public static Set getInterestedMessageTypeFilterPairs(Trigger trigger){
		Set msgTypes = new HashSet();

		ICondition[] conditions = trigger.getConditions();
		for (int i = 0; conditions != null && i < conditions.length; i++)
        {
			List l = conditions[i].getMessageTypeFilterPairs();
		    msgTypes.addAll(l);
        }
		
		return msgTypes;
	}
	
	/**
	 * Returns the filter of the first pair, in condition order, whose message type equals docType,
	 * or null if none matches.
	 */
	public static Filter getFilter(Trigger trigger, String docType){
		ICondition[] conditions = trigger.getConditions();
		for (int i = 0; conditions != null && i < conditions.length; i++)
        {
			List l = conditions[i].getMessageTypeFilterPairs();
			for(Iterator iter = l.iterator(); iter.hasNext();){
				MessageTypeFilterPair pair = (MessageTypeFilterPair)iter.next();
				if(pair.getMessageType().equals(docType)){
					return pair.getFilter();
				}
			}
        }
		
		return null;
	}
	
	/**
	 * Returns true unless the property (default true) reads false, ignoring case and surrounding
	 * spaces. In that case it returns true only when this thread has not set the signal.
	 */
	public static boolean canRemoveTriggerSubscription()
    {
	    if ("false".equalsIgnoreCase(Config.getProperty("true",
                "watt.server.trigger.removeSubscriptionOnReloadOrReinstall").trim())){
	    	return removeSubSignal.get()==null;
	    }else
	    	return true;
    }
	
	public static void setRemoveSubscriptionSignal()
	{
		removeSubSignal.set("true");
	}
	
	public static void resetRemoveSubscriptionSignal()
	{
		removeSubSignal.set(null);
	}
}
