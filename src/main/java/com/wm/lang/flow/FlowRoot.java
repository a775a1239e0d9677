package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * The top step of a flow service: a sequence holding the service's steps.
 */
public class FlowRoot extends FlowElement
{
    /**
     * The value getFlowType returns for the top step.
     */
    public static final String TYPE = "ROOT";

    public FlowRoot(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }
}
