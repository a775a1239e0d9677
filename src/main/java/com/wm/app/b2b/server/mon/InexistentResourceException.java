package com.wm.app.b2b.server.mon;

/**
 * The resource asked for does not exist, or was removed; the key names its kind in the bundle.
 */
public class InexistentResourceException extends ISMException
{
    static final long serialVersionUID = 1L;

    String gResourceName;

    /**
     * The key selects the bundle text; the resource name is its one argument.
     */
    InexistentResourceException(String key, String resourceName)
    {
        super(key, new Object[] { resourceName });
        gResourceName = resourceName;
    }
}
