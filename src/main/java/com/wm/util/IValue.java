package com.wm.util;

/**
 * A setting that is either set on its owner or inherited from above it: the owner's own value
 * wins; without one, the inherited value is used.
 */
public class IValue
{
    private Object value;
    private Object inherited;

    public IValue()
    {
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void inherit(Object inherited)
    {
        this.inherited = inherited;
    }

    /** The own value, else the inherited one, else dflt. */
    public Object getValue(Object dflt)
    {
        // null means unset: setValue(null) returns to the inherited value, so null cannot override
        // an inherited one.
        if (value != null) {
            return value;
        }
        return inherited != null ? inherited : dflt;
    }

    /** Whether no own value is set, so the inherited one (or the default) applies. */
    public boolean isInherited()
    {
        return value == null;
    }
}
