package com.wm.lang.ns;

import com.wm.util.Name;

import java.io.File;
import java.util.Hashtable;

/**
 * The name of a namespace node. An interface (folder) is named by its dotted path, "a.b.c"; any
 * other node by its interface and its own name, "a.b:node". create keeps one instance for each
 * name, so names can be compared with ==.
 */
public class NSName implements Comparable
{
    /** The characters that the name service reads as delimiters or cannot keep in a file name. */
    public static final char[] ILLEGAL_CHARS = {
        '.', ':', '/', '\\', '*', '?', '"', '<', '>', '|', '#', '&', '@', '^', '!', '%', '$',
        '`', ';', ',', '~', '+', '=', '(', ')', '{', '}', '[', ']', '\'', ' '
    };

    public static final char IFC_SEPARATOR = '.';
    public static final char NODE_SEPARATOR = ':';

    /**
     * Holds one entry per distinct trimmed name ever created; nothing removes entries.
     */
    private static final Hashtable<String, NSName> names = new Hashtable<String, NSName>();

    private final String fullName;
    private final Name interfaceName;
    private final Name nodeName;
    private final boolean isInterface;

    /**
     * Instances made here directly are not the shared ones from create, so == fails for them;
     * equals compares fullName instead.
     */
    protected NSName(String fullName)
    {
        this.fullName = fullName;
        // The last colon splits: "a.b:c:d" has interface "a.b:c" and node "d".
        int colon = fullName.lastIndexOf(NODE_SEPARATOR);
        if (colon >= 0)
        {
            isInterface = false;
            interfaceName = Name.create(fullName.substring(0, colon));
            nodeName = Name.create(fullName.substring(colon + 1));
        }
        else
        {
            isInterface = true;
            interfaceName = Name.create(fullName);
            // "a.b.c" gives node name "c". Without a dot, lastIndexOf gives -1, so "a" names
            // itself.
            nodeName = Name.create(fullName.substring(fullName.lastIndexOf(IFC_SEPARATOR) + 1));
        }
    }

    /**
     * The name for "a.b:node" or "a.b"; null for a null or empty string.
     */
    public static NSName create(String name)
    {
        if (name == null)
            return null;
        // Trimmed before lookup, so " a.b:x " and "a.b:x" share one instance.
        name = name.trim();
        if (name.length() == 0)
            return null;
        // Makes lookup and insert one step, so two threads cannot each make an instance for the
        // same name.
        synchronized (names)
        {
            NSName n = names.get(name);
            if (n == null)
            {
                n = new NSName(name);
                names.put(name, n);
            }
            return n;
        }
    }

    /**
     * The name of node in interface ifc; with no interface, the name is the node's alone.
     */
    public static NSName create(String ifc, String node)
    {
        // With a blank interface, the node name stands alone. Having no colon, it becomes an
        // interface name: create(null, "x") is the interface "x".
        if (ifc == null || ifc.trim().length() == 0)
            return create(node);
        if (node == null || node.trim().length() == 0)
            return create(ifc);
        return create(ifc.trim() + NODE_SEPARATOR + node.trim());
    }

    public boolean isInterface()
    {
        return isInterface;
    }

    /** The dotted interface path: the node's folder, or the interface's own path. */
    public Name getInterfaceName()
    {
        return interfaceName;
    }

    /** The last part of the name: the node's own name, or the interface's last folder. */
    public Name getNodeName()
    {
        return nodeName;
    }

    /** The interface holding the node, or the interface itself. */
    public NSName getInterfaceNSName()
    {
        return isInterface ? this : create(interfaceName.toString());
    }

    /** The enclosing name: a node's interface, an interface's parent folder, or null at the top. */
    public NSName getParent()
    {
        if (!isInterface)
            return create(interfaceName.toString());
        int dot = fullName.lastIndexOf(IFC_SEPARATOR);
        // A top folder such as "a", or a name starting with a dot, has no parent.
        return dot > 0 ? create(fullName.substring(0, dot)) : null;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getValue()
    {
        return fullName;
    }

    /** The folder of the interface under root: "a.b:c" and "a.b" give root/a/b. */
    public File getInterfaceDir(File root)
    {
        return new File(root, interfaceName.toString().replace(IFC_SEPARATOR, File.separatorChar));
    }

    /** The folder of the node under root: "a.b:c" gives root/a/b/c, an interface its own folder. */
    public File getNodeDir(File root)
    {
        File dir = getInterfaceDir(root);
        return isInterface ? dir : new File(dir, nodeName.toString());
    }

    public String toString()
    {
        return fullName;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        return (o instanceof NSName) && ((NSName) o).fullName.equals(fullName);
    }

    public int hashCode()
    {
        return fullName.hashCode();
    }

    public int compareTo(Object o)
    {
        return fullName.compareTo(((NSName) o).fullName);
    }
}
