/*
 * Adds a durable object location to the base managed object and leaves start, stop and restart to
 * subclasses. The location starts as an empty MessageKey. It is overlaid from the store under the
 * system name plus "location" after the base constructor has restored its own fields.
 */
package com.wm.app.b2b.server.mon;

abstract class OMISystemResource extends OMIManagedObject
    implements IOMISystemResource 
{
    MessageKey gObjectLocation;

    OMISystemResource (MessageKey DisplayName, 
		       MessageKey ObjectDescription, 
                       MessageKey ContactInfo,
                       MessageKey ImplementationVendor, 
		       MessageKey ImplementationVersion,	
		       MessageKey ObjectStatus, 
                       long LastStatusChange,
		       String systemName) { 
	super(DisplayName, ObjectDescription, ContactInfo, ImplementationVendor,
	      ImplementationVersion, ObjectStatus, LastStatusChange, systemName);
	initObjectLocation();
    }

    public abstract boolean start() throws ISMException; 
    public abstract boolean stop() throws ISMException; 
    public abstract boolean restart() throws ISMException; 

    void initObjectLocation() {
	gObjectLocation = new MessageKey();
	initDurableAttribute("location", gObjectLocation);
    }

    public LString getObjectLocation() { 
        if (gObjectLocation != null)
            return gObjectLocation.getLString();
        else
            return null;
    }

    /**
     * Writes the store first and then the in-memory key, with no permitSet check.
     */
    public void setObjectLocation(LString newVal) { 
	saveDurableAttribute("location", gObjectLocation, newVal);
    }
}
