package com.wm.passman;

import com.wm.util.BasisException;

/**
 * A password could not be stored, found or decrypted.
 */
public class PasswordManagerException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public PasswordManagerException(Throwable t)
    {
        super(t);
    }

    public PasswordManagerException(String msgId, String bundle, String defaultMsg)
    {
        super(msgId, bundle, defaultMsg);
    }

    public PasswordManagerException(String msgId, String bundle, String[] parms, String defaultMsg)
    {
        super(msgId, bundle, parms, defaultMsg);
    }
}
