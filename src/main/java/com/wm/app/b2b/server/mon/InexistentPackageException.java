/*
 * Signals a missing package: it passes the INEXISTENT_PACKAGE bundle key and the package name to
 * the parent and keeps the name for getPackageName.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

public class InexistentPackageException extends InexistentResourceException {
  String gPackageName;
  
  InexistentPackageException(String packageName) {
    super(ISMExceptionBundle.INEXISTENT_PACKAGE, packageName);
    this.gPackageName = packageName;
  }
  
  public String getPackageName() {
    return this.gPackageName;
  }
}
