/*
 * Declares the common contract of a managed resource: name, description and contact are localized
 * texts that can be read and written, vendor and version are read-only, and status is a plain
 * string paired with the time it last changed. Every method may throw ISMException.
 */
package com.wm.app.b2b.server.mon;

/**
 * A resource the monitoring API manages: its names, description, contact, implementation and
 * status.
 */
public interface IOMIManagedObject
{
    public LString getDisplayName() throws ISMException;

    public void setDisplayName(LString newVal) throws ISMException;

    public LString getObjectDescription() throws ISMException;

    public void setObjectDescription(LString newVal) throws ISMException;

    public LString getContactInfo() throws ISMException;

    public void setContactInfo(LString newVal) throws ISMException;

    public LString getImplementationVendor() throws ISMException;

    public LString getImplementationVersion() throws ISMException;

    public String getObjectStatus() throws ISMException;

    public long getLastStatusChange() throws ISMException;
}
