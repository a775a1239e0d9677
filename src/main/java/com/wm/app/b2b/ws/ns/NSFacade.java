package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/** The server namespace as the web service tools reach it: nodes by their full names. */
public class NSFacade
{
    /** The node of that full name (folder:name); null for none. */
    public static NSNode getNSNode(String fullName)
    {
        // The name is parsed as folder:name and looked up in whichever namespace is current at
        // call time.
        return Namespace.current().getNode(NSName.create(fullName));
    }

    /** Puts the changed node back into the namespace. */
    public static void updateNSNode(NSNode node)
    {
        // Writes into the current namespace; the node is stored under its own name.
        Namespace.current().putNode(node);
    }
}
