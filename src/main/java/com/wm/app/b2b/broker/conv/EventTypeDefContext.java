/*
 * Collects warnings and the success flag while a namespace record is turned into a broker event
 * type definition; the base packageResult reads them back as arrays. Only warnings can be added
 * here, so the flag stays true and the errors array stays empty.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.util.LocalizedMessage;

import java.util.Vector;

public class EventTypeDefContext extends Context { 
    
    private boolean  __isSuccesful = true;
    private Vector __errors;
    private Vector __warnings;
    
    public EventTypeDefContext() {
        __errors = new Vector(2);
        __warnings = new Vector(2);
    }
    
    boolean isSuccesful() {
        return __isSuccesful;
    }
    
    IData[] getErrors() {
        IData[] errors = new IData[__errors.size()];
        __errors.copyInto(errors);
        return errors;
    }
    
    IData[] getWarnings() {
        IData[] warnings = new IData[__warnings.size()];
        __warnings.copyInto(warnings);
        return warnings;
    }
    
    void addWarning(String warningCode, LocalizedMessage msg) {
        __warnings.addElement(createWarning(warningCode, msg));
    }    

}
