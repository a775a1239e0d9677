/*
 * Turns a node definition into a schema node by reading its "schema" sub-values in the current
 * namespace, then attaches the owning package and the name.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.util.Values;

public class NSSchemaFactory
    implements NodeFactory
{
    public NSSchemaFactory()
    {
    }

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
    {
        // Returns null when the definition or its "schema" entry is missing, so callers must
        // handle an absent node.
        if(nodeDef == null)
            return null;
        Values recVal = nodeDef.getValues("schema");
        if(recVal == null)
        {
            return null;
        } else
        {
            NSSchema schema = NSSchema.create(Namespace.current(), recVal);
            schema.setPackage(pkg);
            schema.setNSName(name);
            return schema;
        }
    }
}
