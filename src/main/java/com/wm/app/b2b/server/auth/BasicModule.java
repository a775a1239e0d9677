package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.UserManager;
import com.wm.security.auth.Module;
import com.wm.security.auth.Token;

/**
 * Basic authentication module.  This module accepts "basic"
 * user/password authentication tokens.
 */
public class BasicModule implements Module {

  /**
   * Mechanism name.
   */
  public static final String MECHANISM_NAME = new String("basic");


  /**
   * Debugging switch.  Ensure that it is false when released.
   */
  static final boolean DEBUG = false;

  /**
   * Returns the name of the authentication mechanism implemented
   * by this module.
   */
  public String getMechanism() {
    return MECHANISM_NAME;
  }

  /**
   * Processes the specified authentication token.  In this case,
   * the token is a BasicToken object.  The returned string is the
   * UserManager Principal name, if the BasicToken represents a proper
   * user/password pair.
   */
  public String processToken(Token token) {

    // check for valid arguments
    if (token == null)
    {
      // A null return means the token was not authenticated.
      return null;
    }

    // return id
    String id = null;

    // process token
    try {
      // cast token
      BasicToken bt = (BasicToken)token;

      // get name
      String name = bt.getName();
      // Without a name there is nothing to look up, so authentication fails before the password is
      // checked.
      if (name == null) {
        return null;
      }

      // process as principal name

      id = UserManager.authenticateUser(name, bt.getPassword());
    } catch (ClassCastException cce) {
      // A token that is not a BasicToken counts as a failed login and is not thrown.
      id = null;
    }

    // return id
    return id;
  }

  /**
   * Simple debugging dump.
   */
  static void debug(String s) {
    System.out.println("BasicAuth> " + s);
  }

}
