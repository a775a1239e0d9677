/*
 * Holds an arbitrary object for remote access under an id that UUID.generate produces once, when
 * the instance is created. getObject returns the held object, getObjectId returns the id, and
 * finalize drops the reference.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.rt.IRemoteObject;
import com.wm.util.text.UUID;

import java.io.IOException;

public class RemoteRepoServerValueReferenceImpl 
	implements IRemoteRepoServerValueReference, IRemoteObject {

	private Object _ref	 = null;
	/**
	 * The id is assigned when the field is initialised and is never reassigned afterwards.
	 */
	private String _uuid = UUID.generate();

/*******************************************************************************************************
/ ************************************* PUBLIC METHODS ***********************************************
/*******************************************************************************************************/

    public RemoteRepoServerValueReferenceImpl(Object ref) {
    	super();
		_ref = ref;
    }

	public String getObjectId() {
		return(_uuid);
	}

	public Object getObject() throws RepositoryException {
		return(_ref);
	}

	protected void finalize() throws IOException {
		_ref = null;
	}


}
