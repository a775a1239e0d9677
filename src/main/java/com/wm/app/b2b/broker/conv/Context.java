/*
 * Base for the result holders of the conversions: subclasses report success, errors and warnings,
 * and packageResult turns that state into one IData for the caller. The static helpers build
 * single error or warning entries, with the message localized to the JVM default locale.
 * Subclasses can therefore store ready-made IData entries, and packageResult only copies them out
 * as arrays.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.LocalizedMessage;

import java.util.Locale;

abstract class Context {
  
    public static final String IS_SUCCESSFUL = "isSuccessful";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    
    public static final String ERROR          = "errors";
    public static final String WARNING        = "warnings";
    public static final String ERROR_MSG      = "errorMessage";
    public static final String WARNING_MSG    = "warningMessage";
    public static final String WARNING_CODE   = "warningCode";
    
    //warning codes

    static final String WARN_CODE_DUP_FIELD            = "typeCoder001";
    static final String WARN_CODE_INVALID_FIELD        = "typeCoder002";
    static final String WARN_CODE_RECORD_EXISTED       = "typeCoder003";
    static final String WARN_CODE_RESCURSIVE_RECORD    = "typeCoder004";  
    
    abstract boolean isSuccesful();
    abstract IData[] getErrors();
    abstract IData[] getWarnings();
    
    /**
     * Builds one warning entry holding the code and the localized message text. The cursor is
     * destroyed before the entry is returned.
     */
    static IData createWarning(String warningCode, LocalizedMessage msg) {
        IData warning = IDataFactory.create();
        IDataCursor idc = warning.getCursor();
        IDataUtil.put(idc, WARNING_CODE, warningCode);
        IDataUtil.put(idc, WARNING_MSG, msg.getLocalizedMessage(Locale.getDefault()));
        idc.destroy();
        return warning;
    }

    static IData createError(LocalizedMessage msg) {
        IData error = IDataFactory.create();
        IDataCursor idc = error.getCursor();
        IDataUtil.put(idc, ERROR_MSG, msg.getLocalizedMessage(Locale.getDefault()));
        idc.destroy();
        return error;
    }
    
   
    /**
     * isSuccessful is stored as the string "true" or "false", not as a boolean. The errors array
     * is added only on failure, but warnings are always added, even as an empty array.
     */
    public IData packageResult() {
        IData result = IDataFactory.create();
        IDataCursor idc = result.getCursor();
        if (isSuccesful()) {
            IDataUtil.put(idc, IS_SUCCESSFUL, TRUE);
        }
        else {
            IDataUtil.put(idc, IS_SUCCESSFUL, FALSE);
            IDataUtil.put(idc, ERROR, getErrors());
        }
        IDataUtil.put(idc, WARNING, getWarnings());
        return result;
    }
}
