package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * A method of the monitoring API was given a value it does not take.
 */
public class ISMInvParamException extends ISMException
{
    static final long serialVersionUID = 1L;

    /**
     * The rejected value is the one argument of the bundle text.
     */
    public ISMInvParamException(Object param)
    {
        super(ISMExceptionBundle.INVALID_PARAMETER, new Object[] { param });
    }
}
