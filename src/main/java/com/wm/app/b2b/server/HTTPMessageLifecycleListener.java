package com.wm.app.b2b.server;

import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

/**
 * Lifecycle listener for wm-message requests over HTTP.
 */
public class HTTPMessageLifecycleListener implements LifecycleListener
{
    private ProtocolState  state;
    private ServerHTTPLink link;
    private WmMessage      requestMsg;
    
    /**
     * Non-public constructor to facilitate passing in state
     * variables.
     */
    protected HTTPMessageLifecycleListener(ProtocolState state, ServerHTTPLink link, WmMessage msg)
    {
        this.state   = state;
	this.link    = link;
        requestMsg   = msg;
    }
    
    /**
     * Update method for the lifecycle listener.  The system will
     * call this method to notify the listener that an event has
     * occurred.
     * 
     * @param e Lifecycle event.
     */
    public void update(LifecycleEvent e)
    {
        if (e.getEventType() == 1) {
            JournalLogger.logDebugPlus(5, 142);
                
            JournalLogger.logDebugPlus(0, 142);
        }
        else if (e.getEventType() == 2) {
            // timed out: send an error message
            JournalLogger.logDebugPlus(6, 142);
            
            try {
                // Any exception from sending is logged, not thrown, so the event dispatcher keeps
                // running.
                writeMessage(e.getMessage());
            }
            catch (Exception ex) {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        }
        else if (e.getEventType() == 3) {
            JournalLogger.logDebugPlus(17, 142);

            JournalLogger.logDebugPlus(0, 142);
        }
    }
    
    /**
     * Write a message back to the client.  This is intended for
     * timeout processing.
     */
    protected void writeMessage(String message) throws Exception
    {
        JournalLogger.logDebugPlus(14, 142);

        // 500 -- Internal server error
        state.gRespHdr.setResponse(500, 
			           HTTPMessages.getClientMessage("6"));

	// The timeout text goes back as $errorDump inside a reply correlated with the original request
	// message.
	Values out = new Values();
	out.put("$errorDump",message);

	WmMessage replyMsg = WmMessage.createCorelatedMessage(requestMsg,out);

	link.send(replyMsg);
        // Stops the connection loop after the timeout reply so the link is not used again.
        state.setLoop(false);
    }
}
