package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * Keeps passwords, encrypted, under handles. (The members the JDBC pool configuration calls; the
 * server's password management owns this type.)
 */
public interface PasswordManager
{
    /** The password under the handle, or null when the handle holds none. */
    public WmSecureString retrievePassword(String handle) throws PasswordManagerException;

    public void storePassword(String handle, WmSecureString password) throws PasswordManagerException;

    public void removePassword(String handle) throws PasswordManagerException;

    /** The prefix of the handles an administrator makes. */
    public String adminHandlePrefix();
}
