package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import java.io.IOException;

/**
 * Lifecycle listener for the HTTP protocol.
 */
public class HTTPLifecycleListener implements LifecycleListener
{
    private ProtocolState state = null;
    
    /**
     * Non-public constructor to facilitate passing in state
     * variables.
     */
    protected HTTPLifecycleListener(ProtocolState state)
    {
        this.state = state;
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
        // Only event type 2 acts on the response; types 1 and 3 only write journal entries.
        if (e.getEventType() == 1) {
            JournalLogger.logDebugPlus(5, 142);
                
            JournalLogger.logDebugPlus(0, 142);
        }
        else if (e.getEventType() == 2) {
            // timed out: send an error message
            JournalLogger.logDebugPlus(6, 142);
            
            try {
                // An IOException is logged rather than thrown so the event dispatcher is not
                // disrupted.
                writeMessage(e.getMessage());
            }
            catch (IOException ex) {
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
    protected void writeMessage(String message) throws IOException
    {
        JournalLogger.logDebugPlus(13, 142);

        // 500 -- Internal server error
        state.setResponse(500, HTTPMessages.getClientMessage("6"));
        // The 500 status is sent right away, and setLoop(false) ends the connection's request loop
        // so it is not reused after the timeout.
        state.gResponse.send();
        state.setLoop(false);
    }
}
