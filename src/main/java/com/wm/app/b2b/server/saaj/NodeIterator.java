package com.wm.app.b2b.server.saaj;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Walks siblings starting at the given node, skipping non-SOAPElement nodes and any elements the
 * filter rejects.
 */
public class NodeIterator implements Iterator {
    // This can be used to keep any and all siblings
    static final NodeFilter YES_FILTER = new NodeFilter() {
        public boolean matchesFilter(Node n) { return true; }
    };
    
    protected Node theNextNode;
    // Filter the iterator through this filter
    protected NodeFilter filter;
    // Set to true to wrap the nodes in a Map.Entry instance
    // intended to be used to preserve the context of
    // the children found (including namespace info)
    protected boolean wrapNodeInMapEntry = false;
    
    public NodeIterator(Node node, NodeFilter filter) {
        this(node, filter, false); // default to not wrapping
    }
    
    public NodeIterator(Node node, boolean wrap) {
        this(node, YES_FILTER, wrap);
    }
    
    public NodeIterator(Node node, NodeFilter filter, boolean wrap) {
        theNextNode = node;
        this.filter = filter;
        wrapNodeInMapEntry = wrap;
        // We can't actually filter until we go through
        // this node.  Move to the next node that isn't filtered
        // and that will set this.  This helps us avoid side-affects
        // (like wrapping) if we shouldn't actually have iterated
        // unsafely (i.e. if the first node was expected to be skipped).
        while (keepSearching(theNextNode)) {
            theNextNode = theNextNode.getNextSibling();
        }
    }
    
    public NodeIterator(Node node) {
        this(node, YES_FILTER, false); // default to not wrapping
    }
    

    public boolean hasNext() {
        return (theNextNode != null);
    }

    /**
     * When wrapping is on, the node must be a SOAPElement, which keepSearching guarantees for any
     * non-null node.
     */
    public Object next() {
        Object retval = theNextNode;
        if (wrapNodeInMapEntry && theNextNode != null) {
            retval = (Object) new MapEntry((SOAPElement) theNextNode);
        }
        findNextNode();
        return retval;
    }
    
    /**
     * Called after hasNext is false, tmp is null and getNextSibling throws NullPointerException.
     */
    protected void findNextNode() {
        // Start at the next sibling of the current node
        Node tmp = theNextNode;
        do {
            tmp = tmp.getNextSibling();
        } while (keepSearching(tmp));
        
        theNextNode = tmp;
    }
    
    protected boolean keepSearching(Node tmp) {
        if (tmp == null) {
            return false;
        }
        if (!(tmp instanceof SOAPElement)) {
            // We can't use the interface to filter (it gives us back all nodes)
            // so take all non-Element nodes here
            return true;
        } else if (filter.matchesFilter(tmp)) {
            return false;
        } else {
            // Got an Element that can't be taken
            return true;
        }
    }

    public void remove() {
        // Removal is not supported
        throw new UnsupportedOperationException ("Not implemented");
    }
    
    public static interface NodeFilter {
        public boolean matchesFilter(Node n);
    }
    
    /**
     * Key and value are the same node.
     */
    class MapEntry implements Map.Entry<Node,Node> {
        Node theElement;
        
        public MapEntry(Node e) {
            theElement = e;
        }
        
        public Node getKey() {
            return theElement;
        }
        
        public Node getValue() {
            return theElement;
        }
        
        public Node setValue(Node value) {
            Node retval = theElement;
            theElement = value;
            return retval;
        }
    }
    
}
