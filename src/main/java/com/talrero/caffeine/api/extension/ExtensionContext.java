/*
 * Named tag for where an extension plugs in, which registers itself with ContextRegistrar when
 * created.
 */
package com.talrero.caffeine.api.extension;

public class ExtensionContext {

    private String name;

    private String id;

    public ExtensionContext(String aContextName) {
        if (aContextName == null) {
            this.name = "UNDEFINED_CONTEXT";
        } else {
            this.name = aContextName;
        }
        // The id joins the name and this object's hash code, so the name PREF_EDITOR_CONTEXT with
        // hash 42 gives PREF_EDITOR_CONTEXT_42.
        this.id = name + "_" + this.hashCode();
        ContextRegistrar.getInstance().registerSupportedContext(this);
    }

    public String getContextId() {
        return this.id;
    }

}
