package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSNode;

/**
 * Chooses the nodes Interface.gatherNodes collects, and the folders it walks into.
 */
public interface InterfaceFilter
{
    public boolean include(NSNode node);

    /**
     * Decides whether gatherNodes walks into this folder; include decides on the nodes themselves.
     */
    public boolean recurse(Interface inf);
}
