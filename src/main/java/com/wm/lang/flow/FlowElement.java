/*
 * Builds a tree of flow steps from nested Values definitions and can write the tree back out. The
 * constructor takes the "nodes" array out of the attributes and turns each child definition into a
 * step through create, which picks the subclass by the "type" string. It then attaches each step
 * with addNode, so each child's parent points back here. getValues reverses this: it starts from a
 * copy of the attributes and adds the type and, recursively, the children's definitions.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.Vector;

/**
 * A step of a flow service: its attributes (kept as Values), its comment and its child steps.
 * A step's definition is its attributes with "type" and, when it has children, "nodes".
 */
public abstract class FlowElement
{
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_NODES = "nodes";

    protected Values attrs;
    protected Vector<FlowElement> nodes = new Vector<FlowElement>();
    protected FlowElement parent;

    protected FlowElement(Values v)
    {
        // A null definition gives an empty Values, so the accessors below never meet a null attrs.
        attrs = v == null ? new Values() : v;
        Values[] children = attrs.getValuesArray(KEY_NODES);
        // Children live only in nodes, not in attrs; getValues adds them back, so they are never
        // written twice.
        attrs.remove(KEY_NODES);
        if (children != null)
            for (int i = 0; i < children.length; i++)
            {
                FlowElement e = create(children[i]);
                // A child whose type create does not know is skipped, so it is dropped from the
                // tree and from later getValues output.
                if (e != null)
                    addNode(e);
            }
    }

    /** The step a definition describes, by its "type"; null for an unknown type. */
    public static FlowElement create(Values v)
    {
        if (v == null)
            return null;
        // Matching is exact and case-sensitive; a missing type gives null, which matches nothing
        // and falls through to null.
        String t = v.getString(KEY_TYPE);
        if (FlowRoot.TYPE.equals(t))
            return new FlowRoot(v);
        if (FlowSequence.TYPE.equals(t))
            return new FlowSequence(v);
        if (FlowBranch.TYPE.equals(t))
            return new FlowBranch(v);
        if (FlowRetry.TYPE.equals(t))
            return new FlowRetry(v);
        if (FlowExit.TYPE.equals(t))
            return new FlowExit(v);
        if (FlowInvoke.TYPE.equals(t))
            return new FlowInvoke(v);
        if (FlowMap.TYPE.equals(t))
            return new FlowMap(v);
        if (FlowMapCopy.TYPE.equals(t))
            return new FlowMapCopy(v);
        if (FlowMapSet.TYPE.equals(t))
            return new FlowMapSet(v);
        if (FlowMapDelete.TYPE.equals(t))
            return new FlowMapDelete(v);
        return null;
    }

    /** The step's type, as its definition names it. */
    public abstract String getFlowType();

    public String getName()
    {
        return attrs.getString(KEY_NAME);
    }

    public void setName(String name)
    {
        attrs.put(KEY_NAME, name);
    }

    public String getComment()
    {
        return attrs.getString(KEY_COMMENT);
    }

    public void setComment(String comment)
    {
        attrs.put(KEY_COMMENT, comment);
    }

    public String getAttribute(String key)
    {
        return attrs.getString(key);
    }

    public Object getAttributeValue(String key)
    {
        return attrs.get(key);
    }

    public void setAttribute(String key, Object value)
    {
        attrs.put(key, value);
    }

    public FlowElement getParent()
    {
        return parent;
    }

    public void addNode(FlowElement e)
    {
        // The parent link set here is what FlowPathInfo.createPath walks up through to build a
        // step's path.
        e.parent = this;
        nodes.addElement(e);
    }

    public FlowElement[] getNodes()
    {
        // Returns a new array, so changing it does not change the children.
        FlowElement[] a = new FlowElement[nodes.size()];
        nodes.copyInto(a);
        return a;
    }

    public int getNodeCount()
    {
        return nodes.size();
    }

    public FlowElement getNodeAt(int i)
    {
        // An index out of range gives null rather than throwing; FlowPathInfo stops walking a path
        // when it gets null.
        return i >= 0 && i < nodes.size() ? nodes.elementAt(i) : null;
    }

    public int indexOf(FlowElement e)
    {
        // FlowElement does not override equals, so this finds the same object; it gives -1 for a
        // step that is not a child.
        return nodes.indexOf(e);
    }

    /** The map run before an invoke; none for other steps. */
    public FlowMap getInputMap()
    {
        return null;
    }

    /** The map run after an invoke; none for other steps. */
    public FlowMap getOutputMap()
    {
        return null;
    }

    public Values getValues()
    {
        Values v = attrs.copy();
        // The type always comes from getFlowType, so a "type" attribute set through setAttribute
        // is overridden here.
        v.put(KEY_TYPE, getFlowType());
        // A step without children writes no "nodes" key at all, not an empty array.
        if (nodes.size() > 0)
        {
            Values[] c = new Values[nodes.size()];
            for (int i = 0; i < c.length; i++)
                c[i] = nodes.elementAt(i).getValues();
            v.put(KEY_NODES, c);
        }
        return v;
    }

    public String toString()
    {
        String n = getName();
        // For example, a step named "init" whose getFlowType is "MAP" gives "MAP init"; an unnamed
        // one gives "MAP".
        return getFlowType() + (n == null ? "" : " " + n);
    }
}
