package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.util.LocalizedMessage;

import java.util.Vector;

/**
 * The result of turning an event type into a document type: success until an error is added or
 * the conversion is marked unsuccessful.
 */
public class RecordContext extends Context {

    private boolean __isSuccesful = true;
    private Vector __errors = new Vector(2);
    private Vector __warnings = new Vector(2);

    boolean isSuccesful() {
        return __isSuccesful;
    }

    IData[] getErrors() {
        // The array is a copy, so changing it leaves the context's errors as they are.
        IData[] errors = new IData[__errors.size()];
        __errors.copyInto(errors);
        return errors;
    }

    IData[] getWarnings() {
        IData[] warnings = new IData[__warnings.size()];
        __warnings.copyInto(warnings);
        return warnings;
    }

    /**
     * Fails the conversion without adding an error, so getErrors can be empty while isSuccesful is
     * false.
     */
    void setUnsuccesful() {
        __isSuccesful = false;
    }

    void addError(LocalizedMessage msg) {
        __errors.addElement(createError(msg));
        __isSuccesful = false;
    }
}
