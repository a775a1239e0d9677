package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Module;
import com.wm.security.auth.ModuleFactory;

/**
 * X.509 authentication module factory.
 */
public class X509ModuleFactory implements ModuleFactory {

  /**
   * Shared module instance.
   */
  protected Module instance = new X509Module();

  /**
   * Create a X509 module factory.
   */
  public X509ModuleFactory() {
  }

  /**
   * Returns the X509 module instance.
   */
  public Module getInstance() {
    // Every call returns the same X509Module created with this factory.
    return instance;
  }

}
