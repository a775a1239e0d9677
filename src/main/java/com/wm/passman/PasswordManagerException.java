/*
 * Checked exception for password-manager failures. Each constructor hands its cause, or its
 * message id, bundle name, optional arguments and default text, straight to BasisException.
 */
package com.wm.passman;

import com.wm.util.BasisException;

/**
 * Raised when the password manager cannot store or give a password.
 */
public class PasswordManagerException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public PasswordManagerException(Throwable t)
    {
        super(t);
    }

    public PasswordManagerException(String msgId, String bundle)
    {
        super(msgId, bundle);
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
