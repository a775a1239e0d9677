package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.NodeFactory;

import java.util.Locale;

/**
 * A node factory a package plugs in for a node type of its own (its nsplugins.cnf names it).
 */
public interface NSPluginNodeFactory extends NodeFactory
{
    /** The node type the factory makes nodes of. */
    public String getNSType();

    /**
     * The node type's name and its descriptive text, both for the given locale.
     */
    public String getDisplayName(Locale locale);

    public String getDisplayInfo(Locale locale);
}
