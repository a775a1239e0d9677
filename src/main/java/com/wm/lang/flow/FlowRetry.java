package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Runs its children again, up to "count" times, while the outcome is the one "repeat-on" names.
 */
public class FlowRetry extends FlowElement
{
    /**
     * The value getFlowType returns for every retry step.
     */
    public static final String TYPE = "RETRY";

    public FlowRetry(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }
}
