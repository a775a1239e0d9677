package com.wm.util;

import java.util.Locale;

/**
 * Implemented by exceptions whose message can be formatted for a given locale.
 */
public interface SpecifiedLocale
{
    /**
     * Returns the message formatted for the given locale.
     */
    public String getLocalizedMessage(Locale locale);
}
