/*
 * Returns fixed message keys for scheduled job migration, overriding three CmdBasicMigratorClient
 * hooks: one each for the selected confirmation, the not-selected confirmation and the
 * data-gathering prompt.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdScheduledJobMigratorClient extends CmdBasicMigratorClient {

  /**
   * Default constructor
   */
  public CmdScheduledJobMigratorClient() {
  }

  @Override
  protected String getSelectedMessage() {
    return "scheduledJobMigratorSelectedConfirm";
  }
  
  @Override
  protected String getNotSelectedMessage() {
    return "scheduledJobMigratorNotSelectedConfirm";
  }
  
  @Override
  protected String getGatherDataMessage() {
    return "scheduledJobMigratorPromptMigrateScheduledJobs";
  }
}
