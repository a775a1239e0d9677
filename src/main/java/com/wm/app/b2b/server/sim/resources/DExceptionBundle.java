/*
 * Supplies this facility's exception message table: getContents returns one entry pairing key
 * NODE_EXISTS with its text, and getFacility reports the facility code.
 */
package com.wm.app.b2b.server.sim.resources;

import com.wm.util.B2BListResourceBundle;

public class DExceptionBundle extends B2BListResourceBundle {
	public static final String NODE_EXISTS = String.valueOf(9601);	


	public int getFacility() {
		return 82;
	}
    
    public Object[][] getContents() {
        return contents;
    }
	
    static final Object[][] contents = {
        { NODE_EXISTS, "Node exists"},        
    };
}
