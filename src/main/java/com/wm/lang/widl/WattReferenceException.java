package com.wm.lang.widl;

import com.wm.util.LocalizedException;

/**
 * A name that cannot be used as a reference: there is no name to check.
 */
public class WattReferenceException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public WattReferenceException(String message)
    {
        // The message is passed on to LocalizedException as given.
        super(message);
    }
}
