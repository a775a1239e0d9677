/*
 * Turns the error list of a validation result into text, one line per error.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The validation services' helpers.
 */
public class ValidationServiceImpl
{
    /** The errors of a validation result, one "pathName: errorMessage (errorCode)" a line. */
    public static String formatResults(IData result)
    {
        StringBuffer sb = new StringBuffer();
        // A null result gives an empty string, and so does a result without an errors array,
        // because the loop below never runs.
        if (result == null) {
            return "";
        }
        IDataCursor c = result.getCursor();
        IData[] errors = IDataUtil.getIDataArray(c, "errors");
        // This cursor is only needed to fetch the array, so it is destroyed before the loop, which
        // opens one cursor per error.
        c.destroy();
        for (int i = 0; errors != null && i < errors.length; i++) {
            IDataCursor e = errors[i].getCursor();
            // The line break goes before each entry except the first, so two errors give "a: m
            // (1)\nb: n (2)" with no trailing break.
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(IDataUtil.getString(e, "pathName")).append(": ").append(IDataUtil.getString(e, "errorMessage"))
              .append(" (").append(IDataUtil.getString(e, "errorCode")).append(')');
            e.destroy();
        }
        return sb.toString();
    }
}
