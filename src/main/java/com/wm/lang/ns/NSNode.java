package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A node of the namespace: a name, the namespace and package it belongs to, its type, and the
 * comment, hints and universal name every kind of node may carry. Each kind keeps its definition
 * as the Values getValues gives, which is what its node.ndf file holds.
 */
public abstract class NSNode
{
    public static final String KEY_NSNAME = "node_nsName";
    public static final String KEY_PKG = "node_pkg";
    public static final String KEY_TYPE = "node_type";
    public static final String KEY_COMMENT = "node_comment";
    public static final String KEY_HINTS = "node_hints";
    public static final String KEY_UNIVERSAL_NAME = "node_universal_name";

    /** The int codes of intToNSType. */
    public static final int INTERFACE = 1;
    public static final int SERVICE = 2;
    public static final int RECORD = 3;
    public static final int SCHEMA = 4;
    public static final int TRIGGER = 5;
    public static final int WS_DESCRIPTOR = 6;

    protected Namespace ns;
    protected NSName nsName;
    protected NSPackage pkg;
    protected String comment;
    protected Values hints;
    protected QName universalName;

    protected NSNode()
    {
    }

    protected NSNode(Namespace ns)
    {
        this.ns = ns;
    }

    protected NSNode(Namespace ns, NSName name)
    {
        this.ns = ns;
        this.nsName = name;
    }

    protected NSNode(Namespace ns, NSPackage pkg, NSName name)
    {
        this.ns = ns;
        this.pkg = pkg;
        this.nsName = name;
    }

    public static NSType intToNSType(int type)
    {
        switch (type)
        {
            case INTERFACE: return NSInterface.TYPE;
            case SERVICE: return NSService.TYPE;
            case RECORD: return NSRecord.TYPE;
            case SCHEMA: return NSSchema.TYPE;
            case TRIGGER: return NSTrigger.TYPE;
            case WS_DESCRIPTOR: return NSWSDescriptor.TYPE;
        }
        // Codes outside 1 to 6 give null.
        return null;
    }

    public abstract NSType getNodeTypeObj();

    public NSName getNSName()
    {
        return nsName;
    }

    public void setNSName(NSName name)
    {
        nsName = name;
    }

    public Namespace getNamespace()
    {
        return ns;
    }

    public void setNamespace(Namespace ns)
    {
        this.ns = ns;
    }

    public NSPackage getPackage()
    {
        return pkg;
    }

    public void setPackage(NSPackage pkg)
    {
        this.pkg = pkg;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public Values getHints()
    {
        return hints;
    }

    public void setHints(Values hints)
    {
        this.hints = hints;
    }

    /**
     * The nodes this node refers to; a plain node refers to none (kinds that do, override this).
     */
    public NSReference[] getDependencies()
    {
        return NSReference.REFERENCE_NONE;
    }

    public QName getUniversalName()
    {
        return universalName;
    }

    public void setUniversalName(QName name)
    {
        universalName = name;
    }

    /**
     * Called when the namespace takes the node in; a kind that keeps registries of its own adds
     * itself to them.
     */
    public boolean register()
    {
        return true;
    }

    /** Called when the namespace lets the node go. */
    public boolean unregister()
    {
        return true;
    }

    /** The node's definition; this base gives the parts every node has. */
    public Values getValues()
    {
        Values v = new Values();
        // A node with no type object gets a null type entry.
        v.put(KEY_TYPE, getNodeTypeObj() == null ? null : getNodeTypeObj().getValue());
        if (nsName != null)
            v.put(KEY_NSNAME, nsName.getFullName());
        // Only the package's name is written, and setNodeBase does not read it back. The package
        // comes from setPackage.
        if (pkg != null)
            v.put(KEY_PKG, pkg.getName());
        if (comment != null)
            v.put(KEY_COMMENT, comment);
        if (hints != null)
            v.put(KEY_HINTS, hints);
        if (universalName != null)
            v.put(KEY_UNIVERSAL_NAME, universalName.getValues());
        return v;
    }

    /** Reads the parts getValues writes for every node. */
    protected void setNodeBase(Values v)
    {
        if (v == null)
            return;
        String n = v.getString(KEY_NSNAME);
        // A name already set is kept. The definition's name only fills a node that has none.
        if (n != null && nsName == null)
            nsName = NSName.create(n);
        // A missing key leaves the current value. A key that is present replaces it, even with
        // null.
        if (v.containsKey(KEY_COMMENT))
            comment = v.getString(KEY_COMMENT);
        if (v.containsKey(KEY_HINTS))
            hints = v.getValues(KEY_HINTS);
        if (v.containsKey(KEY_UNIVERSAL_NAME))
            universalName = QName.create(v.getValues(KEY_UNIVERSAL_NAME));
    }

    public IData getAsData()
    {
        return getValues();
    }

    public String toString()
    {
        // Without a name, this falls back to Object's default text.
        return nsName == null ? super.toString() : nsName.getFullName();
    }
}
