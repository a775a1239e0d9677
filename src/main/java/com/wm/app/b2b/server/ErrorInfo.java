/*
 * Holds the details of one service error, each set once by the constructor and never changed, and
 * hands them back through plain getters; toString joins the type, the message and, when known, the
 * service into one line.
 */
package com.wm.app.b2b.server;

/**
 * A service error as it is shown: its message, type, dump (stack trace), the service it arose in,
 * the user and when.
 */
public class ErrorInfo
{
    private final String error;
    private final String errorType;
    private final String errorDump;
    private final String service;
    private final String user;
    private final String time;

    public ErrorInfo(String error, String errorType, String errorDump, String service, String user, String time)
    {
        this.error = error;
        this.errorType = errorType;
        this.errorDump = errorDump;
        this.service = service;
        this.user = user;
        this.time = time;
    }

    public String getError()
    {
        return error;
    }

    public String getErrorType()
    {
        return errorType;
    }

    public String getErrorDump()
    {
        return errorDump;
    }

    public String getService()
    {
        return service;
    }

    public String getUser()
    {
        return user;
    }

    public String getTime()
    {
        return time;
    }

    public String toString()
    {
        // For type "java.io.IOException", message "closed" and service "a:b" this gives
        // "java.io.IOException: closed (a:b)"; a null service leaves off the parentheses.
        return errorType + ": " + error + (service == null ? "" : " (" + service + ")");
    }
}
