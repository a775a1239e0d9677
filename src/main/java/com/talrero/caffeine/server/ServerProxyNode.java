/*
 * Tree node bound to a ServerProxy that can screen objects through a NamespaceFilter.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.tree.CaffeineTreeNode;
import com.wm.lang.ns.NamespaceFilter;

public interface ServerProxyNode extends CaffeineTreeNode {
    ServerProxy getServConnection();
    void setFilter(NamespaceFilter aFilter);
    boolean applyFilter( Object o );
}
