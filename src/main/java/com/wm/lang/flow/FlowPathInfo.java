package com.wm.lang.flow;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.WmPathItem;

/**
 * Paths to places within a flow service. A step's path is its index under each enclosing step
 * from the root, "/0/2"; an invoke's maps are "/in" and "/out" after the invoke. A path to a
 * map step's attribute adds "@" and the attribute's name, then the part of the pipeline path it
 * stands for.
 */
public class FlowPathInfo
{
    public static final String INPUT_MAP = "in";
    public static final String OUTPUT_MAP = "out";

    private static final FlowPathInfo current = new FlowPathInfo();

    public static FlowPathInfo current()
    {
        return current;
    }

    public String createPath(FlowElement e)
    {
        StringBuffer sb = new StringBuffer();
        // The root adds no step, so the root's own path is "".
        while (e != null && e.getParent() != null)
        {
            FlowElement p = e.getParent();
            String step;
            // An invoke's input and output maps are named, not numbered. Other children use their
            // index under the parent.
            if (p instanceof FlowInvoke && e == p.getInputMap())
                step = INPUT_MAP;
            else if (p instanceof FlowInvoke && e == p.getOutputMap())
                step = OUTPUT_MAP;
            else
                step = Integer.toString(p.indexOf(e));
            // The path is built from the leaf up, so each step goes in front. Step 2 under step 0
            // gives "/0/2".
            sb.insert(0, "/" + step);
            e = p;
        }
        return sb.toString();
    }

    public String createPath(FlowElement e, String attr, String wmpath)
    {
        // With no pipeline path, the result ends at the attribute name, as in "/0/2@field".
        return createPath(e) + "@" + attr + (wmpath == null ? "" : wmpath);
    }

    private FlowElement element(FlowRoot root, String path)
    {
        FlowElement e = root;
        // A leading "/" gives an empty first piece, which the loop skips.
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length && e != null; i++)
        {
            if (steps[i].length() == 0)
                continue;
            if (INPUT_MAP.equals(steps[i]))
                e = e.getInputMap();
            else if (OUTPUT_MAP.equals(steps[i]))
                e = e.getOutputMap();
            else
            {
                try
                {
                    e = e.getNodeAt(Integer.parseInt(steps[i]));
                }
                catch (NumberFormatException x)
                {
                    // A step that is neither "in", "out" nor a number names no element.
                    return null;
                }
            }
        }
        return e;
    }

    private static String attribute(String path)
    {
        int at = path.indexOf('@');
        if (at < 0)
            return null;
        String a = path.substring(at + 1);
        int slash = a.indexOf('/');
        // The attribute is the text after "@" up to the next "/". "/0@field/a;2;0" gives "field".
        return slash < 0 ? a : a.substring(0, slash);
    }

    /** The step at the path, or for an attribute path, the attribute's value. */
    public Object get(FlowRoot root, String path)
    {
        if (root == null || path == null)
            return null;
        int at = path.indexOf('@');
        FlowElement e = element(root, at < 0 ? path : path.substring(0, at));
        // Without "@", the result is the step itself.
        if (e == null || at < 0)
            return e;
        return e.getAttribute(attribute(path));
    }

    /** Sets the attribute the path names to value. */
    public void set(FlowRoot root, String value, String path)
    {
        // Only attribute paths can be set. A path without "@" is ignored.
        if (root == null || path == null || path.indexOf('@') < 0)
            return;
        FlowElement e = element(root, path.substring(0, path.indexOf('@')));
        if (e != null)
            e.setAttribute(attribute(path), value);
    }

    /**
     * Checks the pipeline path an attribute path names against a document type: the steps after
     * the one that refers to the document type have to be fields of it. Gives the path when one is
     * not, else null.
     */
    public String validateMapPath(FlowRoot root, String path, NSRecord record)
    {
        Object v = get(root, path);
        // Only string values are pipeline paths. Anything else, or no document type, passes.
        if (!(v instanceof String) || record == null)
            return null;
        WmPathItem[] items = new MapWmPathInfo((String) v).getPathItems();
        NSName recName = record.getNSName();
        for (int i = 0; i < items.length; i++)
        {
            // Only steps that refer to this document type are checked. A document type without a
            // name matches none.
            if (items[i].getNSName() == null || recName == null || !recName.getFullName().equals(items[i].getNSName()))
                continue;
            NSField f = record;
            for (int j = i + 1; j < items.length; j++)
            {
                String name = items[j].getName();
                // The array index is dropped before the lookup, so "b[0]" is looked up as "b".
                int b = name.indexOf('[');
                if (b > 0)
                    name = name.substring(0, b);
                // The path fails at a step below a field that is not a record, or at a name the
                // record lacks.
                if (!(f instanceof NSRecord) || (f = ((NSRecord) f).getFieldByName(name)) == null)
                    return path;
            }
        }
        return null;
    }
}
