/*
 * Collects, shows and serializes the command-line choice of which server ports to migrate, grouped
 * by package. gatherData asks for All, None or Individual and, for Individual, asks yes or no for
 * each port that PortsMigrator lists under the source directory, filling a package-to-ports map.
 * confirmData echoes the choice, getIData packs it into nested Values, and setIData rebuilds it
 * from such data. In the Individual case the map exists only after gatherData or setIData has run.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.keystore.PortsMigrator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CmdPortsMigratorClient extends CmdAbstractMigratorClient {
  
  /**
   * Starts as All, so a client that never gathers or restores data reports All and counts as
   * selected.
   */
  private String migrationChoice = "All";
  /**
   * Package name to the ports chosen for it; a package with no chosen ports still maps to an empty
   * list.
   */
  private Map<String, List<String>> packagesAndPorts;

  /**
   * Default constructor
   */
  public CmdPortsMigratorClient() {
  }

  /**
   * Displays the user's ports selection
   */
  @Override
  public void confirmData() {
    if (MigrationUtil.isAll(this.migrationChoice)) {
      displayMessage("portsMigrationAllSelectedConfirm");
    } else if (MigrationUtil.isNone(this.migrationChoice)) {
      displayMessage("portsMigrationNoneSelectedConfirm");
    } else {
      displayMessage("portsMigrationIndividualSelectedConfirm");
      Collection<String> onePackages = this.packagesAndPorts.keySet();
      for (String onePackage : onePackages) {
        List<String> allPorts = this.packagesAndPorts.get(onePackage);
        for (String port : allPorts) {
          displayMessage(port);
        }
      }
    }
  }

  /**
   * Prompts the user to select which packages' ports should be migrated
   */
  @Override
  public void gatherData() throws MigrationException {
    try {
      /*
       * Initialize the global variables
       */
      this.packagesAndPorts = new HashMap<String, List<String>>();

      /*
       * Ask the CLI user how the ports should be migrated
       */
      this.migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdPortsMigrationPromptMigratePorts"));

      /*
       * Ask the CLI user for each port of each package if it should be migrated
       */
      if (MigrationUtil.isIndividual(this.migrationChoice)) {
        // Only the Individual case reads the source installation, so All and None never touch the
        // file system here.
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File srcDir = new File(installationData.getSrcDir());
        Map<String, List<String>> allPkgsNPorts = PortsMigrator.getListOfPorts(srcDir.getAbsolutePath());
        for (String pkg : allPkgsNPorts.keySet()) {
          List<String> allPorts = allPkgsNPorts.get(pkg);
          List<String> selectedPorts = new LinkedList<String>();
          for (String port : allPorts) {
            // Each port is asked about separately, with the port and then its package as the
            // message arguments.
            boolean migratePackage = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdPortsMigrationPromptMigratePort", new Object[] { port, pkg }));
            if (migratePackage) { 
              selectedPorts.add(port);
            }
          }
          // Put even when the list is empty, so every listed package appears in the map.
          this.packagesAndPorts.put(pkg, selectedPorts);
        }
      }
    } catch (Exception ex) {
      // Any failure from prompting or from listing ports is rethrown as a MigrationException
      // wrapping it.
      throw new MigrationException(ex);
    }
  }

  @Override
  public IData getIData() {
    Values values = new Values();
    values.put("migratePorts", String.valueOf(this.migrationChoice));  // {All, None, Individual}

    Values packagesAndPortsValues = new Values();
    // Only Individual adds a ports entry; for example {pkgA=[5555, 7777]} becomes ports -> pkgA ->
    // {5555=5555, 7777=7777}, with each port name used as both key and value.
    if (MigrationUtil.isIndividual(this.migrationChoice)) {
      values.put("ports", this.packagesAndPorts);
      Collection<String> onePackages = this.packagesAndPorts.keySet();
      for (String onePackage : onePackages) {
          Values portValues = new Values();
          List<String> allPorts = this.packagesAndPorts.get(onePackage);
          for (String port : allPorts) {
            portValues.put(port, port);
          }

          packagesAndPortsValues.put(onePackage, portValues);
      }
      values.put("ports", packagesAndPortsValues);
    }
    return values;
  }

  @Override
  public void setIData(IData accumulatedInput) {
    // Keys are handled independently, so migratePorts and ports may arrive in either order; other
    // keys are ignored.
    IDataCursor cursor = accumulatedInput.getCursor();
    while (cursor.next()) {
      String key = cursor.getKey();
      Object value = cursor.getValue();
      if (key.equals("migratePorts")) {
        this.migrationChoice = value.toString();
      } else if (key.equals("ports")) {
        IData packagesAndPortsIData = (IData)value;
        IDataCursor packagesAndPortsIDataCursor = packagesAndPortsIData.getCursor();
        Map<String, List<String>> packagesAndPortsLocal = new HashMap<String, List<String>>();
        while (packagesAndPortsIDataCursor.next()) {
          String pkg = packagesAndPortsIDataCursor.getKey();
          List<String> ports = new ArrayList<String>();
          Object tempObj = packagesAndPortsIDataCursor.getValue();
          // A package whose value is missing or not IData still gets an entry, with an empty port
          // list.
          if (tempObj != null && tempObj instanceof IData) {
            IData portsIData = (IData)tempObj;
            IDataCursor portsIDataCursor = portsIData.getCursor();
            while (portsIDataCursor.next()) {
              ports.add(portsIDataCursor.getValue().toString());
            }
          }
          
          packagesAndPortsLocal.put(pkg, ports);
        }
        
        // gatherData may not have run before the data is restored
        if (this.packagesAndPorts == null) {
          this.packagesAndPorts = new HashMap<String, List<String>>();
        }
        // Merges instead of replacing: packages already in the map but absent from the input keep
        // their ports, while packages in the input replace theirs.
        this.packagesAndPorts.putAll(packagesAndPortsLocal);
      }
    }
    cursor.destroy();
  }

  /**
   * Anything other than None counts as selected, including Individual with no port chosen.
   */
  public boolean isSelected() {
    if (MigrationUtil.isNone(this.migrationChoice)) {
      return false;
    } else {
      return true;
    }
  }

}
