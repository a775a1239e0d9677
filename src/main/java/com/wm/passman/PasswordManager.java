package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * Keeps passwords under handles, so settings name a handle instead of holding a password.
 */
public interface PasswordManager
{
    /**
     * The password stored under the handle, or null when there is none.
     */
    public WmSecureString retrievePassword(String handle) throws PasswordManagerException;
}
