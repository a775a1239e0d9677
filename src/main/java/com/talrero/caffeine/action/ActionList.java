package com.talrero.caffeine.action;

/*
 * A list of ActionKeys, allowing easy registration.
 */

public interface ActionList {
    /**
     * ActionCoordinator treats a null result as "nothing to register".
     */
    public ActionKeys[] getActions();
    /**
     * ActionKeys calls this from its constructor, before subclass fields are set.
     */
    public void add(ActionKeys anAction);
}
