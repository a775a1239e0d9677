/*
 * Presents a list of attribute nodes to DOM callers as a NamedNodeMap. Reads search only the list
 * given at construction. Each change is made on the owning element first and then mirrored in the
 * list, so both stay in step. A null owner makes every change fail with
 * NO_MODIFICATION_ALLOWED_ERR. Lookups are linear scans that return the first match.
 */
package com.wm.dom;

import com.wm.lang.xml.ElementNodeBase;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The attributes of an element, its namespace declarations first, as they were when the map was
 * asked for. Changes made through the map go to the element.
 */
public class AttributeNamedNodeMap implements NamedNodeMap
{
    /**
     * Null means a read-only map.
     */
    private final ElementNodeBase owner;
    /**
     * Kept in step by this class but never re-read from the element; changes made on the element
     * directly are not seen here.
     */
    private final List items;

    public AttributeNamedNodeMap(ElementNodeBase owner, List items)
    {
        this.owner = owner;
        this.items = items;
    }

    public Node getNamedItem(String name)
    {
        for (int i = 0; i < items.size(); i++) {
            Node n = (Node) items.get(i);
            // Matches on the node name, the qualified name including any prefix.
            if (n.getNodeName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    public Node setNamedItem(Node arg) throws DOMException
    {
        // Unlike the remove methods, the read-only check comes first here.
        if (owner == null) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Read-only map");
        }
        // Any attribute the element replaces is dropped from the list so the name appears only
        // once. The new node always goes to the end.
        Node old = owner.setAttributeNode((org.w3c.dom.Attr) arg);
        if (old != null) {
            items.remove(old);
        }
        items.add(arg);
        return old;
    }

    public Node removeNamedItem(String name) throws DOMException
    {
        // A missing name gives NOT_FOUND_ERR even on a read-only map, because this lookup comes
        // before the owner check.
        Node n = getNamedItem(name);
        if (n == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + name);
        }
        if (owner == null) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Read-only map");
        }
        owner.removeAttribute(name);
        items.remove(n);
        return n;
    }

    public Node item(int index)
    {
        // Out-of-range indexes give null instead of an exception.
        return index < 0 || index >= items.size() ? null : (Node) items.get(index);
    }

    public int getLength()
    {
        return items.size();
    }

    public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        // An empty namespace is treated as no namespace, so ("", "a") and (null, "a") both match
        // an attribute "a" that has none.
        String uri = namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI;
        for (int i = 0; i < items.size(); i++) {
            Node n = (Node) items.get(i);
            String u = n.getNamespaceURI();
            if (localName.equals(n.getLocalName()) && (uri == null ? u == null : uri.equals(u))) {
                return n;
            }
        }
        return null;
    }

    public Node setNamedItemNS(Node arg) throws DOMException
    {
        // Replacement is by the element's own rules through setAttributeNode; the namespace is not
        // used in this method.
        return setNamedItem(arg);
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        Node n = getNamedItemNS(namespaceURI, localName);
        if (n == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + localName);
        }
        if (owner == null) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Read-only map");
        }
        // Removes by node rather than by name, so the exact attribute that was found goes.
        owner.removeAttributeNode((org.w3c.dom.Attr) n);
        items.remove(n);
        return n;
    }
}
