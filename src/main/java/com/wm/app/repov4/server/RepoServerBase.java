/*
 * Delivers repository change events to listeners asynchronously. The constructor creates a
 * DataQueue and starts a daemon RepoEventManager thread. fireEvent only enqueues; the thread
 * dequeues each event, finds a registration by path and action in _registeredEvents, and calls its
 * handlers. Registrations are stored under keys of the form path_ACTION, and the thread and the
 * register and unregister methods all synchronize on that one table. shutdown stops the thread by
 * clearing its flag, interrupting it and enqueuing an event that carries no data.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoJNDINameParser;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.queue.data.DataQueue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public abstract class RepoServerBase implements IRepoServerChangeEvents {
	private DataQueue _eventQueue = null;
	private Hashtable _registeredEvents = new Hashtable();

	protected RepoEventManager _eventManager = null;

	// repository events
	public static final int ADD = 1;
	public static final int DELETE = 2;
	public static final int CHANGE = 4;

	protected static String EXCP001 = "BAR.0017.0700";

	/**
	 * Any failure is wrapped, and an InterruptedException becomes RepositoryDeadlockException; the
	 * thread is a daemon, so it does not keep the JVM running.
	 */
	public RepoServerBase() throws RepositoryException {
		try {
			_eventQueue = new DataQueue(RepoBasicData.create());
			_eventManager = new RepoEventManager();
			_eventManager.setDaemon(true);
			_eventManager.start();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				throw new RepositoryDeadlockException(e);
			}
			throw new RepositoryException(EXCP001, e);
		}
	}

	// register listeners with server. Server handles event firing
	public void registerEventListener(String key, int act, IRepoEventListener handler) throws RepositoryException {
		boolean add = false;
		boolean delete = false;
		boolean change = false;
		
		// act is a bit mask of ADD 1, DELETE 2 and CHANGE 4, taken apart from the highest bit
		// down: for act 5, CHANGE is registered, 1 remains, which is below DELETE, so ADD is
		// registered next.
		int action = act;

		if (action >= CHANGE) {
			registerEvent(key, CHANGE, handler);
			action -= CHANGE;
		}

		if (action >= DELETE) {
			registerEvent(key, DELETE, handler);
			action -= DELETE;
		}

		if (action >= ADD) {
			registerEvent(key, ADD, handler);
		}
	}

	/**
	 * A second registration for the same key and action adds to the existing handler list, and a
	 * handler already in that list is not added twice.
	 */
	private void registerEvent(String key, int action, IRepoEventListener handler) throws RepositoryException {
		synchronized (_registeredEvents) {
			RepoRegisteredEvent event = (RepoRegisteredEvent) _registeredEvents.get(getEventKey(key, action));
			if (event != null) {
				event.addHandler(handler);
			} else {
				_registeredEvents.put(getEventKey(key, action), new RepoRegisteredEvent(key, action, handler));
			}
		}
	}

	/**
	 * Splits act the same way as registerEventListener; for example, act 6 removes the handler
	 * from the CHANGE and DELETE entries.
	 */
	public void unregisterEventListener(String key, int act, IRepoEventListener handler) throws RepositoryException {
		boolean add = false;
		boolean delete = false;
		boolean change = false;
		int action = act;

		if (action >= CHANGE) {
			unregisterEvent(key, CHANGE, handler);
			action -= CHANGE;
		}

		if (action >= DELETE) {
			unregisterEvent(key, DELETE, handler);
			action -= DELETE;
		}

		if (action >= ADD) {
			unregisterEvent(key, ADD, handler);
		}
	}

	public void unregisterAllEvents(IRepoEventListener handler) throws RepositoryException {
		synchronized (_registeredEvents) {
			Enumeration enumvar = _registeredEvents.elements();
			while (enumvar.hasMoreElements()) {
				RepoRegisteredEvent evt = (RepoRegisteredEvent) enumvar.nextElement();
				unregisterEvent(evt.getKey(), evt.getAction(), handler);
			}
		}
	}

	/**
	 * A key whose last handler is removed is dropped from the table, so eventMatch stops finding
	 * it and can fall through to wildcard keys.
	 */
	private void unregisterEvent(String key, int action, IRepoEventListener handler) throws RepositoryException {
		synchronized (_registeredEvents) {
			String k = getEventKey(key, action);
			RepoRegisteredEvent event = (RepoRegisteredEvent) _registeredEvents.get(k);
			if (event != null) {
				event.removeHandler(handler);
				Vector handlers = event.getHandlers();
				if (handlers.size() == 0)
					_registeredEvents.remove(k);
			}
		}
	}

	// build the lookup key from the event path and event action
	private String getEventKey(IData event) {
		// Absent fields show up as the text null, so an event carrying only path /a gives /a_null,
		// a suffix that no registration key produces.
		IDataCursor cursor = event.getCursor();
		String key = null;
		String action = null;

		if (cursor.first("path")) {
			key = (String) cursor.getValue();
		}
		if (cursor.first("action")) {
			action = (String) cursor.getValue();
		}
		cursor.destroy();
		return new String(key + "_" + action);
	}

	// build the lookup key from the event key and event action
	private String getEventKey(String key, int act) {
		// Any act other than CHANGE or DELETE, including combined masks, yields ADD; the event's
		// action field must hold the same upper-case word for a match.
		String action = "ADD";
		if (act == CHANGE) {
			action = "CHANGE";
		} else if (act == DELETE) {
			action = "DELETE";
		}
		return new String(key + "_" + action);
	}

	// fire an event
	public void fireEvent(IData event) {
		// Null events are ignored here, so only the package-private overload can enqueue the
		// null-data event that stops the thread; enqueue failures are discarded.
		synchronized (_eventQueue) {
			try {
				if (event != null)
					_eventQueue.enqueue(new RepoChangeEvent(event));
			} catch (Exception e) {
			}
		}
	}

	void fireEvent(RepoChangeEvent splEvent) {
		synchronized (_eventQueue) {
			try {
				_eventQueue.enqueue(splEvent);
			} catch (Exception e) {
			}
		}
	}

	/**
         * Shutdown this object.
         */

    public void shutdown() {
		// shutdown threads here.
		if (_eventManager != null)
			_eventManager.shutdown();
		_eventManager = null;
	}

	
	class RepoEventManager extends Thread {
		boolean _state = true;
		RepoChangeEvent event = null;

		public RepoEventManager() {
		}

		/**
		 * The flag is checked only between events, so the interrupt and the null-data event are
		 * sent as well; run leaves its loop on either the flag or that event.
		 */
		public void shutdown() {
			_state = false;
			this.interrupt();
			fireEvent(new RepoChangeEvent(null));
		}

		public void run() {
			while (_state) {
				try {
					// Exceptions from the dequeue, such as the interrupt sent by shutdown, are
					// swallowed by the outer catch, and the loop then rechecks _state.
					event = (RepoChangeEvent) _eventQueue.dequeueCommit(0);
					if (event.getEvent() == null)
						break;
					// Handlers run on this thread while the registration table is locked, so
					// registering or unregistering from another thread waits until they return; an
					// exception in one handler is printed and the remaining handlers still run.
					synchronized (_registeredEvents) {
						RepoRegisteredEvent regEvent = eventMatch(event);
						if (regEvent != null) {
							Vector handlers = regEvent.getHandlers();
							int size = handlers.size();
							for (int i = 0; i < size; i++) {
								IRepoEventListener listener = (IRepoEventListener) handlers.elementAt(i);
								try {
									listener.handleEvent(event.getEvent());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

	private RepoRegisteredEvent eventMatch(RepoChangeEvent event) {
            RepoRegisteredEvent regEvent = null;
            String key = null;
            String wildkey = null;
            NameParser jndiParser = new RepoJNDINameParser();
            Name parsedKey = null;
            try {
                key = getEventKey(event.getEvent());
                regEvent = (RepoRegisteredEvent) _registeredEvents.get(key);
                wildkey = event.getKey();
                parsedKey = jndiParser.parse(wildkey);
                do {
                    if( regEvent!=null )
                        break;
                    if (parsedKey.size() > 0) {
                        parsedKey.remove(parsedKey.size() - 1);
                       wildkey = parsedKey.toString();
                    }
                    if (wildkey.length() > 0) {
                        wildkey = wildkey + "/";
                    }
                    regEvent = (RepoRegisteredEvent) _registeredEvents.get(wildkey + "*_" + event.getAction());
                }while( parsedKey.size()!=0 );
            } catch (NamingException e) {
            }
            return regEvent;
	}
	}

	/**
	 * One registration: a path key, a single action and its listeners; getHandlers returns the
	 * list itself, not a copy.
	 */
	class RepoRegisteredEvent {
		String _key;
		int _action;
		Vector _handlers = new Vector();

		public RepoRegisteredEvent(String key, int action, IRepoEventListener handler) {
			_key = key;
			_action = action;
			_handlers.addElement(handler);
		}

		String getKey() {
			return _key;
		}

		int getAction() {
			return _action;
		}

		Vector getHandlers() {
			return _handlers;
		}

		void addHandler(IRepoEventListener handler) {
			if (!_handlers.contains(handler))
				_handlers.addElement(handler);
		}

		void removeHandler(IRepoEventListener handler) {
			_handlers.removeElement(handler);
		}
	}

	/**
	 * Wraps one event's data, where null data is the shutdown signal; getKey and getAction read
	 * the path and action string fields and return null when a field is absent.
	 */
	class RepoChangeEvent {
		IData _event;

		public RepoChangeEvent(IData event) {
			_event = event;
		}

		IData getEvent() {
			return _event;
		}

		String getKey() {
			IDataCursor cursor = _event.getCursor();
			String key = null;

			if (cursor.first("path")) {
				key = (String) cursor.getValue();
			}
			cursor.destroy();
			return key;
		}

		String getAction() {
			IDataCursor cursor = _event.getCursor();
			String action = null;

			if (cursor.first("action")) {
				action = (String) cursor.getValue();
			}

			cursor.destroy();
			return action;
		}
	}

}
