/*
 * Describes rejected messages through getters that each return a fixed value, whatever the
 * message.
 */
package com.wm.app.b2b.server.mon;

import java.util.Date;

public class StructRejectedMsgs {
    
    public static StructRejectedMsgs[] create()
        throws ISMException {
        
	// Java fills a new array with null, so callers get 100 empty slots and no StructRejectedMsgs
	// objects.
	StructRejectedMsgs[] rejMsgs = new StructRejectedMsgs[100];
	return rejMsgs;
    }

    StructRejectedMsgs() {}
    
    public String getMessageID(){
    	return "0";
    }
    
    public boolean fromPublisher(){
    	return false;
    }
    
    public int getMessageSequence(){
    	return 0;
    }
    
    public int getDeliveryCount(){
    	return 0;
    }
    
    /**
     * Both time getters return the moment of the call.
     */
    public Date getTimePersisted(){
    	return new Date();
    }
    
    public Date getTimeRejected(){
    	return new Date();
    }
    
    public String getErrorMessage(){
    	return "error";
    }
    
    
}
