package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Turns an exception into the values a client is sent for it: "$error" (its message),
 * "$localizedError", "$errorType" (its class), "$errorDump" (its stack trace) and "$errorInfo",
 * which also names the service, the user and the time.
 */
public class ErrorManager
{
    public static Values handleError(Throwable t)
    {
        return handleError(t, null);
    }

    public static Values handleError(Throwable t, String service)
    {
        Values v = new Values();
        // A null throwable gives empty values rather than an error.
        if (t == null)
            return v;
        String msg = t.getMessage();
        // Without a message, $error falls back to toString(), which for Throwable holds the class
        // name.
        if (msg == null)
            msg = t.toString();
        String loc = t.getLocalizedMessage();
        String dump = getDump(t);
        User u = InvokeState.getCurrentUser();
        String time = new Date().toString();
        v.put("$error", msg);
        v.put("$localizedError", loc == null ? msg : loc);
        v.put("$errorType", t.getClass().getName());
        v.put("$errorDump", dump);
        // $errorInfo repeats the top-level values and adds service, user and time; the service is
        // null when called without one.
        Values info = new Values();
        info.put("$error", msg);
        info.put("$localizedError", loc == null ? msg : loc);
        info.put("$errorType", t.getClass().getName());
        info.put("$errorDump", dump);
        info.put("$service", service);
        info.put("$user", u == null ? null : u.getName());
        info.put("$time", time);
        v.put("$errorInfo", info);
        return v;
    }

    public static String getDump(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** The error values shown as an ErrorInfo; the dump given replaces the one in the values. */
    public static ErrorInfo dataToErrorInfo(Values errorInfo, String fullDump)
    {
        if (errorInfo == null)
            return null;
        Values info = errorInfo.getValues("$errorInfo");
        // Values that hold the fields at top level, with no nested $errorInfo, are read directly.
        if (info == null)
            info = errorInfo;
        // Message and type always come from the top level; only service, user and time come from
        // the nested record.
        return new ErrorInfo(errorInfo.getString("$error"), errorInfo.getString("$errorType"),
                             fullDump != null ? fullDump : errorInfo.getString("$errorDump"),
                             info.getString("$service"), info.getString("$user"), info.getString("$time"));
    }
}
