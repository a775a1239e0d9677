/*
 * Collects, shows and serializes the command-line choice of which remote server aliases to
 * migrate. gatherData asks for All, None or Individual and, for Individual, asks yes or no for
 * each alias that RemoteServerAliasesMigrator lists under the source directory; confirmData echoes
 * the result, getIData writes it as Values and setIData restores it. The alias list is only filled
 * by gatherData or by setIData with a remoteAliases entry.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.keystore.RemoteServerAliasesMigrator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CmdRemoteServerAliasesMigratorClient extends CmdAbstractMigratorClient {
  
  /**
   * Defaults to All, so without gathering or restoring data the client reports All and counts as
   * selected.
   */
  private String migrationChoice = "All";
  /**
   * Aliases chosen in the Individual case, in the order they were listed and accepted.
   */
  private List<String> remoteAliases;

  /**
   * Default constructor
   */
  public CmdRemoteServerAliasesMigratorClient() {
  }
  
  /**
   * Displays the user's aliases selection
   */
  @Override
  public void confirmData() {
    if (MigrationUtil.isAll(this.migrationChoice)) {
      displayMessage("remoteAliasesMigrationAllSelectedConfirm");
    } else if (MigrationUtil.isNone(this.migrationChoice)) {
      displayMessage("remoteAliasesMigrationNoneSelectedConfirm");
    } else {
      displayMessage("remoteAliasesMigrationIndividualSelecteConfirm");
      for (String remoteAlias : this.remoteAliases) {
        displayMessage(remoteAlias);
      }
    }
  }

  /**
   * Prompts the user to select which aliases should be migrated
   */
  @Override
  public void gatherData() throws MigrationException {
    try {
      /*
       * Initialize the global variables
       */
      this.remoteAliases = new ArrayList<String>();

      /*
       * Ask the CLI user how the aliases should be migrated
       */
      this.migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdRemoteAliasesMigrationPromptMigrateAliases"));

      /*
       * Ask the CLI user for each alias if it should be migrated
       */
      if (MigrationUtil.isIndividual(this.migrationChoice)) {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File srcDir = new File(installationData.getSrcDir());
        // The source installation is read only for Individual; each alias then gets its own yes or
        // no prompt.
        List<String> aliases = RemoteServerAliasesMigrator.getListOfRemoteAliases(srcDir.getAbsolutePath());
        for (String alias : aliases) {
          boolean migratePackage = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdRemoteAliasesMigrationPromptMigrateAlias", alias));
          if (migratePackage) { 
            this.remoteAliases.add(alias);
          }
        }
      }
    } catch (Exception ex) {
      // Any failure from prompting or from listing aliases is rethrown as a MigrationException
      // wrapping it.
      throw new MigrationException(ex);
    }
  }

  @Override
  public IData getIData() {
    Values values = new Values();
    values.put("migrateRemoteAliases", String.valueOf(this.migrationChoice));  // {All, None, Individual}
    
    // Only Individual adds remoteAliases, with each alias as both key and value; for example [a1,
    // a2] becomes {a1=a1, a2=a2}.
    if (MigrationUtil.isIndividual(this.migrationChoice)) {
      Values aliasesValues = new Values();
      for (String alias : this.remoteAliases) {
        aliasesValues.put(alias, alias);
      }
      values.put("remoteAliases", aliasesValues);
    }
    
    return values;
  }

  @Override
  public void setIData(IData accumulatedInput) {
    IDataCursor cursor = accumulatedInput.getCursor();
    while (cursor.next()) {
      String key = cursor.getKey();
      Object value = cursor.getValue();
      if (key.equals("migrateRemoteAliases")) {
        this.migrationChoice = value.toString();
      } else if (key.equals("remoteAliases")) {
        // Replaces, rather than merges with, any list gathered earlier; entries whose value is
        // null are skipped.
        this.remoteAliases = new ArrayList<String>();

        IData aliases = (IData)value;
        IDataCursor aliasesCursor = aliases.getCursor();
        while (aliasesCursor.next()) {
          Object tempObj = aliasesCursor.getValue();
          if (tempObj != null) {
            this.remoteAliases.add(tempObj.toString());
          }
        }
      }
    }
    cursor.destroy();
  }

  /**
   * Individual counts as selected even when no alias was accepted.
   */
  public boolean isSelected() {
    if (MigrationUtil.isNone(this.migrationChoice)) {
      return false;
    } else {
      return true;
    }
  }

}
