/*
 * Wraps either a cause, plain text, or a bundle key with substitutions into a LocalizedException.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.util.LocalizedException;

/** A failure to code a SOAP envelope or element of the web service stack. */
public class AxiomCoderException extends LocalizedException
{
    public AxiomCoderException(Throwable t)
    {
        super(t);
    }

    public AxiomCoderException(String message)
    {
        super(message);
    }

    public AxiomCoderException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        // A null source ID is passed on as an empty string.
        super(bundleClass, bundleKey, sourceID == null ? "" : sourceID, substitutions);
    }

    public AxiomCoderException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID == null ? "" : sourceID, t, substitutions);
    }
}
