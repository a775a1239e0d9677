/*
 * Holds the timing state that Timer reads. execTime orders tasks in Timer's queue through
 * compareTo. state goes from waiting (0) to running (2) when Timer.take hands the task out, or to
 * cancelled (1) through cancel.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;

public abstract class TimerTask implements IDmRetrievalTask {
	static boolean debug = false;
	
	Runnable command;
	long execTime;
	int state=0; // 0 = waiting, 1 = cancelled, 2 = running
	boolean hasWorkNow=false;
	
	
	public synchronized int getState() {
		return state;
	}
	public synchronized void setState(int state) {
		this.state = state;
	}
	
	public synchronized long getExecTime() {
		return execTime;
	}
	public synchronized void setExecTime(long execTime) {
		this.execTime = execTime;
	}
	

	public synchronized boolean hasWorkNow() {
		return hasWorkNow;
	}
	public synchronized void setHasWorkNow(boolean hasWorkNow) {
		this.hasWorkNow = hasWorkNow;
	}
	
	/**
	 * Reads the other task's execTime without its lock and casts to TimerTask, so comparing with
	 * another IDmRetrievalTask type throws ClassCastException. Equal times give 0, which places a
	 * new task after existing ones with the same time.
	 */
	public int compareTo(Object o) {
		long otherExecTime =((TimerTask)o).execTime; 
		int ret = execTime < otherExecTime ? -1 : (execTime == otherExecTime ? 0 : 1);
		if ( debug )
			System.out.println("TimerTask.compareTo: this: "+execTime+" other: "+otherExecTime+" ret: "+ret);
        return ret;
	}
	
	/**
	 * Cancels the task if it is still waiting and has no work in progress.
	 */
	public synchronized boolean cancel() {
		if ( hasWorkNow ) { // too late to cancel
			return false;
		}
		else if ( state == 0 ) {
			state = 1;
			return true;
		}
		return false;
	}
	
	public String getClientId() {
		return null;
	}	
	
}
