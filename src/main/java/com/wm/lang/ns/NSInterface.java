package com.wm.lang.ns;

/**
 * A folder of the namespace. The kinds of namespace that hold nodes in folders keep the children;
 * this base has none.
 */
public class NSInterface extends NSNode
{
    public static final NSType TYPE = NSType.create("interface");

    public NSInterface(Namespace ns, NSName name)
    {
        super(ns, name);
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    /**
     * This base holds no children, so getNodesByType gives an empty array here too.
     */
    public NSNode[] getNodes()
    {
        return new NSNode[0];
    }

    /** The children of the given types; null or empty matches all. */
    public NSNode[] getNodesByType(NSType[] types)
    {
        NSNode[] all = getNodes();
        if (types == null || types.length == 0)
            return all;
        // Keeps the order of getNodes. The break adds a node once even when types lists its type
        // twice.
        java.util.Vector<NSNode> v = new java.util.Vector<NSNode>();
        for (int i = 0; i < all.length; i++)
            for (int j = 0; j < types.length; j++)
                if (all[i].getNodeTypeObj().equals(types[j]))
                {
                    v.addElement(all[i]);
                    break;
                }
        NSNode[] r = new NSNode[v.size()];
        v.copyInto(r);
        return r;
    }
}
