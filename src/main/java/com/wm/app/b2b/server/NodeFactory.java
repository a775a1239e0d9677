package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the namespace nodes of one type from their definitions (node.ndf).
 */
public interface NodeFactory
{
    /** The node, or null when the definition does not make one. */
    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef);
}
