/*
 * Models a map copy step whose source and target are pipeline path strings stored under
 * "from_field" and "to_field". Each shorter setter fills in what the five-argument form needs: a
 * single name becomes one-element arrays, and absent indices or references become null. The
 * five-argument form then encodes them through FlowMapStep.path. The parsed getters read them back
 * as MapWmPathInfo.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Copies the pipeline value at "from_field" to "to_field".
 */
public class FlowMapCopy extends FlowMapStep
{
    public static final String TYPE = "MAPCOPY";
    public static final String FROM = "from_field";
    public static final String TO = "to_field";

    public FlowMapCopy(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return TYPE;
    }

    /**
     * Both paths are listed so that changeRecRefs renames document type references in the source
     * and the target alike.
     */
    protected String[] getPathAttributes()
    {
        return new String[] {FROM, TO};
    }

    public MapWmPathInfo getParsedFrom()
    {
        // Gives null when "from_field" is not set.
        return parsed(FROM);
    }

    public MapWmPathInfo getParsedTo()
    {
        return parsed(TO);
    }

    public void setMapFrom(String name, int type, int dim)
    {
        // For example, setMapFrom("x", t, d) passes names {"x"}, types {t}, dims {d}, no indices
        // and no references.
        setMapFrom(new String[] {name}, null, new int[] {type}, new int[] {dim}, null);
    }

    public void setMapFrom(String name, int type, int dim, NSName ref)
    {
        setMapFrom(new String[] {name}, null, new int[] {type}, new int[] {dim}, new NSName[] {ref});
    }

    public void setMapFrom(String[] names, int[] types, int[] dims)
    {
        setMapFrom(names, null, types, dims, null);
    }

    public void setMapFrom(String[] names, int[] types, int[] dims, NSName[] refs)
    {
        setMapFrom(names, null, types, dims, refs);
    }

    public void setMapFrom(String[] names, int[] indices, int[] types, int[] dims)
    {
        setMapFrom(names, indices, types, dims, null);
    }

    /**
     * Names, indices and references are read in parallel by position; path reads indices[i] and
     * refs[i] for each name, so non-null arrays of those must be at least as long as names.
     */
    public void setMapFrom(String[] names, int[] indices, int[] types, int[] dims, NSName[] refs)
    {
        attrs.put(FROM, path(names, indices, types, dims, refs));
    }

    public void setMapTo(String name, int type, int dim)
    {
        setMapTo(new String[] {name}, null, new int[] {type}, new int[] {dim}, null);
    }

    public void setMapTo(String name, int type, int dim, NSName ref)
    {
        setMapTo(new String[] {name}, null, new int[] {type}, new int[] {dim}, new NSName[] {ref});
    }

    public void setMapTo(String[] names, int[] types, int[] dims)
    {
        setMapTo(names, null, types, dims, null);
    }

    public void setMapTo(String[] names, int[] types, int[] dims, NSName[] refs)
    {
        setMapTo(names, null, types, dims, refs);
    }

    public void setMapTo(String[] names, int[] indices, int[] types, int[] dims)
    {
        setMapTo(names, indices, types, dims, null);
    }

    /**
     * Encodes the same way as setMapFrom, and replaces any earlier target path.
     */
    public void setMapTo(String[] names, int[] indices, int[] types, int[] dims, NSName[] refs)
    {
        attrs.put(TO, path(names, indices, types, dims, refs));
    }
}
