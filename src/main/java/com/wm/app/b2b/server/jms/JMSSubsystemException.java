/*
 * Reports JMS subsystem failures. Most constructors build a localized message from a JMSBundle key
 * plus optional substitution values, while the Throwable-only constructor just wraps a cause, as
 * resolve and the alias list methods do.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.LocalizedException;

public class JMSSubsystemException extends LocalizedException {
  
  private static final long serialVersionUID = 1L;
  
  public JMSSubsystemException() {}

  public JMSSubsystemException(String bundleKey) {
    super(JMSBundle.class, bundleKey, null);
  }

  public JMSSubsystemException(String bundleKey, String substitution) {
    super(JMSBundle.class, bundleKey, null, substitution);
  }

  public JMSSubsystemException(String bundleKey, Object[] substitutions) {
    super(JMSBundle.class, bundleKey, null, substitutions);
  }

  public JMSSubsystemException(String bundleKey, Throwable t, Object[] substitutions) {
    super(JMSBundle.class, bundleKey, null, t, substitutions);
  }

  public JMSSubsystemException(Throwable t) {
    super(t);
  }
}
