/*
 * Computes dependency trees for namespace nodes. getReferences gathers the names a node refers to.
 * getReferenced expands them recursively into nested records of name and status, and a seen set
 * stops cycles and repeats. getDependent works the other way: it scans every non-folder node of
 * the namespace for ones whose references include the given name. An optional Filter drops nodes
 * that exist but fail it, and NSFilter keeps one package.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The server's dependency manager: it reads the references of services (their signatures and,
 * for flow services, the services and document types their steps use) and of document types,
 * through ServiceRef, FlowRef and RecordRef. A referenced node is listed as "pkg/name" when the
 * namespace has it, with the status "unresolved" when it has not, "reference" when it references
 * nodes in turn (listed under "reference"), else "resolved". It is on unless
 * watt.server.ns.dependencyManager is "false".
 */
public class NSDependencyManager extends DependencyManager
{
    /**
     * Made when the class loads; current() always returns this one instance.
     */
    private static final NSDependencyManager current = new NSDependencyManager();

    /**
     * Folders are kept in the order they were registered, without duplicates by File equality.
     */
    private final Vector<File> pubDirs = new Vector<File>();

    protected NSDependencyManager()
    {
    }

    public static DependencyManager current()
    {
        return current;
    }

    public boolean isEnabled()
    {
        // Read from the system properties on each call. Any value but "false" (in any case), or no
        // value at all, leaves the manager on. "FALSE" turns it off, while "no" leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty("watt.server.ns.dependencyManager", "true"));
    }

    /** Notes a package's pub folder as holding pages that belong to the package. */
    public void register(File pubDir)
    {
        // Null folders and folders already listed are ignored.
        if (pubDir != null && !pubDirs.contains(pubDir))
            pubDirs.addElement(pubDir);
    }

    public File[] getRegisteredDirs()
    {
        // Returns a copy, so changing the array leaves the registered list as it is.
        File[] f = new File[pubDirs.size()];
        pubDirs.copyInto(f);
        return f;
    }

    /** The references a node makes. */
    public static NSReference[] getReferences(NSNode node)
    {
        // For a service, signature references come first and flow-step references are appended
        // after them. Two signature references and three flow references give five, in that order.
        if (node instanceof NSService)
        {
            NSReference[] sig = ServiceRef.getReferencedRecords((NSService) node);
            NSReference[] flow = null;
            if (node instanceof FlowSvcImpl)
                flow = FlowRef.getReferencedServices(((FlowSvcImpl) node).getFlowRoot());
            // For a non-flow service, or a flow with no references, the signature array itself is
            // returned.
            if (flow == null || flow.length == 0)
                return sig;
            NSReference[] all = new NSReference[sig.length + flow.length];
            System.arraycopy(sig, 0, all, 0, sig.length);
            System.arraycopy(flow, 0, all, sig.length, flow.length);
            return all;
        }
        if (node instanceof NSRecord)
            return RecordRef.getReferencedRecords((NSRecord) node);
        // Nodes that are neither services nor records refer to nothing.
        return NSReference.REFERENCE_NONE;
    }

    public IData getReferenced(Object node, Filter filter)
    {
        if (!(node instanceof NSNode))
            return null;
        NSNode n = (NSNode) node;
        // The start node is marked as seen, so a cycle leading back to it is listed but not
        // expanded again.
        Set<NSName> seen = new HashSet<NSName>();
        seen.add(n.getNSName());
        IData[] refs = referenced(n, filter, seen);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, NAME, qualifiedName(n));
        IDataUtil.put(c, STATUS, refs.length > 0 ? REFERENCE : RESOLVED);
        if (refs.length > 0)
            IDataUtil.put(c, REFERENCE, refs);
        c.destroy();
        return out;
    }

    private IData[] referenced(NSNode node, Filter filter, Set<NSName> seen)
    {
        NSReference[] refs = getReferences(node);
        Vector<IData> v = new Vector<IData>();
        // listed removes duplicates within one node's references, while seen is shared by the
        // whole walk.
        Set<NSName> listed = new HashSet<NSName>();
        for (int i = 0; refs != null && i < refs.length; i++)
        {
            NSName name = refs[i].getReference();
            if (name == null || !listed.add(name))
                continue;
            NSNode target = Namespace.current().getNode(name);
            // A node that exists but fails either filter is dropped together with everything below
            // it. A name with no node can't be filtered, so it is always listed as unresolved.
            if (target != null && filter != null && (filter.filter(target) == null || filter.securityFilter(target) == null))
                continue;
            IData e = IDataFactory.create();
            IDataCursor c = e.getCursor();
            if (target == null)
            {
                IDataUtil.put(c, NAME, name.getFullName());
                IDataUtil.put(c, STATUS, UNRESOLVED);
            }
            else
            {
                IDataUtil.put(c, NAME, qualifiedName(target));
                // A node already expanded elsewhere in the walk is listed as resolved, with no
                // nested list. For example, if A refers to B and C and both refer to D, D is
                // expanded under B and shown bare under C.
                IData[] nested = seen.add(name) ? referenced(target, filter, seen) : new IData[0];
                IDataUtil.put(c, STATUS, nested.length > 0 ? REFERENCE : RESOLVED);
                if (nested.length > 0)
                    IDataUtil.put(c, REFERENCE, nested);
            }
            c.destroy();
            v.addElement(e);
        }
        IData[] a = new IData[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Goes through every node's references, so the cost grows with the size of the namespace.
     */
    public IData getDependent(Object node, Filter filter)
    {
        if (!(node instanceof NSNode))
            return null;
        NSName name = ((NSNode) node).getNSName();
        Vector<IData> v = new Vector<IData>();
        NSNode[] all = allNodes();
        for (int i = 0; i < all.length; i++)
        {
            // The node itself is skipped. Folders never appear here, because allNodes leaves them
            // out.
            if (all[i] == node || !uses(all[i], name))
                continue;
            if (filter != null && (filter.filter(all[i]) == null || filter.securityFilter(all[i]) == null))
                continue;
            IData e = IDataFactory.create();
            IDataCursor c = e.getCursor();
            IDataUtil.put(c, NAME, all[i].getNSName().getFullName());
            // The package is null for a node that has none.
            IDataUtil.put(c, "package", all[i].getPackage() == null ? null : all[i].getPackage().getName());
            c.destroy();
            v.addElement(e);
        }
        // With no dependents, null is returned rather than an empty record.
        if (v.size() == 0)
            return null;
        IData[] a = new IData[v.size()];
        v.copyInto(a);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, NAME, name.getFullName());
        IDataUtil.put(c, REFERENCED_BY, a);
        c.destroy();
        return out;
    }

    private static boolean uses(NSNode n, NSName name)
    {
        NSReference[] refs = getReferences(n);
        for (int i = 0; refs != null && i < refs.length; i++)
            if (name.equals(refs[i].getReference()))
                return true;
        return false;
    }

    private static NSNode[] allNodes()
    {
        Vector<NSNode> v = new Vector<NSNode>();
        collect(Namespace.current().getRoot(), v);
        NSNode[] a = new NSNode[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Walks the folders depth first. Folders are walked into but not added, so only leaf nodes are
     * collected.
     */
    private static void collect(Interface ifc, Vector<NSNode> v)
    {
        NSNode[] n = ifc.getNodes();
        for (int i = 0; i < n.length; i++)
        {
            if (n[i] instanceof Interface)
                collect((Interface) n[i], v);
            else
                v.addElement(n[i]);
        }
    }

    private static String qualifiedName(NSNode n)
    {
        // A node "a.b:svc" in package "Pkg" gives "Pkg/a.b:svc". With no package it gives
        // "a.b:svc", and a node with no name gives "" or "Pkg/".
        String name = n.getNSName() == null ? "" : n.getNSName().getFullName();
        return n.getPackage() == null ? name : n.getPackage().getName() + "/" + name;
    }

    /**
     * Keeps the nodes of one package: the input's "package"; with none, every node.
     */
    public static class NSFilter implements Filter
    {
        /**
         * Null means no package was given, and every node is kept.
         */
        private final String pkg;

        protected NSFilter(String pkg)
        {
            this.pkg = pkg;
        }

        public static NSFilter create(IData in)
        {
            String pkg = null;
            if (in != null)
            {
                IDataCursor c = in.getCursor();
                pkg = IDataUtil.getString(c, "package");
                c.destroy();
            }
            return new NSFilter(pkg);
        }

        public Object filter(Object node)
        {
            // Objects that are not namespace nodes pass through unchanged.
            if (pkg == null || !(node instanceof NSNode))
                return node;
            NSNode n = (NSNode) node;
            // Once a package is set, a node without a package is dropped.
            return n.getPackage() != null && pkg.equals(n.getPackage().getName()) ? node : null;
        }

        public Object securityFilter(Object node)
        {
            // Applies no security check, so every node passes.
            return node;
        }
    }
}
