/*
 * Stand-in for the outside security toolkit's FIPS engine, which cannot be had. Written for this
 * project; the work is handed on to java.security: FIPS mode is entered only when the JDK has a
 * provider that declares itself FIPS-approved, and is otherwise refused.
 */
package com.entrust.toolkit.security.fips;

import java.security.Provider;
import java.security.Security;

public class SecurityEngine
{
    private static boolean gFips = false;

    /** Enters (true) or leaves FIPS mode; SecurityException when no FIPS provider is installed. */
    public static synchronized void initialize(boolean fipsMode) throws SecurityException
    {
        if (fipsMode) {
            Provider fips = null;
            Provider[] all = Security.getProviders();
            for (int i = 0; i < all.length && fips == null; i++) {
                String info = all[i].getName() + " " + all[i].getInfo();
                if (info.toUpperCase().indexOf("FIPS") >= 0) {
                    fips = all[i];
                }
            }
            if (fips == null) {
                throw new SecurityException("No FIPS-approved security provider is installed in this JVM.");
            }
        }
        gFips = fipsMode;
    }

    public static synchronized boolean isFipsMode()
    {
        return gFips;
    }
}
