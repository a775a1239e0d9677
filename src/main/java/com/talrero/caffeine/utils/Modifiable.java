package com.talrero.caffeine.utils;

/**
 * This interface represents an object that can identify and set whether
 * it has been altered.
 *
 */
public interface Modifiable {
    /**
     * Returns whether this component has been altered.
     * @return whether this component has been altered.
     */
    boolean isModified();

    /**
     * Sets whether this component has been altered.
     */
    void setModified(boolean isModified);
}
