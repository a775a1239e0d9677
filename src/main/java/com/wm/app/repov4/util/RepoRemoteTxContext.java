/*
 * Identifies a transaction owner by a string id; another context matches when its toString equals
 * that id, and a null id matches nothing.
 */
package com.wm.app.repov4.util;

public class RepoRemoteTxContext implements RepoTxContext {
  
  private String  _owner = null;
  
    
  public RepoRemoteTxContext(String id) {
    _owner = id;
  }
  
  public boolean equals(RepoTxContext  ctx) {
    if (_owner == null) return false;
    return _owner.equals(ctx.toString());    
  }
  
  public Object getObject() {
    return _owner;
  }
  
  public String toString() {
    return _owner;
  }
}
