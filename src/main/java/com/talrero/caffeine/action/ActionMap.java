package com.talrero.caffeine.action;

/*
 * A public interface for actions.
 */

public interface ActionMap {

   // Returns the specified action.
   public ActionKeys getAction(String aName);

   // Adds an action.
   public void addAction(ActionKeys anAction,String theKey);
}
