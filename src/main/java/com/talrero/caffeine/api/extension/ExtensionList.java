/*
 * Ordered list of extension instances in which add skips any instance already present, as judged
 * by equals. It also lists their display names and copies them to an array.
 */
package com.talrero.caffeine.api.extension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtensionList {

    private List list;

    public ExtensionList() {
        list = new ArrayList();
    }

    public void add(Extension aPlugIn) {
        if (!list.contains(aPlugIn)) {
            list.add(aPlugIn);
        }
    }

    public boolean remove(Class aPlugInType) {
        return list.remove(aPlugInType);
    }

    public Iterator iterator() {
        return list.iterator();
    }

    /**
     * Returns null, not an empty array, when there are no extensions; otherwise it gives one name
     * per extension, in list order.
     */
    public String[] getNames() {
        if (list == null || list.size() <= 0) {
            return null;
        }
        Iterator iter = list.iterator();
        String[] pluginNames = new String[list.size()];
        int i = 0;
        while (iter.hasNext()) {
            Extension currentPlugin = (Extension) iter.next();
            pluginNames[i] = currentPlugin.getDisplayName();
            ++i;
        }
        return pluginNames;
    }

    /**
     * Passing a typed array such as new Extension[0] gives a result of that element type.
     */
    public Object[] toArray(Object[] anArrayType) {
        if (list != null) {
            return list.toArray(anArrayType);
        } else {
            return new Object[0];
        }
    }

}
