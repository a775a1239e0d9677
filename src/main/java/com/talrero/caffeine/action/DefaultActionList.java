/*
 * Keeps ActionKeys in insertion order, duplicates included, and hands out snapshot arrays for
 * registration.
 */
package com.talrero.caffeine.action;

import java.util.Vector;

/**
 * A vector of ActionKeys that can be registered.
 * @see com.talrero.caffeine.action.ActionList
 */
public class DefaultActionList implements ActionList
{
  private Vector gActions;
  
  public DefaultActionList() {
      gActions = new Vector();
  }

  public void add(ActionKeys anAction) {
      gActions.addElement(anAction);
  }
  
  public ActionKeys[] getActions() {
      // A copy, so adding or removing actions later leaves arrays already handed out unchanged.
      ActionKeys[] actions = new ActionKeys[gActions.size()];
      gActions.copyInto(actions);
      return actions;
  }

  public void remove(ActionKeys anAction) {
      // Removes only the first equals match.
      gActions.removeElement(anAction);
  }

}
