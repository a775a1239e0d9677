/*
 * Models an invoke step whose service name is stored as a string attribute. Its input and output
 * maps are held as FlowMap fields, not in attrs. After FlowElement has built any children, the
 * constructor lifts "input_map" and "output_map" out of the attributes into those fields.
 * getValues puts them back, so a definition round-trips. The static getValidationMsgs flattens a
 * validation result into one string.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Invokes a service, with a map run on the pipeline before ("input_map") and after
 * ("output_map").
 */
public class FlowInvoke extends FlowElement
{
    public static final String TYPE = "INVOKE";
    public static final String SERVICE = "service";
    public static final String INPUT_MAP = "input_map";
    public static final String OUTPUT_MAP = "output_map";

    protected FlowMap inputMap;
    protected FlowMap outputMap;

    public FlowInvoke(Values v)
    {
        super(v);
        Values in = attrs.getValues(INPUT_MAP);
        Values out = attrs.getValues(OUTPUT_MAP);
        // Taking the maps out of attrs keeps them only in the fields, so getValues writes each map
        // once.
        attrs.remove(INPUT_MAP);
        attrs.remove(OUTPUT_MAP);
        if (in != null)
            setInputMap(new FlowMap(in));
        if (out != null)
            setOutputMap(new FlowMap(out));
    }

    public String getFlowType()
    {
        return TYPE;
    }

    public NSName getService()
    {
        // The name is parsed anew from the stored string on each call.
        return NSName.create(attrs.getString(SERVICE));
    }

    public void setService(NSName name)
    {
        // A null name stores null under "service".
        attrs.put(SERVICE, name == null ? null : name.getFullName());
    }

    public FlowMap getInputMap()
    {
        return inputMap;
    }

    public void setInputMap(FlowMap map)
    {
        inputMap = map;
        // Setting the parent makes FlowPathInfo name this map "/in" under the invoke instead of a
        // child index.
        if (map != null)
            map.parent = this;
    }

    public FlowMap getOutputMap()
    {
        return outputMap;
    }

    public void setOutputMap(FlowMap map)
    {
        outputMap = map;
        if (map != null)
            map.parent = this;
    }

    public Values getValues()
    {
        Values v = super.getValues();
        if (inputMap != null)
            v.put(INPUT_MAP, inputMap.getValues());
        if (outputMap != null)
            v.put(OUTPUT_MAP, outputMap.getValues());
        return v;
    }

    /**
     * The messages of a validation result (its "errors", each with a "pathName" and an
     * "errorMessage"), one "path: message" each, joined by "; ".
     */
    public static String getValidationMsgs(IData result)
    {
        // A null result gives the empty string, and so does a result with no "errors" array.
        if (result == null)
            return "";
        IDataCursor c = result.getCursor();
        IData[] errors = IDataUtil.getIDataArray(c, "errors");
        c.destroy();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; errors != null && i < errors.length; i++)
        {
            // Null entries add nothing, not even a separator.
            if (errors[i] == null)
                continue;
            IDataCursor ec = errors[i].getCursor();
            String path = IDataUtil.getString(ec, "pathName");
            String msg = IDataUtil.getString(ec, "errorMessage");
            ec.destroy();
            if (sb.length() > 0)
                sb.append("; ");
            // For example, errors with pathName "a/b" and message "required", then one with no
            // pathName and message "bad", give "a/b: required; bad".
            sb.append(path == null ? "" : path + ": ").append(msg);
        }
        return sb.toString();
    }
}
