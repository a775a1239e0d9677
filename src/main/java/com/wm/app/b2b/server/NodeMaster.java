package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The node factories, by the node type (or service type) they make. A factory a package plugs in
 * is registered under the package's name too, so that it goes when the package does.
 */
public class NodeMaster
{
    private static final Hashtable<String, NodeFactory> factories = new Hashtable<String, NodeFactory>();
    private static final Hashtable<String, String> owners = new Hashtable<String, String>();

    public static void registerFactory(String type, NodeFactory factory)
    {
        if (type == null || factory == null)
            return;
        factories.put(type, factory);
        // Registering without a package drops any earlier owner, so the factory stays when that
        // package unloads.
        owners.remove(type);
    }

    /** Registers a factory a package brings. */
    public static void registerFactory(String type, NodeFactory factory, String pkgName)
    {
        // The owner is the package that registered the type last.
        registerFactory(type, factory);
        if (type != null && factory != null && pkgName != null)
            owners.put(type, pkgName);
    }

    /** Drops the factories the package registered. */
    public static synchronized void unregisterFactory(String pkgName)
    {
        if (pkgName == null)
            return;
        // A Hashtable key Enumeration is not fail-fast, so entries may be removed during the loop.
        for (Enumeration<String> e = owners.keys(); e.hasMoreElements();)
        {
            String type = e.nextElement();
            if (pkgName.equals(owners.get(type)))
            {
                owners.remove(type);
                factories.remove(type);
            }
        }
    }

    public static NodeFactory getFactory(String type)
    {
        // A null type gives null, since a Hashtable takes no null key.
        return type == null ? null : factories.get(type);
    }

    public static boolean isFactoryRegistered(String type)
    {
        return type != null && factories.containsKey(type);
    }
}
