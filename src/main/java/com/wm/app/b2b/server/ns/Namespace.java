package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The server's namespace: every node by name, held in a tree of folders (Interface) from a
 * nameless root, and the packages the nodes come in. There is one, current().
 */
public class Namespace extends com.wm.lang.ns.Namespace
{
    /**
     * Made when the class loads; the static look-ups below all read this one instance.
     */
    private static final Namespace current = new Namespace();

    /**
     * Keyed by full name. The root, whose name is null, is never in it.
     */
    private final Hashtable<NSName, NSNode> nodes = new Hashtable<NSName, NSNode>();
    private final Hashtable<String, Package> packages = new Hashtable<String, Package>();
    private Interface root;

    protected Namespace()
    {
    }

    public static Namespace current()
    {
        return current;
    }

    //-----------------------------------------------------------------
    // look-ups

    /** The service of that name, or null when there is none or the node is no service. */
    public static BaseService getService(NSName name)
    {
        // A null or unknown name gives null, as does a node of another kind.
        NSNode n = current.getNode(name);
        return n instanceof BaseService ? (BaseService) n : null;
    }

    /** The folder of that name; the root for null. */
    public static Interface getInterface(NSName name)
    {
        if (name == null)
            return current.getRoot();
        NSNode n = current.getNode(name);
        return n instanceof Interface ? (Interface) n : null;
    }

    public static NSWSDescriptor getWebServiceDescriptor(NSName name)
    {
        NSNode n = current.getNode(name);
        return n instanceof NSWSDescriptor ? (NSWSDescriptor) n : null;
    }

    public static List<NSWSDescriptor> getAllWebServiceDescriptors()
    {
        List<NSWSDescriptor> l = new ArrayList<NSWSDescriptor>();
        for (Enumeration<NSNode> e = current.nodes.elements(); e.hasMoreElements();)
        {
            NSNode n = e.nextElement();
            if (n instanceof NSWSDescriptor)
                l.add((NSWSDescriptor) n);
        }
        return l;
    }

    public NSNode getNode(NSName name)
    {
        // Hashtable rejects null keys, so a null name is answered here as a miss.
        return name == null ? null : nodes.get(name);
    }

    /** The node of the name in its text form ("folder.sub:service"); null for none. */
    public NSNode getNode(String name)
    {
        return name == null ? null : getNode(NSName.create(name));
    }

    public boolean nodeExists(NSName name)
    {
        return name != null && nodes.containsKey(name);
    }

    /** The folder holding the node; null for a top folder or a node the namespace lacks. */
    public NSNode getParentNode(NSNode node)
    {
        if (node == null || node.getNSName() == null)
            return null;
        // A top-level node has no parent name and gets null, never the root.
        NSName parent = node.getNSName().getParent();
        return parent == null ? null : getNode(parent);
    }

    public synchronized Interface getRoot()
    {
        // Made lazily under the namespace's lock, so two threads get the same root.
        if (root == null)
            root = new Interface(null);
        return root;
    }

    public NSInterface getRootNode()
    {
        return getRoot();
    }

    /** The nodes of the package, folders included. */
    public Vector getNodes(Package pkg)
    {
        Vector<NSNode> v = new Vector<NSNode>();
        for (Enumeration<NSNode> e = nodes.elements(); e.hasMoreElements();)
        {
            NSNode n = e.nextElement();
            // Packages are compared by identity; a null package gives an empty Vector, not the
            // nodes that have none.
            if (pkg != null && n.getPackage() == pkg)
                v.addElement(n);
        }
        return v;
    }

    //-----------------------------------------------------------------
    // adding and removing

    /** Takes the node into the map only; Interface.insertNode calls it for its children. */
    public void registerNode(NSNode node)
    {
        if (node != null && node.getNSName() != null)
            nodes.put(node.getNSName(), node);
    }

    public void putNode(NSNode node)
    {
        putNode(node, false, null);
    }

    /**
     * Puts the node in its folder, making the folders on the way, and registers it; a package
     * given becomes the node's. unlock also drops the system's lock on the node.
     */
    public synchronized void putNode(NSNode node, boolean unlock, Package pkg)
    {
        if (node == null || node.getNSName() == null)
            return;
        NSName name = node.getNSName();
        NSNode old = getNode(name);
        // Putting a folder over an existing folder keeps the existing object and its children; the
        // new one is dropped.
        if (old instanceof Interface && node instanceof Interface)
        {
            // a folder made on the way to another node keeps its children
            if (old.getPackage() == null)
                old.setPackage(pkg);
            return;
        }
        if (pkg != null)
            node.setPackage(pkg);
        Interface parent = makeFolder(name.getParent());
        parent.insertNode(node);
        node.register();
        if (unlock)
            NSLockManager.systemUnLock(name.getFullName(), false);
    }

    /** The folder of that name, made with its parents where missing. */
    private Interface makeFolder(NSName name)
    {
        // A null name ends the recursion at the root; each level makes its parent first, so
        // missing folders appear from the top down.
        if (name == null)
            return getRoot();
        NSNode n = getNode(name);
        if (n instanceof Interface)
            return (Interface) n;
        Interface parent = makeFolder(name.getParent());
        return parent.getInterfaceNode(name.getNodeName());
    }

    public void deleteNode(NSNode node) throws NSException
    {
        if (node != null)
            deleteNode(node.getNSName(), false);
    }

    public void deleteNode(NSName name) throws NSException
    {
        deleteNode(name, false);
    }

    /**
     * Takes the node out of the namespace; permanent also removes its definition from its
     * package's files.
     */
    public synchronized void deleteNode(NSName name, boolean permanent) throws NSException
    {
        NSNode node = getNode(name);
        // Unlike the look-ups, a missing or null name throws here.
        if (node == null)
            throw new NSException("Node " + name + " does not exist");
        if (node instanceof Interface && ((Interface) node).getNodes().length > 0)
        {
            // a folder that still holds nodes (of other packages, or not yet removed) stays, no
            // longer the package's
            node.setPackage(null);
        }
        else
        {
            // The root stands in when the parent is not a folder in the map.
            Interface parent = parentFolder(name);
            parent.deleteNode(node);
            nodes.remove(name);
            node.unregister();
            // Folders left empty above the node, and held by no package, go with it.
            pruneEmptyFolders(parent);
        }
        // The package is read after removal, and a folder kept above has just lost its package, so
        // a kept folder's description is never deleted.
        if (permanent && node.getPackage() instanceof Package)
        {
            Package pkg = (Package) node.getPackage();
            if (pkg.getStore() != null)
                pkg.getStore().deleteDescription(name);
        }
    }

    private Interface parentFolder(NSName name)
    {
        NSName p = name.getParent();
        NSNode n = p == null ? null : getNode(p);
        return n instanceof Interface ? (Interface) n : getRoot();
    }

    /** Takes out the folders left empty that no package holds. */
    private void pruneEmptyFolders(Interface folder)
    {
        // Stops at the root, at a folder still holding nodes, or at one a package holds; such a
        // folder outlives its last node.
        while (folder != null && folder != root && folder.getNSName() != null && folder.getNodes().length == 0
               && folder.getPackage() == null)
        {
            Interface parent = parentFolder(folder.getNSName());
            parent.deleteNode(folder);
            nodes.remove(folder.getNSName());
            folder = parent;
        }
    }

    public IData makeNode(NSNode node) throws NSException
    {
        if (node == null)
            return null;
        // Unlike putNode, a name already held is refused.
        if (nodeExists(node.getNSName()))
            throw new NSException("Node " + node.getNSName() + " already exists");
        // Only a server Package is passed on; with any other the node keeps its own package.
        putNode(node, false, node.getPackage() instanceof Package ? (Package) node.getPackage() : null);
        return null;
    }

    public boolean registerRecord(NSRecord record) throws NSException
    {
        putNode(record);
        return true;
    }

    public boolean registerSchema(NSSchema schema) throws NSException
    {
        putNode(schema);
        return true;
    }

    //-----------------------------------------------------------------
    // packages

    public void addPackage(Package pkg)
    {
        // Keyed by name: a package of the same name replaces the one held.
        if (pkg != null)
            packages.put(pkg.getName(), pkg);
    }

    public void deletePackage(Package pkg)
    {
        if (pkg != null)
            packages.remove(pkg.getName());
    }

    public NSPackage getPackage(String name)
    {
        return name == null ? null : packages.get(name);
    }

    public NSPackage createPackage(String name)
    {
        Package pkg = new Package(name);
        addPackage(pkg);
        return pkg;
    }

    public NSPackage[] getAllPackages()
    {
        Package[] p;
        // Hashtable methods lock the table itself, so holding it here keeps puts and removes out
        // between sizing the array and filling it.
        synchronized (packages)
        {
            p = new Package[packages.size()];
            int i = 0;
            for (Enumeration<Package> e = packages.elements(); e.hasMoreElements();)
                p[i++] = e.nextElement();
        }
        return p;
    }

    //-----------------------------------------------------------------
    // making and invoking

    public NSInterface createInterface(NSPackage pkg, NSName name)
    {
        Interface ifc = new Interface(name);
        // A pkg that is not a server Package is not passed on.
        putNode(ifc, false, pkg instanceof Package ? (Package) pkg : null);
        return ifc;
    }

    public NSService createService(NSPackage pkg, NSName name, NSServiceType type)
    {
        try
        {
            // Any failure, a null pkg included, gives null rather than an exception.
            return PackageManager.registerService(pkg.getName(), name, true, type, null, null);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Values invoke(NSService svc, Values input) throws Exception
    {
        return ServiceManager.invoke(svc.getNSName(), input, false);
    }

    public IData invoke(NSService svc, IData pipeline) throws Exception
    {
        return ServiceManager.invoke(svc.getNSName(), pipeline, false);
    }
}
