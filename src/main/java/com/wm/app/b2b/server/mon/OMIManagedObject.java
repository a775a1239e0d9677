/*
 * Base for monitored objects. It holds the display, description, contact, vendor, version and
 * status message keys plus a system name, and guards most getters and every setter with the
 * permitGet and permitSet hooks that subclasses supply. Display name, description and contact info
 * are durable: the constructor overlays them with values read from an attribute store, and each
 * setter writes the store before changing the in-memory key. Store entries are keyed by the
 * concrete class name and by the system name joined to the attribute name, so objects with
 * different system names keep separate values.
 */
package com.wm.app.b2b.server.mon;

abstract class OMIManagedObject implements IOMIManagedObject {    
    MessageKey gDisplayName;
    String gSystemName;
    MessageKey gObjectDescription;
    MessageKey gContactInfo;
    MessageKey gImplementationVendor;
    MessageKey gImplementationVersion;
    MessageKey gObjectStatus;
    long gLastStatusChange;
    
    OMIManagedObject (MessageKey DisplayName, 
		      MessageKey ObjectDescription, 
                      MessageKey ContactInfo,
                      MessageKey ImplementationVendor, 
		      MessageKey ImplementationVersion,	
		      MessageKey ObjectStatus, 
                      long LastStatusChange,
		      String systemName) {
	
        // gSystemName and the three durable keys must be assigned before initPersistedFields,
        // which builds store keys from gSystemName and updates these keys in place.
        gSystemName = systemName; 
        gDisplayName = DisplayName; 
        gObjectDescription = ObjectDescription; 
        gContactInfo = ContactInfo; 

        initPersistedFields();

        gImplementationVendor = ImplementationVendor; 
        gImplementationVersion = ImplementationVersion; 
        gObjectStatus = ObjectStatus;
        gLastStatusChange = LastStatusChange;
    }
    
    /**
     * Checks whether caller has permission to read this object
     */
    abstract boolean permitGet(); 
    /**
     * Checked by every setter; false makes the setter throw ResourceAccessException.
     */
    abstract boolean permitSet(); 
    
    /**
     * Name placed in the ResourceAccessException when a permission check fails.
     */
    abstract String getResourceName(); 

    public LString getDisplayName() throws ISMException { 
        if(gDisplayName != null)
            return gDisplayName.getLString();
        else
            return null;
    }

    /**
     * Checks set permission, like the other setters.
     */
    public void setDisplayName(LString newVal) throws ISMException {
	if (!permitSet()) {
	    throw new ResourceAccessException(getResourceName());
	}
	
	// The store key is gSystemName plus "displayname"; for example, system name "S" gives
	// "Sdisplayname".
	saveDurableAttribute("displayname", gDisplayName, newVal);
    }

    public LString getObjectDescription() throws ISMException { 
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
	
        if (gObjectDescription != null)
            return gObjectDescription.getLString();
        else
            return null;
    }

    public void setObjectDescription(LString newVal) throws ISMException {
	if (!permitSet()) {
	    throw new ResourceAccessException(getResourceName());
	}
	
	saveDurableAttribute("objectdescription", gObjectDescription, newVal);
    }

    public LString getContactInfo() throws ISMException { 
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
	
        if (gContactInfo != null)
            return gContactInfo.getLString();
        else
            return null;
    }

    public void setContactInfo(LString newVal) throws ISMException {
	if (!permitSet()) {
	    throw new ResourceAccessException(getResourceName());
	}
	
	saveDurableAttribute("contactinfo", gContactInfo, newVal);
    }

    public LString getImplementationVendor() throws ISMException { 
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
        return gImplementationVendor.getLString();
    }

    public LString getImplementationVersion() throws ISMException { 
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
        return gImplementationVersion.getLString();
    }

    public long getLastStatusChange() throws ISMException { 
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
        return gLastStatusChange;
    }

    public String getObjectStatus() throws ISMException { 
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
        // Returns the MessageKey's value text rather than an LString as the other getters do.
        return gObjectStatus.getValue();
    }

    /**
     * Looks up the class name and gSystemName + attributeName; when nothing is stored, the key
     * keeps its constructor value. A null attribute with a stored value would throw
     * NullPointerException.
     */
    void initDurableAttribute(String attributeName, MessageKey attribute) { 
	LString value = Util.getAttributeFromStore(this.getClass().getName(), 
                                                   gSystemName + attributeName);
	if (value != null) 
	    attribute.setLString(value);
    }

    /**
     * The store is written before memory, so if saving throws, the in-memory value stays as it
     * was.
     */
    void saveDurableAttribute(String attributeName, MessageKey attribute, LString newVal) { 
	// persist the attribute to the store
	Util.saveAttributeToStore(this.getClass().getName(), gSystemName + attributeName, newVal);
	// change the attribute in memory
	attribute.setLString(newVal);
    }

    /**
     * Only these three attributes are restored; vendor, version and status always come from the
     * constructor arguments.
     */
    void initPersistedFields() { 
	// initialize stored persisted attributes
        initDurableAttribute("displayname", gDisplayName);
        initDurableAttribute("objectdescription", gObjectDescription);
        initDurableAttribute("contactinfo", gContactInfo);
    }
}
