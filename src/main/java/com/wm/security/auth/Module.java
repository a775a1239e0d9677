package com.wm.security.auth;

/**
 * An authentication module: reads tokens of one mechanism and gives the id of the user they
 * prove, or null.
 */
public interface Module {

    /**
     * The name a token's getType gives when this module reads it.
     */
    public String getMechanism();

    public String processToken(Token token);
}
