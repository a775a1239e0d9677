/*
 * Reports that a named service was not found, using the missing-resource exception with the
 * bundle's inexistent-service message and the service name as argument.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

public class InexistentServiceException extends InexistentResourceException
{
    static final long serialVersionUID = 1L;

    InexistentServiceException(String serviceName)
    {
        super(ISMExceptionBundle.INEXISTENT_SERVICE, serviceName);
    }
}
