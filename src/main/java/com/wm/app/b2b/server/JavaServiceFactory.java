/*
 * Builds a JavaService from each definition; a null definition yields null rather than a service.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes Java services from their definitions.
 */
public class JavaServiceFactory implements NodeFactory
{
    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
    {
        if (nodeDef == null)
            return null;
        return new JavaService(pkg, name, nodeDef);
    }
}
