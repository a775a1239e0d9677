package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A sequence of steps, run in order; "exit-on" says which outcome ends it (SUCCESS, FAILURE, DONE).
 */
public class FlowSequence extends FlowElement
{
    /**
     * The value getFlowType returns for every sequence step.
     */
    public static final String TYPE = "SEQUENCE";

    public FlowSequence(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }
}
