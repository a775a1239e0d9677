package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Module;
import com.wm.security.auth.ModuleFactory;

/**
 * Basic authentication module factory.
 */
public class BasicModuleFactory implements ModuleFactory {

  /**
   * Shared module instance.
   */
  protected Module _instance = new BasicModule();

  /**
   * Create a basic module factory.
   */
  public BasicModuleFactory() {
  }

  /**
   * Returns the basic module instance.
   */
  public Module getInstance() {
    // Every call returns the same BasicModule created with this factory, so callers share one
    // instance.
    return _instance;
  }
}
