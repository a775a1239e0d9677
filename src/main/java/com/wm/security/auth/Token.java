package com.wm.security.auth;

/**
 * Something presented to authenticate a user; its type names the mechanism that reads it.
 */
public interface Token {

    /**
     * Matches the getMechanism of the module that reads this token.
     */
    public String getType();
}
