package com.talrero.caffeine.tree;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;

/**
 * Exception indicating that the tree can't create the children for a tree model node.
 *
 */
public class ChildCreationException extends Exception
{

  /**
   * The message is built from the node's toString, so the node must not be null.
   */
  public ChildCreationException(CaffeineTreeNode node)
  {
    super(CaffeineStrings.formatError(CaffeineErrors.TREE_CREATE_CHILDREN_ERROR, node.toString()));
  }
}
