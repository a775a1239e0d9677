package com.wm.lang.flow;

import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * A map step: its children (copies, sets and deletes) change the pipeline. An invoke's input and
 * output maps are maps too.
 */
public class FlowMap extends FlowElement
{
    public static final String TYPE = "MAP";

    public FlowMap(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }

    /**
     * Renames the document type oldName to newName in the reference parts of the paths of this
     * map's steps.
     */
    public void changeRecRefs(String newName, String oldName, Namespace ns)
    {
        // Only direct children that are path steps are renamed; any other child is left as it is.
        FlowElement[] n = getNodes();
        for (int i = 0; i < n.length; i++)
            if (n[i] instanceof FlowMapStep)
                ((FlowMapStep) n[i]).changeRecRefs(newName, oldName);
    }
}
