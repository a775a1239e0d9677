package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * The caller may not read or change the resource (it may not invoke the service behind it).
 */
public class ResourceAccessException extends ISMException
{
    /**
     * Fixed at 1 so serialized forms stay compatible across builds.
     */
    static final long serialVersionUID = 1L;

    /**
     * Kept beside the message, which gets the resource as its only argument.
     */
    String gResource;

    public ResourceAccessException(String resource)
    {
        super(ISMExceptionBundle.ACCESS_DENIED, new Object[] { resource });
        gResource = resource;
    }
}
