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

    /**
     * Stores the password under the handle, encrypted by the encryptor of the code (the default
     * encryptor when the code is null). Returns true when stored.
     */
    public boolean storePassword(String handle, WmSecureString password, String code) throws PasswordManagerException;

    /**
     * Stores the password under the handle with the default encryptor.
     */
    public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException;

    /**
     * The code of the encryptor the handle's password is stored with, or null when there is none.
     */
    public String retrieveEncryptionCode(String handle) throws PasswordManagerException;

    /**
     * Removes the handle; true when it was there.
     */
    public boolean removePassword(String handle) throws PasswordManagerException;

    /**
     * Throws PasswordManagerException, like the other methods, when the manager cannot answer.
     */
    public boolean handleInUse(String handle) throws PasswordManagerException;

    /**
     * The prefix of the handles the server's administration makes (handles not shown to users).
     */
    public String adminHandlePrefix();
}
