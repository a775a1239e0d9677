/*
 * Collects, shows and serializes the command-line choice of which web service endpoint aliases to
 * migrate, on two levels. gatherData first asks for All, None or Individual overall. Only
 * Individual leads to a second All, None or Individual question for used aliases and then for
 * unused aliases, each followed by per-alias yes or no prompts over the lists
 * WSEndpointAliasesMigrator reads from the source directory. confirmData echoes the same tree,
 * getIData writes the three choices plus the aliases chosen in Individual groups, and setIData
 * reads that layout back.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.keystore.WSEndpointAliasesMigrator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CmdWSEndpointAliasesMigratorClient extends CmdAbstractMigratorClient {
  
  /**
   * Overall choice; the two group choices below only matter when this is Individual.
   */
  private String migrationChoice = "All";
  /**
   * Used and unused aliases accepted one by one; filled by gatherData or by setIData with an
   * endpoints entry.
   */
  private List<String> usedEndPointAliases;
  private List<String> unusedEndPointAliases;

  /**
   * Both group choices start as All and are only prompted for in the Individual case, so after an
   * overall All or None they keep their earlier value, which getIData still writes.
   */
  private String usedAliasesMigrationChoice = "All";
  private String unusedAliasesMigrationChoice = "All";

  /**
   * Default constructor
   */
  public CmdWSEndpointAliasesMigratorClient() {
  }
  
  /**
   * Displays the user's aliases selection
   */
  @Override
  public void confirmData() {
    // The group messages below appear only under Individual, matching how gatherData asks the
    // group questions.
    if (MigrationUtil.isAll(this.migrationChoice)) {
      displayMessage("wsEndpointsMigrationAllSelectedConfirm");
    } else if (MigrationUtil.isNone(this.migrationChoice)) {
      displayMessage("wsEndpointsMigrationNoneSelectedConfirm");
    } else {
      displayMessage("wsEndpointsMigrationIndividualSelectedConfirm");

      // Each group is reported on its own; for example used None with unused Individual shows the
      // none message and then the accepted unused aliases.
      if (MigrationUtil.isAll(this.usedAliasesMigrationChoice)) {
        displayMessage("wsEndpointsMigrationUsedAliasesAllSelectedConfirm");
      } else if (MigrationUtil.isNone(this.usedAliasesMigrationChoice)) {
        displayMessage("wsEndpointsMigrationUsedAliasesNoneSelectedConfirm");
      } else {
        displayMessage("wsEndpointsMigrationUsedAliasesIndividualSelectedConfirm");
        for (String usedEndPointAlias : this.usedEndPointAliases) {
          displayMessage(usedEndPointAlias);
        }
      }

      if (MigrationUtil.isAll(this.unusedAliasesMigrationChoice)) {
        displayMessage("wsEndpointsMigrationUnusedAliasesAllSelectedConfirm");
      } else if (MigrationUtil.isNone(this.unusedAliasesMigrationChoice)) {
        displayMessage("wsEndpointsMigrationUnusedAliasesNoneSelectedConfirm");
      } else {
        displayMessage("wsEndpointsMigrationUnusedAliasesIndividualSelectedConfirm");
        for (String unusedEndPointAlias : this.unusedEndPointAliases) {
          displayMessage(unusedEndPointAlias);
        }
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
      this.usedEndPointAliases = new ArrayList<String>();
      // Both lists are cleared on every run, so a repeated gatherData does not keep aliases from
      // an earlier pass.
      this.unusedEndPointAliases = new ArrayList<String>();

      /*
       * Ask the CLI user how the aliases should be migrated
       */
      this.migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdWsEndpointsMigrationPromptMigrateAliases"));

      if (MigrationUtil.isIndividual(this.migrationChoice)) {

        // First, deal with used endpoints/aliases
        this.usedAliasesMigrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdWsEndpointsMigrationPromptMigrateUsedAliases"));

        /*
         * Ask the CLI user for each alias if it should be migrated
         */
        if (MigrationUtil.isIndividual(this.usedAliasesMigrationChoice)) {
          // The source directory is looked up only when this group is Individual, so All and None
          // skip reading the installation.
          InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
          File srcDir = new File(installationData.getSrcDir());
          List<String> usedAliases = WSEndpointAliasesMigrator.getListOfUsedEndpointAliases(srcDir.getAbsolutePath());
          for (String usedAlias : usedAliases) {
            // Used and unused aliases share the same per-alias prompt message.
            boolean migratePackage = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdWsEndpointsMigrationPromptMigrateAlias", usedAlias));
            if (migratePackage) { 
              this.usedEndPointAliases.add(usedAlias);
            }
          }
        }

        // Second, deal with unused endpoints/aliases
        this.unusedAliasesMigrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdWsEndpointsMigrationPromptMigrateUnusedAliases"));

        /*
         * Ask the CLI user for each alias if it should be migrated
         */
        if (MigrationUtil.isIndividual(this.unusedAliasesMigrationChoice)) {
          // The used-alias step's variables are scoped to its own block, so the source directory
          // is resolved again here.
          InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
          File srcDir = new File(installationData.getSrcDir());
          List<String> unusedAliases = WSEndpointAliasesMigrator.getListOfUnusedEndpointAliases(srcDir.getAbsolutePath());
          for (String unusedAlias : unusedAliases) {
            boolean migratePackage = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdWsEndpointsMigrationPromptMigrateAlias", unusedAlias));
            if (migratePackage) { 
              this.unusedEndPointAliases.add(unusedAlias);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Any failure from any prompt or alias listing is rethrown as a MigrationException wrapping
      // it.
      throw new MigrationException(ex);
    }
  }

  @Override
  public IData getIData() {
    Values values = new Values();
    values.put("migrateEndpoints", String.valueOf(this.migrationChoice));  // {All, None, Individual}
    // Group choices are written even when the overall choice is not Individual, so restoring the
    // data brings them back too.
    values.put("migrateUsedAliases", String.valueOf(this.usedAliasesMigrationChoice));  // {All, None, Individual}
    values.put("migrateUnusedAliases", String.valueOf(this.unusedAliasesMigrationChoice));  // {All, None, Individual}

    // Only Individual adds endpoints, and inside it only Individual groups get an entry; for
    // example used [u1] Individual and unused All gives endpoints -> {usedAliases={u1=u1}}.
    if (MigrationUtil.isIndividual(this.migrationChoice)) {
      Values aliasesValues = new Values();

      if (MigrationUtil.isIndividual(this.usedAliasesMigrationChoice)) {
        Values usedAliasesValues = new Values();
        for (String usedEndPointAlias : this.usedEndPointAliases) {
          usedAliasesValues.put(usedEndPointAlias, usedEndPointAlias);
        }
        aliasesValues.put("usedAliases", usedAliasesValues);
      }

      if (MigrationUtil.isIndividual(this.unusedAliasesMigrationChoice)) {
        Values unusedAliasesValues = new Values();
        for (String unusedEndPointAlias : this.unusedEndPointAliases) {
          unusedAliasesValues.put(unusedEndPointAlias, unusedEndPointAlias);
        }
        aliasesValues.put("unusedAliases", unusedAliasesValues);
      }

      values.put("endpoints", aliasesValues);
    }

    return values;
  }

  @Override
  public void setIData(IData accumulatedInput) {
    // Keys are handled independently and in any order; unrecognised keys are ignored.
    IDataCursor cursor = accumulatedInput.getCursor();
    while (cursor.next()) {
      String key = cursor.getKey();
      Object value = cursor.getValue();
      if (key.equals("migrateEndpoints")) {
        // toString is applied directly, so each choice value must be non-null.
        this.migrationChoice = value.toString();
      } else if (key.equals("migrateUsedAliases")) {
        this.usedAliasesMigrationChoice = value.toString();
      } else if (key.equals("migrateUnusedAliases")) {
        this.unusedAliasesMigrationChoice = value.toString();
      } else if (key.equals("endpoints")) {
        // Both lists are reset whenever endpoints is present, even if its value is not IData, so
        // earlier selections are dropped rather than merged.
        this.usedEndPointAliases = new LinkedList<String>();
        this.unusedEndPointAliases = new LinkedList<String>();

        if (value != null && value instanceof IData) {
          IData aliases = (IData)value;
          IDataCursor aliasesCursor = aliases.getCursor();
          while (aliasesCursor.next()) {
            String innerKey = aliasesCursor.getKey();
            Object innerValue = aliasesCursor.getValue();

            // Other inner keys are ignored; inside each group only non-null values are kept, which
            // getIData writes equal to their keys.
            if (innerKey.equals("usedAliases")) {
              if (innerValue != null && innerValue instanceof IData) {
                IData usedAliases = (IData)innerValue;
                IDataCursor usedAliasesCursor = usedAliases.getCursor();
                while (usedAliasesCursor.next()) {
                  Object tempObj = usedAliasesCursor.getValue();
                  if (tempObj != null) {
                    this.usedEndPointAliases.add(tempObj.toString());
                  }
                }
              }  
            } else if (innerKey.equals("unusedAliases")) {
              if (innerValue != null && innerValue instanceof IData) {
                IData unusedAliases = (IData)innerValue;
                IDataCursor unusedAliasesCursor = unusedAliases.getCursor();
                while (unusedAliasesCursor.next()) {
                  Object tempObj = unusedAliasesCursor.getValue();
                  if (tempObj != null) {
                    this.unusedEndPointAliases.add(tempObj.toString());
                  }
                }
              }
            }
          }
        }
      }
    }
    cursor.destroy();
  }

  /**
   * Selected unless the overall choice is None, or it is Individual with both groups None. For example, Individual
   * with used None and unused All is still selected.
   */
  public boolean isSelected() {
    if (MigrationUtil.isNone(this.migrationChoice)) {
      return false;
    } else {
      if (MigrationUtil.isIndividual(this.migrationChoice) && MigrationUtil.isNone(this.usedAliasesMigrationChoice) && MigrationUtil.isNone(this.unusedAliasesMigrationChoice)) {
        return false;
      } else {
        return true;
      }
    }
  }

}
