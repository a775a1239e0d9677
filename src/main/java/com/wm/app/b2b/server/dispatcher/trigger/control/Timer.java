package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;

import java.util.ArrayList;

/**
 * Timer for scheduling timed Trigger tasks.
 * 
 */

public class Timer implements IDmRetrievalScheduler {
    static boolean debug = false;

    private boolean cancelled = false;

    /**
     *  IDmRetrievalTasks in sorted order of execution times.
	 *
	 *  Access is synchronized on this Timer, so only one thread modifies the
	 *  priority queue at a time. schedule() calls notifyAll() after adding a task
	 *  so that a take() waiting on the queue sees the change.
	 */
    protected final PriorityQueue pq = new PriorityQueue();
    
    private Thread tr;

    /**
     *  Starts the timer daemon thread.
     */
    public void start() {
    	if ( debug )
    		System.out.println("TimerDaemon.start()");
    	
    	cancelled = false;

    	// Create a loop run thread
    	Runnable runLoop = new Runnable() { // Create an anonymous Runnable
    		// cancelled is checked only between tasks; a blocked take() is released by the
    		// interrupt from cancel().
    		public void run() {
    			try {
    				while (true) {
    					if (cancelled) {
    						if ( debug )
    							System.out.println("TimerDaemon CANCELLED");
    						return;
    					}
    					Runnable r = take(); // take() is a synchronized method
    					IDmRetrievalTask tt = (IDmRetrievalTask) r;
    					if ( debug )
     						System.out.println("TimerDaemon run got one. size: "+pq.size()+" state: "+tt.getState()+" t: "+tt);
 						
    					// State 1 marks a cancelled task, which is dropped without running.
    					if ( tt.getState() != 1 ) { // skip cancelled tasks
    						try {
    							r.run();
    						} catch (RuntimeException rex) {
    							rex.printStackTrace(System.out);
    						}
    					}
    				}
    			} catch ( InterruptedException iex ) {
   					// An interrupt is expected after cancel(), so it is printed only when it was
   					// not requested.
   					if ( !cancelled )
   						iex.printStackTrace(System.out);
    			} catch (Throwable thr) {
    				thr.printStackTrace(System.out);
    			}
    		}
    	};
        tr = new Thread(runLoop);
        tr.setName("Trigger Input Control TimerDaemon");
        // Daemon, so a timer that is never cancelled does not keep the JVM running.
        tr.setDaemon(true);
        tr.start();
    }

    /**
     * Cancels the timer, invoked when no longer needed.
     */
    public synchronized void cancel() {
    	if ( debug )
    		System.out.println("TimerDaemon.cancel()");
		cancelled = true;
		if ( tr != null )
			tr.interrupt(); // lets a blocked take() be interrupted more quickly
		pq.clear();
    }

    /**
    *  Schedules the task at its exec time.
    */
    public synchronized void schedule(IDmRetrievalTask t) {
    	pq.put(t);
    	notifyAll(); // need to tell any blocking "take()" method (below) that the priority queue has changed!
    	if ( debug )
    		System.out.println("TimerDaemon.schedule() size: "+pq.size()+" t: "+t);
    }

    /**
     * Concurrent take-a-runnable and block if necessary.
     *
     * @return the task with the earliest execution time, once it is due
     */
    protected synchronized Runnable take() throws InterruptedException {
    	for (;;) {
    		if ( pq.isEmpty() ) {
    			// Uses if, not while: the for loop checks the queue again after any wakeup.
    			wait(); // ...for other thread to notifyAll() us
    		}
    		else {
				IDmRetrievalTask t = pq.least();
				long now = System.currentTimeMillis();
				// Example: execTime 1500 and now 1000 give a 500 ms timed wait; schedule() may
				// wake the wait early when it adds an earlier task.
				long waitTime = t.getExecTime() - now;
				if ( debug && waitTime < -500 )
					System.out.println("TimerDaemon.take() waitTime < -500 WHY???!: "+waitTime+" t: "+t);
				if ( waitTime <= 0 ) {
    				pq.removeLeast();
    				// Only waiting tasks go to running (2); a cancelled task (1) keeps its state
    				// so the daemon skips it.
    				if ( t.getState() == 0 ) // waiting -> running
    					t.setState(2);
    				if ( debug )
    					System.out.println("TimerDaemon.take() waitTime < 0: "+waitTime+" t: "+t);
    				return t;
    			} else {
    				if ( debug )
    					System.out.println("TimerDaemon.take() waitTime: "+waitTime);
    				wait(waitTime); // ...for other thread to notifyAll() us or waitTime expires
    			}
			}
		}
    }


	/**
	 *  Priority Queue of Timer entries.
	 */
    static class PriorityQueue {
		
		// Accessed only while holding the Timer's lock
		final ArrayList list = new ArrayList();
		
		PriorityQueue() { }
		
		void put(IDmRetrievalTask t) {
			if ( debug )
				System.out.println("PriorityQueue.put b4 size == "+list.size()+" t: "+t);
			if (  list.size() != 0 ) {
				// Inserted before the first task with a later exec time. Equal times go after
				// existing ones, so ties run in FIFO order.
				for ( int i=0; i<list.size(); i++ )  {
					IDmRetrievalTask qt = (IDmRetrievalTask)(list.get(i));
					if ( t.compareTo(qt) < 0 ) {
						list.add(i,t);
						break;
					} else if (i+1 == list.size()) {
						list.add(t);
						break;
					}
				}
			}
			else {
				list.add(t);
			}
			if ( debug )
				System.out.println("PriorityQueue.put after size == "+list.size()+" t: "+t);
		}
		
		IDmRetrievalTask least() {
			// Throws if the list is empty; callers check isEmpty first while holding the Timer
			// lock.
			return (IDmRetrievalTask)list.get(0);
		}
		
		void removeLeast() {
			list.remove(0);
		}
		
		boolean isEmpty() {
			return list.isEmpty();
		}

		int size() {
			return list.size();
		}
		
		void clear() {
			list.clear();
		}
    }

    
    @Override
    public synchronized String toString() {
    	String ret = "Timer size: "+pq.size();  
     	// walk the priority list
    	for ( int i=0; i<pq.size(); i++ )  {
       		IDmRetrievalTask t = (IDmRetrievalTask)(pq.list.get(i));
       		ret += "\nexecTime: "+t.getExecTime()+" task: "+t;
    	}
    	return ret;
    }

}
