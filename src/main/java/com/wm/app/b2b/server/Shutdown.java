package com.wm.app.b2b.server;

/**
* A Runnable which forces the server to try to shutdown.
* We do this so that the calling thread (which might be
* one that would be marked as an active thread if we
* used Server.shutdown()) can return in a sane fashion.
*/

class Shutdown implements Runnable {

	/**
	* Create a Runnable which will run the server
	* shutdown sequence.
	*
	* @param reason a String indicating why shutdown was invoked
	*/
	Shutdown(String reason) {
		this.reason = reason;
	}
       
	/**
	* Run the server shutdown sequence.
	* @see Server#shutdownSequence
	*/
	public void run() {
		// Runs on whatever thread executes this Runnable, so the thread that asked for the
		// shutdown can return first.
		Server.shutdownSequence(reason);
	}

	String reason;
}
