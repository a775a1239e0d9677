/*
 * Represents a namespace interface (folder) as an asset whose identifier joins the package name
 * and the full namespace name. Callers add member assets one at a time, and doExtraction emits a
 * HasMember reference for each after the base extraction. addToExtraction marks the folder as
 * contained only when the extraction root is a package asset or this folder itself.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * (JAXR - ESBFolderAsset)
 *
 */
public class InterfaceAsset extends NSNodeAsset {

    public static String createName(NSName name, com.wm.app.b2b.server.Package pkg) {
        // Example: package Orders with name orders.util gives Orders/orders.util; a null name or
        // package gives null.
        return (name == null || pkg == null) ? null : (pkg.getName() + '/' + name.getFullName());
    }

    private final String _identifier;
    private final List<Asset> _members;

    public InterfaceAsset(Interface iface, com.wm.app.b2b.server.Package pkg) {
        super(iface, pkg);
        NSName ifcName = iface.getNSName();
        _identifier = createName(ifcName, pkg);
        // Starts empty; addMember appends with no duplicate check, and getMembers returns this
        // same live list.
        _members = new ArrayList<Asset>();
    }

    public void addMember(Asset mem) {
        _members.add(mem);
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    protected boolean packageContains(com.wm.app.b2b.server.Package pkg, NSNode node) {
        if (node == null) {
            return false;
        }
        // Interface nodes count as contained when the package store has their description path;
        // other nodes only when their package is this exact package object.
        if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
            return pkg.getStore().descriptionPathExists(node.getNSName());
        } else {
            return pkg == (com.wm.app.b2b.server.Package)node.getPackage();
        }
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.FOLDER;
    }
    
    @Override
    public AssetType getType() {
        return AssetType.INTERFACE;
    }

    @Override
    public void addToExtraction(IExtraction extraction, URI uri, String classification) {
        Asset extrRoot = extraction.getRootAsset();
        // True only for a package root or when this interface is itself the root.
        boolean isContained =
            (extrRoot instanceof PackageAsset || extrRoot == this);
        extraction.addIndividual(uri, classification, isContained, true);
    }

    public List<Asset> getMembers() {
        return _members;
    }

    @Override
    public void doExtraction(IExtraction extraction) throws APException {
        super.doExtraction(extraction);
        // References follow the order in which members were added.
        for (Asset mem : getMembers()) {
            extraction.addReference(this, "HasMember", mem, false);
        }
    }

    @Override
    public String getJAXRClassification() {
        return "ESBFolderAsset";
    }

}
