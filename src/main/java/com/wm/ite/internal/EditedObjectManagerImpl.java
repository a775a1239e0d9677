/*
 * Only records the application given to setApplication, replacing any earlier one.
 */
package com.wm.ite.internal;

import com.wm.ite.api.Application;
import com.wm.ite.api.EditedObjectManager;

public class EditedObjectManagerImpl implements EditedObjectManager
{
	private Application application;

	public void setApplication(Application application)
	{
		this.application = application;
	}
}
