/*
 * Models a map delete step with one pipeline path under "field". setField builds that path through
 * FlowMapStep.path with no indices or document references, and getParsedPath reads it back parsed.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Drops the pipeline value at "field".
 */
public class FlowMapDelete extends FlowMapStep
{
    public static final String TYPE = "MAPDELETE";
    public static final String FIELD = "field";

    public FlowMapDelete(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }

    protected String[] getPathAttributes()
    {
        return new String[] {FIELD};
    }

    public MapWmPathInfo getParsedPath()
    {
        return parsed(FIELD);
    }

    public void setField(String name, int type, int dim)
    {
        // A single name becomes one-element arrays.
        setField(new String[] {name}, new int[] {type}, new int[] {dim});
    }

    public void setField(String[] names, int[] types, int[] dims)
    {
        attrs.put(FIELD, path(names, null, types, dims, null));
    }
}
