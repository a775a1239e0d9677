package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * Tells which nodes a node uses (its references) and which nodes use it (its dependents).
 * Results are IData: "reference" or "referencedBy" holds one IData a node, with its "name" and
 * "status". A filter may drop or replace each node before it is listed.
 */
public abstract class DependencyManager
{
    /**
     * Keys of a result. REFERENCE and REFERENCED_BY hold the list of nodes, and NAME and STATUS
     * are the fields of each entry.
     */
    public static final String REFERENCE = "reference";
    public static final String REFERENCED_BY = "referencedBy";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    /**
     * The two values a node's STATUS takes.
     */
    public static final String RESOLVED = "resolved";
    public static final String UNRESOLVED = "unresolved";

    /** Chooses the nodes a listing keeps: filter gives the node to list, or null to drop it. */
    public interface Filter
    {
        public Object filter(Object node);

        /** The same choice for what the caller is allowed to see. */
        public Object securityFilter(Object node);
    }

    public abstract boolean isEnabled();

    /** The nodes that use the node, or null. */
    public abstract IData getDependent(Object node, Filter filter);

    /** The nodes the node uses, with the ones they use in turn, or null. */
    public abstract IData getReferenced(Object node, Filter filter);
}
