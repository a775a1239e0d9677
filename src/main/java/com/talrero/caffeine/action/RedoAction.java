/*
 * Redo action named EDIT_REDO; performing it redoes through the UndoManager, then has the handler
 * refresh its action list.
 */
package com.talrero.caffeine.action;

import java.awt.event.ActionEvent;

public class RedoAction extends ActionKeys {
	
  private ActionCoordinator.ActionHandler actionHandler;
  private UndoManager undoManager;
  
  public RedoAction(ActionList someActions, ActionCoordinator.ActionHandler anActionHandler, UndoManager anUndoManager) {
    super(someActions, CaffeineAction.EDIT_REDO);
    actionHandler = anActionHandler;
    undoManager = anUndoManager;
  }
	
  public void actionPerformed(ActionEvent e) {
    undoManager.redo();
    // Refreshing after the redo lets dependent actions update their enabled state.
    actionHandler.updateActionList();
  }
      
}
