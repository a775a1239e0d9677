package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Runs the first child whose name matches the value at the "switch" path ("$default" for any value, "$null" for none).
 */
public class FlowBranch extends FlowElement
{
    /**
     * The "type" value for which FlowElement.create builds a branch.
     */
    public static final String TYPE = "BRANCH";

    public FlowBranch(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }
}
