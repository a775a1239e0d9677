/*
 * Returns fixed message keys for publish storage migration, overriding three
 * CmdBasicMigratorClient hooks: one each for the selected confirmation, the not-selected
 * confirmation and the data-gathering prompt.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdPubStorageMigratorClient extends CmdBasicMigratorClient {

  /**
   * Default constructor
   */
  public CmdPubStorageMigratorClient() {
  }

  @Override
  protected String getSelectedMessage() {
    return "pubStorageMigratorSelectedConfirm";
  }
  
  @Override
  protected String getNotSelectedMessage() {
    return "pubStorageMigratorNotSelectedConfirm";
  }
  
  @Override
  protected String getGatherDataMessage() {
    return "pubStoragePromptMigratePubStorageSettings";
  }
}
