/*
 * Holds one package's name and version and two lists linking it to other packages by name, not by
 * reference; the add methods skip names already present, so one remove takes a name out entirely.
 */
package com.wm.app.b2b.server.packageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * A package in the dependency graph: its successors are the packages it requires, its
 * predecessors the packages that require it.
 */
public class GraphNode
{
    private final String name;
    private final String version;
    private final List<String> predecessors = new LinkedList<String>();
    private final List<String> successors = new LinkedList<String>();

    public GraphNode(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public void addPreDecessor(String pkg)
    {
        if (!predecessors.contains(pkg))
            predecessors.add(pkg);
    }

    public void removePredecessor(String pkg)
    {
        predecessors.remove(pkg);
    }

    public void addSuccessor(String pkg)
    {
        if (!successors.contains(pkg))
            successors.add(pkg);
    }

    public void removeSuccessor(String pkg)
    {
        successors.remove(pkg);
    }

    /**
     * Returns the live list, not a copy, so anything added through it bypasses the duplicate check
     * in the add methods.
     */
    public List<String> getPredecessorList()
    {
        return predecessors;
    }

    public List<String> getSuccessorList()
    {
        return successors;
    }

    public String toString()
    {
        // For A 1.0 requiring B, with nothing requiring A: "A 1.0 requires [B], required by []".
        return name + " " + version + " requires " + successors + ", required by " + predecessors;
    }
}
