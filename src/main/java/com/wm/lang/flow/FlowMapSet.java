/*
 * Models a map set step. The target path is under "field", built like FlowMapDelete's without
 * indices or references. The value is under "data" as any object. The "overwrite" and "variables"
 * flags are stored as text.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Sets the pipeline value at "field" to its input; "overwrite" says whether a value there is
 * replaced, "variables" whether %name% references in the input are filled in.
 */
public class FlowMapSet extends FlowMapStep
{
    public static final String TYPE = "MAPSET";
    public static final String FIELD = "field";
    public static final String INPUT = "data";
    public static final String OVERWRITE = "overwrite";
    public static final String VARIABLES = "variables";

    public FlowMapSet(Values v)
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
        setField(new String[] {name}, new int[] {type}, new int[] {dim});
    }

    public void setField(String[] names, int[] types, int[] dims)
    {
        attrs.put(FIELD, path(names, null, types, dims, null));
    }

    public Object getInput()
    {
        // Gives back whatever object was stored, without conversion.
        return attrs.get(INPUT);
    }

    public void setInput(Object input)
    {
        attrs.put(INPUT, input);
    }

    public boolean isOverwrite()
    {
        return attrs.getBoolean(OVERWRITE);
    }

    public void setOverwrite(boolean b)
    {
        // The flag is written as the text "true" or "false", not as a Boolean.
        attrs.put(OVERWRITE, String.valueOf(b));
    }

    public boolean isVariables()
    {
        return attrs.getBoolean(VARIABLES);
    }

    public void setVariables(boolean b)
    {
        // Stored as text in the same way as the overwrite flag.
        attrs.put(VARIABLES, String.valueOf(b));
    }
}
