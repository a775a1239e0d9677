/*
 * Builds a web service descriptor node from the whole node definition in the current namespace,
 * then attaches the owning package and the name.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

public class NSWSDescriptorFactory
    implements NodeFactory
{
    public NSWSDescriptorFactory()
    {
    }

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
    {
        if(nodeDef == null)
            return null;
        // Both entries are added to the passed definition itself before it goes to create, so the
        // caller's Values gains them too.
        nodeDef.put("NSWSDescriptorFactory", "yes");
        // pkg must be non-null here, because its store resolves the node's path.
        nodeDef.put("nsPath", pkg.getStore().getNodePath(name));
        NSWSDescriptor desc = NSWSDescriptor.create(Namespace.current(), nodeDef);
        desc.setPackage(pkg);
        desc.setNSName(name);
        return desc;
    }
}
