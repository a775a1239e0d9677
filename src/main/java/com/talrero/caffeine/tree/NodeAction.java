package com.talrero.caffeine.tree;

/**
 * Class with a set of available operations that should be carried out on a node.
 * 
 *  
 */
public final class NodeAction
{

  /**
   * Typesafe enumeration: a private constructor and reference-compared instances. The fields are
   * not final, so reassigning one would break the == checks in the dispatcher.
   */
  public static NodeAction COPY = new NodeAction();

  public static NodeAction CREATE = new NodeAction();

  public static NodeAction DELETE = new NodeAction();

  public static NodeAction MOVE = new NodeAction();

  public static NodeAction RENAME = new NodeAction();

  public static NodeAction PASTE = new NodeAction();
  
  public static NodeAction LOCK = new NodeAction();
  
  public static NodeAction UNLOCK = new NodeAction();
  
  public static NodeAction GET_DEPENDANTS = new NodeAction();
  
  public static NodeAction GET_REFERENCES = new NodeAction();  

  private NodeAction()
  {
    // do nothing
  }

}
