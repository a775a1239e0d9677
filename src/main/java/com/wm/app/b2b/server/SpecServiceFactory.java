/*
 * Node factory that turns a package's node definition into a SpecService, a node whose invocation
 * always throws a ServiceException.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class SpecServiceFactory implements NodeFactory {

	public SpecServiceFactory() {}

	/**
	* Create an instance of a spec node.
	*/
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		// A null definition yields no node rather than an exception, the same rule
		// SpecService.create keeps.
		if(null == nodeDef) {
	 		return null;
		} else {
			return new SpecService(pkg, name, nodeDef);
		}
	}

}
