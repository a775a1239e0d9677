/*
 * Holds one shared registry of extension contexts and the two standard contexts; each context adds
 * itself to the registry when constructed.
 */
package com.talrero.caffeine.api.extension;

import java.util.ArrayList;
import java.util.List;

public class ContextRegistrar {

    private List supportedContexts;

    /**
     * Declared before the static block so the instance exists when the contexts below register
     * themselves into it; otherwise getInstance would return null during class setup.
     */
    private static final ContextRegistrar INSTANCE = new ContextRegistrar();

    public static final ExtensionContext PREF_EDITOR_NAVIGATION_NODE_CONTEXT;

    public static final ExtensionContext PREF_EDITOR_CONTEXT;

    private ContextRegistrar() {
        this.supportedContexts = new ArrayList();
    }

    static {
        PREF_EDITOR_NAVIGATION_NODE_CONTEXT = new ExtensionContext("PREF_EDITOR_NAVIGATION_NODE_CONTEXT");
        PREF_EDITOR_CONTEXT = new ExtensionContext("PREF_EDITOR_CONTEXT");
    }

    public static ContextRegistrar getInstance() {
        return INSTANCE;
    }

    /**
     * Null is ignored, and a context already in the list is not added again; contains decides this
     * with equals.
     */
    public void registerSupportedContext(ExtensionContext aPlugInContext) {
        if (aPlugInContext == null) {
            return;
        }
        if (supportedContexts.contains(aPlugInContext)) {
            return;
        }
        supportedContexts.add(aPlugInContext);
    }

}
