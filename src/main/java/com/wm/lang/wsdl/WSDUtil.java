package com.wm.lang.wsdl;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBody;

/** Questions about how a descriptor was made. */
public class WSDUtil
{
    /**
     * True when a WSDL-first descriptor was made from a WSDL this server generated for a service,
     * so that its message bodies follow the service's own signature.
     */
    public static boolean isWSDCreatedFromISGeneratedWSDL(NSWSDescriptor wsd, WSBody body)
    {
        // Returns false for a null descriptor or for one that is not WSDL-first, whatever the
        // body.
        if (wsd == null || wsd.getWSDType() != NSWSDescriptor.WSD_WSDL_FIRST)
            return false;
        return wsd.isCreatedFromISGeneratedWSDL();
    }
}
