/*
 * Shared base for the copy, set and delete steps. Each subclass names the attributes that hold its
 * paths. path builds those path strings from parallel arrays. changeRecRefs rewrites the document
 * type references inside them, and FlowMap.changeRecRefs calls it for each such step.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * A step of a map that works on pipeline paths (copy, set, delete): its paths are attributes
 * holding MapWmPathInfo paths.
 */
public abstract class FlowMapStep extends FlowElement
{
    protected FlowMapStep(Values v)
    {
        super(v);
    }

    /** The attributes that hold paths. */
    protected abstract String[] getPathAttributes();

    protected MapWmPathInfo parsed(String attr)
    {
        String p = attrs.getString(attr);
        return p == null ? null : new MapWmPathInfo(p);
    }

    static String path(String[] names, int[] indices, int[] types, int[] dims, NSName[] refs)
    {
        String[] n = new String[names.length];
        String[] r = refs == null ? null : new String[refs.length];
        for (int i = 0; i < names.length; i++)
        {
            // A non-negative index becomes a subscript: name "items" with index 2 gives
            // "items[2]", while an index of -1 leaves the name as it is.
            n[i] = indices != null && indices[i] >= 0 ? names[i] + "[" + indices[i] + "]" : names[i];
            if (r != null)
                r[i] = refs[i] == null ? null : refs[i].getFullName();
        }
        return MapWmPathInfo.createPath(n, types, dims, r);
    }

    void changeRecRefs(String newName, String oldName)
    {
        String[] a = getPathAttributes();
        for (int i = 0; i < a.length; i++)
        {
            String p = attrs.getString(a[i]);
            if (p == null)
                continue;
            // A document type reference shows in a path as ';' followed by the type's name.
            String old = ";" + oldName;
            StringBuffer sb = new StringBuffer();
            int start = 0;
            int idx;
            while ((idx = p.indexOf(old, start)) >= 0)
            {
                int end = idx + old.length();
                // Only a whole reference is renamed: with oldName "a.b", both ";a.b/x" and a path
                // ending in ";a.b" match, but ";a.bc" does not.
                boolean whole = end == p.length() || p.charAt(end) == '/';
                sb.append(p.substring(start, idx)).append(whole ? ";" + newName : old);
                // Searching resumes past the match, so the inserted name is never scanned again.
                start = end;
            }
            sb.append(p.substring(start));
            // The attribute is written back even when nothing matched, with the same text.
            attrs.put(a[i], sb.toString());
        }
    }
}
