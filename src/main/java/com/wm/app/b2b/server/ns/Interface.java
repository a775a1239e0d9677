package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.util.Name;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The abstraction that represents an interface in the namespace tree.
 */
public class Interface extends com.wm.lang.ns.NSInterface
{
    public Interface(NSName nsName)
    {
        super(Namespace.current(), nsName);
    }

    /**
     * Holds this interface's direct children only. Names are compared with ==, so uniqueness rests
     * on NSName.create returning one shared instance per name.
     */
    Vector nodes = new Vector(1); // INVARIANT: has type NSNode* and every element is unique.

    /**
     * Appends matches to the caller's list in depth-first order. A child interface can be
     * included, recursed into, both or neither, since the filter decides each separately.
     */
    public synchronized void gatherNodes(InterfaceFilter f, List<NSNode> nodes)
    {
        for (Iterator i = this.nodes.iterator(); i.hasNext();)
        {
            NSNode n = (NSNode) i.next();
            if (f.include(n))
                nodes.add(n);
            // Descends only into child interfaces, and only when the filter's recurse check allows
            // it.
            if (n.getNodeTypeObj().equals(TYPE))
            {
                Interface ni = (Interface) n;
                if (f.recurse(ni))
                    ni.gatherNodes(f, nodes);
            }
        }
    }

    /**
     * Get the nodes in this interface.
     * @return NSNode[] an array of nodes stored in the interface.
     */
    public synchronized NSNode[] getNodes()
    {
        // Returns a snapshot copy, so callers can iterate without holding this object's lock.
        NSNode x[] = new NSNode[nodes.size()];
        nodes.copyInto(x);
        return x;
    }

    /**
     * Get the nodes of certain types in this interface.
     * @param nodeType the node types to search for; null or empty matches all nodes.
     * @return NSNode[] an array of nodes stored in the interface.
     */
    public synchronized NSNode[] getNodesByType(NSType[] nodeType)
    {
        Vector newList = new Vector();
        for (int i=0; i<nodes.size(); i++)
        {
            boolean include = false;
            // A null or empty type array matches every node. For example, null returns the same
            // nodes as getNodes().
            if (nodeType!=null && nodeType.length!=0)
            {
                for (int j=0; j<nodeType.length; j++)
                {
                    if (((NSNode)nodes.elementAt(i)).getNodeTypeObj().equals(nodeType[j])) {
                        include=true;
                        break;
                    }
                }
            }
            else
              include=true;

            if (include)
                newList.addElement( nodes.elementAt(i) );
        }
        NSNode x[] = new NSNode[newList.size()];
        newList.copyInto(x);
        return x;
    }

    /**
     * Insert a Node into this interface.
     * @param NSNode the Node to insert
     */
    public synchronized void insertNode(NSNode node)
    {
        NSName nm = node.getNSName();
        for (int i=0; i<nodes.size(); i++)
        {
            // Identity comparison of names: a node with the same name replaces the old entry in
            // place, which keeps the list position and the no-duplicates invariant.
            if ( ((NSNode)nodes.elementAt(i)).getNSName() == nm)
            {
                nodes.setElementAt(node, i);
                // Re-registered even on replacement so the namespace maps the name to the new node
                // object.
                Namespace.current().registerNode(node);
                return;
            }
        }
        nodes.addElement(node);
        Namespace.current().registerNode(node);
    }
    
    /**
     * Delete a Node from this interface.
     * @param NSNode the Node to delete
     */
    public synchronized void deleteNode(NSNode node)
    {
        if (nodes.size() > 0)
        {
            NSName nm = node.getNSName();
            for (int i=0; i<nodes.size(); i++)
            {
                if ( ((NSNode)nodes.elementAt(i)).getNSName() == nm)
                {
                    // Removes only the first match; by the uniqueness invariant there is no second
                    // one. No namespace unregistration is done here.
                    nodes.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Get a subinterface of this interface, creating and registering it if absent.
     * @param Name name the name of the subnode. Must not contain a '.'
     * @return Interface the existing or newly registered subnode
     */
    public synchronized Interface getInterfaceNode(Name name)
    {
        for(Enumeration e = nodes.elements(); e.hasMoreElements(); )
        {
            NSNode next = (NSNode)e.nextElement();
            // Both checks are identity comparisons, so the node name must be the same Name
            // instance as the argument.
            if(next.getNodeTypeObj() == TYPE && next.getNSName().getNodeName() == name)
                return (Interface) next;
        }

        NSName nm = getNSName();
        NSNode next;
        // A null name means this interface is the root, so the child's full name is the bare name
        // with no parent prefix.
        if(nm != null)
            next = new Interface(NSName.create(nm.getInterfaceNSName() + "." + name));
        else
            next = new Interface(NSName.create(name.toString()));
        // Goes through insertNode so the new interface is also registered with the current
        // namespace.
        insertNode(next);
        return (Interface) next;
    }

    /**
     * Returns a list of nodes which belong to specified package 
     * registered under this namespace node.
     * 
     * @param pkg restrict collection to this package
     * @return an array of IData objects containing the fully qualified node name, 
     *         the package to which the node belongs to, node type and service category (Java, flow etc),
     *         or null if there are none
     */
    public IData[] getNodeList(NSPackage pkg) {

        // ServerPackage is used to check if an interface belongs to the package passed in
        com.wm.app.b2b.server.Package sp = null;
        // Any other NSPackage implementation leaves sp null.
        if(pkg instanceof com.wm.app.b2b.server.Package) {
            sp = (com.wm.app.b2b.server.Package)pkg;
        }
        Vector list = new Vector();

        NSNode node;
        Enumeration enumeration = nodes.elements();
        while(enumeration.hasMoreElements()) {
            node = (NSNode)enumeration.nextElement();

            // select node for list based on if it belongs to the package passed in or not
            if(isPkgNode(node, sp)) {
                // create an IData representation for the node
                IData item = IDataFactory.create();
                IDataCursor c = item.getCursor();

                c.insertAfter("node_nsName", node.getNSName().toString());
                if (node.getPackage() != null) {
                    c.insertAfter("node_pkg", node.getPackage().getName());
                }
                c.insertAfter("node_type", node.getNodeTypeObj());

                if (node.getNodeTypeObj().equals(NSService.TYPE)) {
                    NSService svc = (NSService) node;
                    c.insertAfter("svc_type", svc.getServiceType().getType());
                    c.insertAfter("svc_subtype", svc.getServiceType().getSubtype());
                }

                if (node.getNodeTypeObj().equals(NSRecord.TYPE))
                {
                    NSRecord record = (NSRecord) node;
                    c.insertAfter("eventDescription", record.getEventDescription());
                    IData hints = record.getHints();
                    // A record counts as a notification document when its hints hold any string
                    // under NotificationDocument, whatever its value.
                    Boolean isNotificationRecord = Boolean.FALSE;
                    if (hints != null)
                    {
                        String hint = ValuesEmulator.getString(hints, "NotificationDocument");
                        if (hint != null)
                            isNotificationRecord = Boolean.TRUE;
                    }
                    c.insertAfter ("NotificationDocument", isNotificationRecord);
                }
                if(node.getNodeTypeObj().equals(NSTrigger.TYPE)) {
                    NSTrigger trigger = (NSTrigger) node;
                    c.insertAfter("trigger_type", trigger.getTriggerType().getType());
                    // JMS triggers report a single enabled flag, while other triggers report
                    // delivery and execution flags separately.
                    if (trigger.getTriggerType().isJMSTrigger()) {                     
                        boolean enabled  = ((NSJMSTrigger)trigger).isEnabled();    
                        c.insertAfter("enabled", new Boolean(enabled)); 
                    }
                    else {
                        boolean arg = trigger.getDeliveryEnabled();
                        c.insertAfter("deliverEnabled", new Boolean(arg));

                        arg = trigger.getExecuteEnabled();
                        c.insertAfter("executeEnabled", new Boolean(arg));
                    }
                }
                c.destroy();

                list.addElement(item);
            }
        }

        // convert vector into a regular Java array
        if (list.size() == 0) {
            return null;
        }
        IData [] nodeList = new IData[list.size()];
        list.copyInto(nodeList);
        return nodeList;
    }

    /**
     * By definition an interace belongs to a package if we can find it's
     * description.  Therefore we use the data store and not the cached
     * nsName 
     */
    private static boolean isPkgNode(NSNode node, com.wm.app.b2b.server.Package pkg) {
        if(node == null) {
            return false;
        }
        if(node.getNodeTypeObj().equals(NSInterface.TYPE)) {
            // Interfaces carry no package of their own, so membership is decided by whether the
            // package store holds a description for the name. A null package matches no interface.
            return pkg != null && pkg.getStore().descriptionPathExists(node.getNSName());
        }
        else {
            // Reference comparison: a node belongs only when it points to this same package
            // object, and a null package matches nodes that have no package.
            return pkg == node.getPackage();
        }
    }

    /**
     * Convenience overload for an integer type code; it matches exactly one converted type.
     */
    public NSNode[] getNodesByType(int nodeType) {
        NSType t[] = new NSType[1];
        t[0] = NSNode.intToNSType(nodeType);
        return getNodesByType(t);
    }
}
