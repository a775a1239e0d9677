/*
 * Holds consumers in a list guarded by the instance lock. iterator returns a snapshot copy, so
 * callers may remove consumers while walking it; remove drops the first equal entry and reports
 * whether it found one.
 */
package com.wm.app.b2b.server.jms.consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The on-demand consumers a service opened; they are closed when it completes.
 */
public class OnDemandConsumerList {

	private final List<OnDemandConsumer> _list = new ArrayList<OnDemandConsumer>();

	public synchronized void add(OnDemandConsumer consumer) {
		_list.add(consumer);
	}

	public synchronized boolean remove(OnDemandConsumer consumer) {
		return _list.remove(consumer);
	}

	public synchronized boolean isEmpty() {
		return _list.isEmpty();
	}

	public synchronized Iterator<OnDemandConsumer> iterator() {
		return new ArrayList<OnDemandConsumer>(_list).iterator();
	}
}
