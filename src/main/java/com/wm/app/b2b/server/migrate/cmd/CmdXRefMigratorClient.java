/*
 * Returns fixed message keys for cross-reference migration, overriding three
 * CmdBasicMigratorClient hooks: selected confirmation, not-selected confirmation and
 * data-gathering prompt.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdXRefMigratorClient extends CmdBasicMigratorClient {

  /**
   * Default constructor
   */
  public CmdXRefMigratorClient() {
  }

  @Override
  protected String getSelectedMessage() {
    return "xRefMigratorSelectedConfirm";
  }
  
  @Override
  protected String getNotSelectedMessage() {
    return "xRefMigratorNotSelectedConfirm";
  }
  
  @Override
  protected String getGatherDataMessage() {
    return "xRefMigratorPromptMigrateXRefSettings";
  }
}
