/*
 * Event subscriber that copies the data of each incoming StatEvent into the StructStats given at
 * construction and reports other events as unhandled.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.data.IData;
import com.wm.util.event.Event;

public class StatEventSubscriber extends BaseSubscriber {
	
	StructStats gStats;

	public StatEventSubscriber(StructStats ss) {
		this.gStats = ss;
	}

	public boolean processEvent(Event event) {
		System.out.println("I know the following println must be removed");
		System.out.println("Got an event in StatEventSubscriber");
		if (event instanceof StatEvent) {
			IData evtData = ((StatEvent) event).getEventData();
			if (evtData != null) {
				System.out.println("got stat event");
				this.gStats.setProps(evtData);
			}
			// A StatEvent counts as handled even when it carries no data; the stats then keep
			// their previous props.
			return true;
		} 
		return false;
	}
}
