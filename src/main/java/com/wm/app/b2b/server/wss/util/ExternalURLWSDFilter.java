package com.wm.app.b2b.server.wss.util;

import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * This class is use to filter the outbound web service descriptors that 
 * run against an specific wsdl url.
 */
public class ExternalURLWSDFilter implements InterfaceFilter {
    /**
     * "found" persists across include calls, so with findAll false one instance reports a single
     * match and then never includes anything again.
     */
    protected String urlToFind;
    protected boolean findAll;
    protected boolean found;

    /**
     * Constructor.
     * @param toFind the wsdl url to find.
     * @param findAll if it is set to false, this filter would stop after finding 
     * the first outbound web service descriptor that points to the specified url.
     */
    public ExternalURLWSDFilter( String toFind, boolean findAll ) {
        urlToFind = toFind;
        this.findAll = findAll;

        // A null URL is rejected here, so include can call equals on it without a null check.
        if (urlToFind == null) {
            throw new NullPointerException();
        }
    }

    /**
     * This method return true when the specified node is "wsd" type, it's an "out bound" web
     * service descriptor, and their wsdl url matches the one received in the ctor.
     *  
     */
    public boolean include( NSNode node ) {
        boolean retval = false;

        if (!found || findAll) {
            if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
                NSWSDescriptor desc = (NSWSDescriptor) node;

                if (!desc.isInbound()) {
                    // This is an exact string match, and a descriptor with no external WSDL URL
                    // never matches.
                    if (urlToFind.equals(desc.getExternalWSDLURL())) {
                        found = true;
                        retval = true;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * This method returns true when all instances are requested, or as long as
     * no instance has been found yet.
     */
    public boolean recurse( Interface inf ) {
        // Once a match is found and findAll is false, no further interfaces are searched.
        return findAll || !found;
    }
}
