package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * The resource does not offer this operation.
 */
public class ISMUnimplementedException extends ISMException
{
    static final long serialVersionUID = 1L;

    public ISMUnimplementedException()
    {
        // The bundle text takes no arguments, so params are null.
        super(ISMExceptionBundle.UNIMPLEMENTED_EXCEPTION, null);
    }
}
