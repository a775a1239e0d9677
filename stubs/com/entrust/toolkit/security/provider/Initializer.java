/*
 * Stand-in for the outside security toolkit's provider set-up, which cannot be had. Written for
 * this project; the work is handed on to java.security: the JDK's own providers stay in force, and
 * the strong-crypto check asks the JDK's policy for the longest AES key it allows.
 */
package com.entrust.toolkit.security.provider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

public class Initializer
{
    /** The providers' modes, as the toolkit numbers them. */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ENTRUST_FIRST = 1;
    public static final int MODE_ENTRUST_LAST = 4;

    private static final Initializer gInstance = new Initializer();

    private int mode = MODE_ENTRUST_LAST;

    public static Initializer getInstance()
    {
        return gInstance;
    }

    /**
     * Sets the provider mode. The toolkit's own providers cannot be had, so the JDK's providers,
     * already installed, are the ones used in every mode.
     */
    public synchronized void setProviders(int mode)
    {
        this.mode = mode;
    }

    public synchronized int getMode()
    {
        return mode;
    }

    public Provider[] getProviders()
    {
        return Security.getProviders();
    }

    /** Throws unless the JDK's policy allows unlimited-strength keys (AES longer than 128 bits). */
    public static void assertVeryStrongCryptoAllowed() throws GeneralSecurityException
    {
        if (Cipher.getMaxAllowedKeyLength("AES") <= 128) {
            throw new GeneralSecurityException("The unlimited strength crypto policy is not installed.");
        }
    }
}
