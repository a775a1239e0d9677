/*
 * Returns fixed message keys for trigger join migration, overriding three CmdBasicMigratorClient
 * hooks: one each for the selected confirmation, the not-selected confirmation and the
 * data-gathering prompt.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdTriggerJoinMigratorClient extends CmdBasicMigratorClient {

  /**
   * Default constructor
   */
  public CmdTriggerJoinMigratorClient() {
  }

  @Override
  protected String getSelectedMessage() {
    return "triggerJoinMigratorSelectedConfirm";
  }
  
  @Override
  protected String getNotSelectedMessage() {
    return "triggerJoinMigratorNotSelectedConfirm";
  }
  
  @Override
  protected String getGatherDataMessage() {
    return "triggerJoinMigratorPromptTriggerJoinSettings";
  }
}
