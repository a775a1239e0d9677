/*
 * Identifies a transaction owner by the thread that created the context, so contexts made on the
 * same thread compare equal.
 */
package com.wm.app.repov4.util;

public class RepoLocalTxContext implements RepoTxContext {
  
  private Thread  _owner = null;
  
  public RepoLocalTxContext() {
    _owner = Thread.currentThread();
  }
  
  public boolean equals(RepoTxContext  ctx) {
    boolean rc = false;
    if (_owner != null) {
      rc =  (_owner == ctx.getObject());
    }
    return rc;  
  }
  
  public Object getObject() {
    return _owner;
  }
  
  public String toString() {
    if (_owner != null) {
      // The owner thread's hash code in decimal.
      return (new Integer(_owner.hashCode())).toString();
    }
    return "null";
  }
}
