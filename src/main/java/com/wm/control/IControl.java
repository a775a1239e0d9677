package com.wm.control;

/**
 * A resource that a control strategy can suspend and resume.
 */
public interface IControl {

    /** The identity of this resource among resources of its type. */
    String getIdentity() throws ControlException;

    boolean isActive() throws ControlException;

    boolean isSuspended() throws ControlException;

    /**
     * resume undoes suspend; reset goes further, back to the default state.
     */
    void suspend() throws ControlException;

    void resume() throws ControlException;

    /** Returns the resource to its default state. */
    void reset() throws ControlException;
}
