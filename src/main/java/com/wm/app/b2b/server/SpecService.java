package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
* A specification node; it cannot be invoked.
*/
public class SpecService extends BaseService {

	/**
	* The constructor for a spec service node.
	*/
	protected SpecService(Package pkg, NSName fname, Values nodeDef) {
		// Every spec node has the service type "spec"/"default".
		super(pkg, fname, NSServiceType.create("spec", "default"));
		setNodeValues(nodeDef);
		initAcl();
	}
	
	/**
	* Create a spec service, or null if there is no node definition.
	*/
	public static SpecService create(Package pkg, NSName fname, Values nodeDef) {
		// A null node definition gives null instead of a node, so callers must check for it.
		if ( null == nodeDef ) return null;
		return new SpecService(pkg, fname, nodeDef);
	}
	/**
	* Invoking a spec always fails.
	*/
	@Override
	public Values baseInvoke(Values inputs) throws Exception {
		// Both overloads throw the same ServiceException whatever the inputs, so a spec can never
		// run.
		throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SPEC_CANNOT_BE_INVOKED, "");
	}
	/**
	* Invoking a spec always fails (IData impl)
	*/
	@Override
	public IData baseInvoke(IData inputs) throws Exception {
		throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SPEC_CANNOT_BE_INVOKED, "");
	}
	
}
