/*
 * Turns a node definition into a record node by reading its "record" sub-values in the current
 * namespace, then attaches the owning package and the name.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

public class NSRecordFactory
    implements NodeFactory
{
    public NSRecordFactory()
    {
    }

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
    {
        // Returns null when the definition or its "record" entry is missing, so callers must
        // handle an absent node.
        if(nodeDef == null)
            return null;
        Values recVal = nodeDef.getValues("record");
        if(recVal == null)
        {
            return null;
        } else
        {
            NSRecord rec = NSRecord.createRecord(Namespace.current(), recVal);
            rec.setPackage(pkg);
            rec.setNSName(name);
            return rec;
        }
    }
}
