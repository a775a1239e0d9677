/*
 * Defines the nine service-invocation error codes, 6001 to 6009 as decimal strings, and pairs each
 * with a text in the table getContents returns.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the errors met invoking services.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle
{
    /**
     * The same text is kept under "6101" in UnknownServiceExceptionBundle; editing one does not
     * change the other.
     */
    public static final String UNKNOWN_SERVICE = String.valueOf(6001);
    public static final String SERVICE_NOT_AVAILABLE = String.valueOf(6002);
    public static final String SPEC_CANNOT_BE_INVOKED = String.valueOf(6003);
    /**
     * Its {0} follows "missing" with no space, so the argument must bring its own leading
     * separator.
     */
    public static final String MISSING_INVOKE_ATTRS = String.valueOf(6004);
    public static final String TX_NONEXIST_TID = String.valueOf(6005);
    public static final String TX_EXPIRED_TRANS = String.valueOf(6006);
    public static final String TX_EXPIRED_AFTER_EXEC = String.valueOf(6007);
    /**
     * Arguments are class then method, but the text names the method first and twice: ("a.B",
     * "run") gives "Method run of class a.B not found; a Java service is public static void
     * run(IData)".
     */
    public static final String JAVA_METHOD_NOT_FOUND = String.valueOf(6008);
    public static final String JAVA_CLASS_NOT_FOUND = String.valueOf(6009);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 16;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        {UNKNOWN_SERVICE, "Service {0} not found"},
        {SERVICE_NOT_AVAILABLE, "Service {0} is not available: {1}"},
        {SPEC_CANNOT_BE_INVOKED, "A specification cannot be invoked"},
        {MISSING_INVOKE_ATTRS, "Cannot invoke: user, session, service or input missing{0}"},
        {TX_NONEXIST_TID, "Transaction does not exist"},
        {TX_EXPIRED_TRANS, "Transaction has expired"},
        {TX_EXPIRED_AFTER_EXEC, "Transaction expired after execution"},
        {JAVA_METHOD_NOT_FOUND, "Method {1} of class {0} not found; a Java service is public static void {1}(IData)"},
        {JAVA_CLASS_NOT_FOUND, "Class {0} of package {1} not found"}
    };
}
