package com.talrero.caffeine.action;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**  ToggleAction is a multi-state action that toggles between one of its
  *  many states based on certain conditions.
  */
public abstract class ToggleAction extends ActionKeys {
  /**
   * Holds the actions linked to this toggle, with room for two to start with.
   */
  private Vector myActions = new Vector(2);  

  /**  Generic constructor.
    */
  public ToggleAction(ActionList aL, String aN) {
    super(aL, aN);
  }

  /**  Constructor that associates a single Action to Toggle.
    *
    *  @param a An action to associate.
    */
  public ToggleAction(ActionList aL, String aN, ActionKeys a) { 
    this(aL, aN);
    myActions.addElement(a);
  }

  /**  Constructor that initializes the list of Toggle Actions.
    *
    *  @param assocList A vector of associated actions to toggle.
    */
  public ToggleAction(ActionList aL, String aN, Vector assocList) {
    this(aL, aN);
    // A null list keeps the default empty Vector. A given list is used as it is, so later changes
    // to it are seen here.
    myActions = (assocList != null ? assocList : myActions);
  }

  /**  Responds to an actionPerformed event.
    */
  public void actionPerformed(ActionEvent ae) {
    toggle(ae);
  }

  /** Toggles the state of the action.
    *
    * @param ae Toggles the state of the associated Toggle Actions
    */
  public abstract void toggle(ActionEvent ae);

  /**
    * updateState() determines if this toggle should be enabled or disabled.
    */
  public abstract void updateState();

}
