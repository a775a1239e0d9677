/*
 * Carries a listener failure as a plain message or as a localized message found by key for the
 * given bundle class, with substitution arguments.
 */
package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

/**
 * A listener could not start or stop listening.
 */
public class ServerListenerException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public ServerListenerException(String message)
    {
        super(message);
    }

    public ServerListenerException(Class bundleClass, String key, Object[] args)
    {
        super(bundleClass, key, "", args);
    }
}
