package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.User;
import com.wm.security.auth.Module;
import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

/**
 * X.509 certificate authentication module.  This module accepts
 * X509Token objects and authenticates the user based on the
 * certificate mapping of the first certificate in the chain.
 */
public class X509Module implements Module {

  /**
   * Mechanism name.
   */
  public static final String MECHANISM_NAME = new String("x.509");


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
   * the token is a X509Token object.  The returned string is the
   * UserManager Principal name, if the X509Token contains a 
   * certificate chain which is mapped to a user.
   */
  public String processToken(Token token) {

    // check for valid arguments
    if (token == null) {
      return null;
    }

    // return id
    String id = null;
    
    // get full token
    try
    {
      X509Token xt = (X509Token)token;

      // get certificate chain
      X509Certificate[] chain = xt.getCertificateChain();
      // Only the first certificate in the chain is mapped. A null or empty chain authenticates no
      // one.
      if (chain != null && chain.length > 0)
      {
        // get mapping
        User user = CertificateManager.getMapping(chain[0]);
        // A certificate with no user mapping yields null, meaning authentication failed.
        if (user != null)
        {
          // map user to principal name
          id = user.getName();
        }
      }
    } catch (ClassCastException cce) {
      // A token that is not an X509Token counts as a failed login and is not thrown.
      id = null;
    }

    // return id
    return id;
  }

  /**
   * Simple debugging dump.
   */
  static void debug(String s) {
    System.out.println("X509Auth> " + s);
  }

}
