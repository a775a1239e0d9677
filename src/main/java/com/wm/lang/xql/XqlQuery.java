package com.wm.lang.xql;

import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.resources.XmlExceptionBundle;
import com.wm.util.Name;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A path query over a document: steps of element names separated by '/', each step going down
 * one level from the node the query starts at (a leading '/' changes nothing). A step is
 * prefix:local, local, or '*', and may end in an index [n] counting matches from 0. A prefix is
 * resolved through the declarations the query is made with, and then matches by namespace URI;
 * an unprefixed step matches elements with no namespace prefix.
 */
public class XqlQuery
{
    private final String query;
    private final Step[] steps;

    public XqlQuery(String query, Values nsDecls) throws WMDocumentException
    {
        this.query = query;
        List l = new ArrayList();
        // String.split drops trailing empty strings, so a trailing '/' is ignored. A query of "/"
        // or "" leaves no steps and is rejected below.
        String[] parts = query.split("/");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.length() == 0) {
                // Only the empty part before a leading '/' is skipped; an empty step inside, as in
                // "a//b", is an error.
                if (i == 0) {
                    continue;
                }
                throw bad();
            }
            l.add(new Step(p, nsDecls));
        }
        if (l.isEmpty()) {
            throw bad();
        }
        steps = (Step[]) l.toArray(new Step[l.size()]);
    }

    private WMDocumentException bad()
    {
        return new WMDocumentException(XmlExceptionBundle.class, XmlExceptionBundle.BAD_QUERY, "", query);
    }

    /** The first node the query finds from the given node, null when there is none. */
    public Node getNode(Node start) throws WMDocumentException
    {
        return find(start, 0);
    }

    /** All the nodes the query finds, in document order. */
    public Node[] getNodes(Node start) throws WMDocumentException
    {
        List found = new ArrayList();
        collect(start, 0, found);
        return (Node[]) found.toArray(new Node[found.size()]);
    }

    private Node find(Node from, int depth) throws WMDocumentException
    {
        if (depth == steps.length) {
            return from;
        }
        Step s = steps[depth];
        int count = 0;
        for (Node c = from.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            if (s.matches(c)) {
                // count++ runs only for indexed steps, so with [1] the second matching child is
                // the one taken.
                if (s.index < 0 || count++ == s.index) {
                    Node r = find(c, depth + 1);
                    // An indexed step commits to its nth match, so a miss below it ends the
                    // search. An unindexed step tries the next matching sibling instead.
                    if (r != null || s.index >= 0) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    private void collect(Node from, int depth, List found) throws WMDocumentException
    {
        if (depth == steps.length) {
            found.add(from);
            return;
        }
        Step s = steps[depth];
        int count = 0;
        for (Node c = from.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            // An indexed step keeps only its nth match under each parent, so "a/b[0]" yields the
            // first b of every a.
            if (s.matches(c) && (s.index < 0 || count++ == s.index)) {
                collect(c, depth + 1, found);
            }
        }
    }

    public String toString()
    {
        return query;
    }

    private static final class Step
    {
        Name prefix;
        Name local;
        Name uri;
        int index = -1;
        boolean any;

        Step(String text, Values nsDecls) throws WMDocumentException
        {
            int br = text.indexOf('[');
            // br > 0 requires a name before '[', so "[0]" alone is read as a literal local name. A
            // negative index leaves the step unindexed, as if none were written.
            if (br > 0 && text.endsWith("]")) {
                try {
                    index = Integer.parseInt(text.substring(br + 1, text.length() - 1).trim());
                } catch (NumberFormatException e) {
                    throw new WMDocumentException(XmlExceptionBundle.class, XmlExceptionBundle.BAD_QUERY, "", text);
                }
                text = text.substring(0, br);
            }
            if (text.equals("*")) {
                any = true;
                return;
            }
            int colon = text.indexOf(':');
            if (colon > 0) {
                prefix = Name.create(text.substring(0, colon));
                // When a prefix is not among the declarations, uri stays null and the step falls
                // back to matching the prefix itself.
                Object u = nsDecls == null ? null : nsDecls.get(prefix.toString());
                uri = u == null ? null : Name.create(u.toString());
                local = Name.create(text.substring(colon + 1));
            } else {
                local = Name.create(text);
            }
        }

        boolean matches(Node n)
        {
            if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                return false;
            }
            if (any) {
                return true;
            }
            if (n.getLocalNameWm() != local) {
                return false;
            }
            if (prefix == null) {
                return n.getNamespacePrefix() == null;
            }
            if (uri != null) {
                return uri.equals(n.getNamespaceUri());
            }
            return prefix == n.getNamespacePrefix();
        }
    }
}
