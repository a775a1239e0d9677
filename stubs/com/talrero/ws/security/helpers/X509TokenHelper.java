/* Stand-in for the maker's policy enforcement agent (not available): the operations of the X.509 token processing, which the crypto plug-ins are told. */
package com.talrero.ws.security.helpers;

public class X509TokenHelper
{
    /** What the X.509 token is being used for. */
    public enum Operation { SIGN, VERIFY, ENCRYPT, DECRYPT, AUTH_OUT, AUTH_IN }

    public static final Operation SIGN = Operation.SIGN;
    public static final Operation VERIFY = Operation.VERIFY;
    public static final Operation ENCRYPT = Operation.ENCRYPT;
    public static final Operation DECRYPT = Operation.DECRYPT;
    public static final Operation AUTH_OUT = Operation.AUTH_OUT;
    public static final Operation AUTH_IN = Operation.AUTH_IN;
}
