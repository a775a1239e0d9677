/*
 * Filters cache entry events for session listeners: evaluate lets through every event except one
 * whose id equals 1, which it reports as not to be processed.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.caching.IWmCacheEntryEvent;
import com.talrero.sc.caching.IWmFilter;

import java.io.Serializable;

/**
 * Class for doing filter comparisons on registered listeners
 */
public class SessionListenerFilter implements IWmFilter, Serializable  {
	
	private static final long serialVersionUID=1L;
	
	public SessionListenerFilter() {
	}
	
	public boolean evaluate(IWmCacheEntryEvent evt) {
      boolean process = true;
      if (evt.getId() == 1) {
      	process = false;
      }
      return(process);
	}

}
