package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.beans.HasNSName;
import com.zallador.is.metadata.beans.HasOriginURI;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset for one node of the namespace. It is named by the node's full name unless given a name;
 * an asset made from a name alone has no node.
 */
public abstract class NSNodeAsset extends NSAsset {

    private final NSNode _node;
    private final NSName _nsName;
    private final String _name;
    private final String _displayName;

    public NSNodeAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
        // The node name is read from the node itself. A null node gives an asset with no node and
        // no node name.
        this(node, (node == null) ? null : node.getNSName(), pkg, null, null);
    }

    public NSNodeAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name) {
        this(node, (node == null) ? null : node.getNSName(), pkg, name, null);
    }

    public NSNodeAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
        this(node, (node == null) ? null : node.getNSName(), pkg, name, displayName);
    }

    /**
     * The asset has no node, so description and origin are null and the package name can come only
     * from the package passed in.
     */
    public NSNodeAsset(NSName nodeName, com.wm.app.b2b.server.Package pkg) {
        this(null, nodeName, pkg, null, null);
    }

    /**
     * A given name takes the place of the node's full name, and equality and the hash code use it.
     * Assets for document fields and signatures use this to get names such as "a:svc/input".
     */
    public NSNodeAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
        super(pkg);
        _node = node;
        _nsName = nsName;
        _name = name;
        _displayName = displayName;
    }

    public NSNode getNode() {
        return _node;
    }

    public NSName getNSName() {
        return _nsName;
    }

    @Override
    public String getName() {
        // A given name takes precedence over the node name; when neither is present the result is
        // null.
        if (_name != null) {
            return _name;
        }
        return (_nsName == null) ? null : _nsName.getFullName();
    }

    @Override
    public String getDisplayName() {
        return (_displayName != null) ? _displayName : getName();
    }

    /**
     * The package's name, or for an asset made without one, that of the package holding its node.
     */
    @Override
    public String getPackageName() {
        String pkgName = super.getPackageName();
        // The node's own package is used only when no package was passed in; an asset made from a
        // name alone still gives null.
        if (pkgName == null && _node != null) {
            NSPackage nodePkg = _node.getPackage();
            pkgName = (nodePkg == null) ? null : nodePkg.getName();
        }
        return pkgName;
    }

    @Override
    public String getDescription() {
        // Assets made from a name alone have no node, so they have no description.
        return (_node == null) ? null : _node.getComment();
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

    /** Where the node came from, when it records it. */
    public String getOriginURI() {
        // Subclasses return the origin when the node records one; null means none, and null gives
        // an empty list.
        return null;
    }

    public List<String> getOriginURIs() {
        List<String> uris = new ArrayList<String>();
        String uri = getOriginURI();
        if (uri != null) {
            uris.add(uri);
        }
        return uris;
    }

    /**
     * The bean gets the node's full name, not the given name, so field and signature assets record
     * their document's node name.
     */
    public void setNSName(HasNSName bean) {
        bean.setNSName((_nsName == null) ? null : _nsName.getFullName());
    }

    public void setOriginURIs(HasOriginURI bean) {
        bean.setOriginURI(getOriginURIs());
    }

    /** Assets of the same kind for the same node name are the same asset. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must be the same, so a service asset and a specification asset with one name
        // are different assets.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        NSNodeAsset other = (NSNodeAsset) o;
        String n1 = getName();
        String n2 = other.getName();
        // Two assets of one class that both have a null name are equal.
        return (n1 == null) ? n2 == null : n1.equals(n2);
    }

    @Override
    public int hashCode() {
        String n = getName();
        // This follows equals: it mixes the class with the name, and a null name counts as 0.
        return getClass().hashCode() ^ ((n == null) ? 0 : n.hashCode());
    }
}
