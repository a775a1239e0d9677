/*
 * Keeps a list of extension classes behind a lock on the list object itself. The array constructor
 * checks that every class implements Extension; add, contains and remove then work on that list
 * under the same lock.
 */
package com.talrero.caffeine.api.extension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ExtensionClassList {

    private List list;

    public ExtensionClassList() {
        this.setList(new ArrayList());
    }

    /**
     * Null or empty input gives an empty list; any class not assignable to Extension makes the
     * whole constructor throw IllegalArgumentException.
     */
    public ExtensionClassList(Class[] somePlugInTypes) {
        List types = null;
        if ((somePlugInTypes == null) || (somePlugInTypes.length == 0)) {
            types = new ArrayList();
        } else {
            // copied so that add and remove work on the list
            types = new ArrayList(Arrays.asList(somePlugInTypes));

            Iterator iter = types.iterator();
            while (iter.hasNext()) {
                Class plugInClass = (Class) iter.next();
                if (!Extension.class.isAssignableFrom(plugInClass)) {
                    throw new IllegalArgumentException();
                }
            }
        }
        this.setList(types);
    }

    /**
     * Unlike the array constructor, add checks no type and accepts duplicates.
     */
    public boolean add(Class aPlugInType) {
        synchronized (this) {
            return this.getList().add(aPlugInType);
        }
    }

    public boolean contains(Class aPlugInClass) {
        synchronized (this) {
            return this.getList().contains(aPlugInClass);
        }
    }

    public boolean remove(Class aPlugInType) {
        synchronized (this) {
            return this.getList().remove(aPlugInType);
        }
    }

    /**
     * The lock is held only while the iterator is obtained; the caller gets the live list's
     * iterator, not a copy.
     */
    public Iterator iterator() {
        synchronized (this) {
            return this.getList().iterator();
        }
    }

    private List getCopy() {
        if (this.getList() == null) {
            this.setList(new ArrayList());
        }

        List copy = new ArrayList(this.getList().size());
        Collections.copy(copy, this.getList());
        return copy;
    }

    private List getList() {
        return list;
    }

    private void setList(List list) {
        this.list = list;
    }

}
