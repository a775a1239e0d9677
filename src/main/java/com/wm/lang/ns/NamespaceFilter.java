package com.wm.lang.ns;

/**
 * Chooses the namespace nodes a view shows.
 */
public interface NamespaceFilter
{
    /**
     * The node is untyped, so implementations check its class themselves.
     */
    public boolean isIncluded(Object node);
}
