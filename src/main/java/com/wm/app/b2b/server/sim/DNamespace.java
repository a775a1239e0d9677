/*
 * A single shared in-memory namespace that keeps nodes in a map sorted by the text of their names.
 * putNode stores a node and calls its register method, deleteNode removes it and calls unregister,
 * and makeNode adds a node only when its name is not yet present. getNode, nodeExists,
 * registerSchema and registerRecord all work through the same map. getPackage returns null, and
 * the package, service, interface, root-node and invoke operations throw
 * UnsupportedOperationException.
 */
package com.wm.app.b2b.server.sim;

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
import com.wm.lang.ns.Namespace;
import com.wm.app.b2b.server.sim.resources.DExceptionBundle;
import com.wm.util.Values;

import java.util.Comparator;
import java.util.TreeMap;

public class DNamespace extends Namespace {

    /**
     * The constructor is private, so this instance, reached through current(), is the only one and
     * every caller shares its nodes.
     */
    static final DNamespace ns = new DNamespace();

    public static DNamespace current() {
        return ns;
    }

    private DNamespace() {
    }

    // The TreeMap stores all the nodes sorted by name
    TreeMap<NSName, Object> nodes = new TreeMap<NSName, Object>(new Comparator<NSName>() {
        public int compare(NSName n1, NSName n2) {
            String s1 = n1.toString();
            String s2 = n2.toString();
            return s1.compareTo(s2);
        }
    });

    @Override
    public void putNode(NSNode node) {
        if (node == null) {
            return;
        }
        // A node whose name is already present replaces the old entry, and the old node gets no
        // unregister call.
        nodes.put(node.getNSName(), node);
        node.register();
    }

    /**
     * The unlock flag has no effect and the call behaves exactly like putNode(node).
     */
    public void putNode(NSNode node, boolean unlock) {
        putNode(node);
    }

    @Override
    public boolean nodeExists(NSName name) {
        if (nodes.containsKey(name)) {
            return true;
        }
        return false;
    }

    public NSPackage getPackage(String name) {
        return null;
    }

    public NSPackage createPackage(String name) {
        throw new UnsupportedOperationException();
    }

    public NSPackage[] getAllPackages() {
        throw new UnsupportedOperationException();
    }

    public boolean registerSchema(NSSchema schema) throws NSException {
        putNode(schema);
        return true;
    }

    @Override
    public boolean registerRecord(NSRecord record) throws NSException {
        putNode(record);
        return true;
    }

    @Override
    public IData makeNode(NSNode node) throws NSException {
        if (node == null) {
            return null;
        }
        // Unlike putNode, a duplicate name is rejected with NODE_EXISTS. The method returns null
        // whether the node is added or is null.
        if (nodeExists(node.getNSName())) {
            throw new NSException(DExceptionBundle.class, DExceptionBundle.NODE_EXISTS, "");
        }
        putNode(node);
        return null;
    }

    @Override
    public void deleteNode(NSNode node) throws NSException {
        // A null node or an unknown name is a silent no-op, so unregister only runs for a node
        // that was actually stored.
        if (node == null || !nodeExists(node.getNSName())) {
            return;
        }
        nodes.remove(node.getNSName());
        node.unregister();
    }

    public NSInterface getRootNode() {
        throw new UnsupportedOperationException();
    }

    public NSService createService(NSPackage pkg, NSName name, NSServiceType type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NSNode getNode(NSName name) {
        // The null check must come first, because the comparator would call toString on a null key
        // and throw a NullPointerException.
        if (name == null) {
            return null;
        }
        return (NSNode) nodes.get(name);
    }

    public Values invoke(NSService svc, Values input) throws Exception {
        throw new UnsupportedOperationException();
    }

    public IData invoke(NSService svc, IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    public NSInterface createInterface(NSPackage pkg, NSName name) {
        throw new UnsupportedOperationException();
    }

    /**
     * This returns the live map, not a copy, so changes made through it also change the namespace.
     */
    TreeMap<NSName, Object> getNodes() {
        return nodes;
    }
}
