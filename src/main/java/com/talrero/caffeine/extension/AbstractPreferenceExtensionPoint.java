/*
 * Implements PreferenceExtensionPoint with a type test: accepts(Class) walks the list from
 * willAccept() and answers true when any listed class equals the given type or is a supertype of
 * it. By default that list holds only PreferenceExtension; subclasses supply accept(Extension).
 */
package com.talrero.caffeine.extension;

import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.api.extension.ExtensionClassList;
import com.talrero.caffeine.api.extension.PreferenceExtension;
import com.talrero.caffeine.pref.PreferenceExtensionPoint;

import java.util.Iterator;

/**
 * Base preference extension point that accepts PreferenceExtension plug-ins.
 * Subclasses decide what to do with each extension handed to accept(Extension).
 */
public abstract class AbstractPreferenceExtensionPoint implements PreferenceExtensionPoint {
    /**
     * Held per instance and returned as-is by willAccept, so anything added to this list widens
     * what accepts() matches.
     */
    private ExtensionClassList ACCEPTED_PLUGIN_CLASSES = new ExtensionClassList(new Class[]{PreferenceExtension.class});

    public boolean accepts(Class aPlugInType) {
        if (aPlugInType == null)
            return false;

        // Goes through willAccept() rather than the field, so a subclass that overrides willAccept
        // also changes this test.
        Iterator iter = willAccept().iterator();
        while (iter.hasNext()) {
            Class c = (Class) iter.next();
            if (c.isAssignableFrom(aPlugInType)) {
                return true;
            }
        }

        return false;
    }

    abstract public void accept(Extension aPlugIn);

    public ExtensionClassList willAccept() {
        return ACCEPTED_PLUGIN_CLASSES;
    }
}
