package com.wm.ite.api;

/**
 * A manager that is attached to the application it serves.
 */
public interface ApplicationService
{
	public void setApplication(Application application);
}
