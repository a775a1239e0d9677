package com.wm.security.auth;

/**
 * Gives the module of an authentication mechanism.
 */
public interface ModuleFactory {

    /**
     * Whether each call gives a new module is up to the factory.
     */
    public Module getInstance();
}
