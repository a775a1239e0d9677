/*
 * Returns fixed message keys for proxy setting migration, overriding three CmdBasicMigratorClient
 * hooks: one each for the selected confirmation, the not-selected confirmation and the
 * data-gathering prompt.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdProxySettingMigratorClient extends CmdBasicMigratorClient {

  /**
   * Default constructor
   */
  public CmdProxySettingMigratorClient() {
  }
  
  @Override
  protected String getSelectedMessage() {
    return "proxySettingMigratorSelectedConfirm";
  }
  
  @Override
  protected String getNotSelectedMessage() {
    return "proxySettingMigratorNotSelectedConfirm";
  }
  
  @Override
  protected String getGatherDataMessage() {
    return "cmdproxySettingMigrationPromptMigrateSettings";
  }
}
