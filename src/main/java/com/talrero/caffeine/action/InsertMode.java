/*
 * A fixed set of four shared insert positions, compared by identity because the private
 * constructor blocks other instances.
 */
package com.talrero.caffeine.action;

public class InsertMode {

  private int mode;
  
  public static InsertMode DO_NOT_INSERT = new InsertMode(0);
  public static InsertMode BEFORE        = new InsertMode(1);
  public static InsertMode INSIDE        = new InsertMode(2);
  public static InsertMode AFTER         = new InsertMode(3);
  
  private InsertMode(int aInsertMode) {
    super();
    mode = aInsertMode;
  }
   
}
