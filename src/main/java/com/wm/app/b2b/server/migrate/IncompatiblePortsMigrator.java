/*
 * Rewrites the destination installation's listener configuration to replace port types it can no
 * longer use. migrate reads ports.cnf once and passes that same Values to migratePorts for every
 * package listeners.cnf. migratePorts pairs proxy listeners with registration listeners, converts
 * each pair to reverse-invoke types, and deletes unpaired, load balancer and cluster-port
 * listeners from both files. migrateInternalServerPorts then reads the source installation's
 * revInvoke-connlist.cnf, remote.cnf and revinvoke-auth.cnf and adds one internal HTTP or HTTPS
 * listener per alias to WmRoot's listeners.cnf. Failures are recorded as a MigrationEvent plus an
 * error.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.keystore.ISKeyStoreUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Migrates proxy and registration ports to reverse-invoke ports, drops load balancer and
 * cluster ports, and turns reverse-invoke connections of the source installation into
 * internal listeners of WmRoot.
 */
public class IncompatiblePortsMigrator extends MigrationBase {

  /**
   * Name of each package's listener configuration file, also used as the event source when listing
   * those files fails.
   */
  private static final String LISTENERS_CNF = "listeners.cnf";

  private static final String PROTOCOL = "protocol";

  /**
   * Key in a listener entry whose value (proxy, registration, loadbal, revinvoke,
   * revinvokeinternal, regularinternal) decides how the entry is migrated.
   */
  private static final String LISTENER_TYPE = "listenerType";
  
  @Override
  public void migrate(IData inputData) throws Exception {
    MigrationUtil.recordMessage("\n");
    String destDir = getDestinationDirectory(); 
    Values ports = null;
    try {
      // A missing ports.cnf ends this migrator without recording anything.
      ports = PortAccessMigrator.readPortDotCnf(destDir);           
    } catch (FileNotFoundException fnfe) {
      return;
    } catch (IOException ex) {
      // Any other read failure is recorded and the method returns whatever continueOnError
      // answers, because migratePorts removes and renames entries in the ports values.
      MigrationEvent event = new MigrationEvent(migratorBean.getName(), "ports.cnf", MigrationUtil.formatMessage("incompatiblePortsMigrationErrReadingPortsCnf", new Object[] { "ports.cnf", ex.getLocalizedMessage() }),
          false, ex.getLocalizedMessage(), ex);
      MigrationApp.addMigrationEvent(event);
      MigrationUtil.recordError("incompatiblePortsMigrationErrReadingPortsCnf", new Object[] { "ports.cnf", ex.getLocalizedMessage() }, ex);
      MigrationUtil.continueOnError(ex.getLocalizedMessage());
      return;
    }
    try {
      // The same ports object goes to every package file, so removals and renames made for one
      // package carry over, and each save writes the accumulated state.
      ArrayList<File> packageConfigs = PortAccessMigrator.getAllListenerDotCnfs(destDir);
      for (File packageConfig : packageConfigs) {
        try {
          migratePorts(ports, packageConfig);
        } catch (IOException ioe) {
          String relativeFileName = MigrationUtil.getRelativeFileName(new File(destDir), packageConfig);
          MigrationEvent event = new MigrationEvent(migratorBean.getName(), relativeFileName, MigrationUtil.formatMessage(
              "incompatiblePortsMigrationErrInPortsMigration", new Object[] { relativeFileName, ioe.getLocalizedMessage() }), false, ioe.getLocalizedMessage(), ioe);
          MigrationApp.addMigrationEvent(event);
          MigrationUtil.recordError("incompatiblePortsMigrationErrInPortsMigration", new Object[] { relativeFileName, ioe.getLocalizedMessage() }, ioe);
          
          boolean continueOnError = MigrationUtil.continueOnError(ioe.getLocalizedMessage());
          if (!continueOnError) {
            return;
          }
        }
      }
    } catch (IOException ex) {
      // Failure to list the listener files is recorded but does not stop the run: internal server
      // ports are still migrated below.
      MigrationEvent event = new MigrationEvent(migratorBean.getName(), LISTENERS_CNF, MigrationUtil.formatMessage("incompatiblePortsMigrationErrReadingAllListenersCnf", new Object[] { LISTENERS_CNF, ex
          .getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
      MigrationApp.addMigrationEvent(event);
      MigrationUtil.recordError("incompatiblePortsMigrationErrReadingAllListenersCnf", new Object[] { LISTENERS_CNF, ex.getLocalizedMessage() }, ex);
    }
    // WmRoot's listeners.cnf is the file under WmRoot/config in the destination package directory.
    File wmRootPackageDir = new File(DirectoryProvider.getPackageDir(new File(destDir)), "WmRoot");
    File wmRootListenersDotCnf = new File(new File(wmRootPackageDir, "config"), LISTENERS_CNF);
    try {
      migrateInternalServerPorts(wmRootListenersDotCnf);
    } catch (IOException ex) {
      String relativeFileName = MigrationUtil.getRelativeFileName(new File(destDir), wmRootListenersDotCnf);
      MigrationEvent event = new MigrationEvent(migratorBean.getName(), relativeFileName, MigrationUtil.formatMessage("incompatiblePortsMigrationErrInternalServerMigration",
      		new Object[] { relativeFileName, ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
      MigrationApp.addMigrationEvent(event);
      MigrationUtil.recordError("incompatiblePortsMigrationErrInternalServerMigration", new Object[] { relativeFileName, ex.getLocalizedMessage() },
          ex);
      
      boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
      if (!continueOnError) {
        return;
      }
    }

  }

  /**
   * Each alias in aliasConnections of revInvoke-connlist.cnf becomes an internal listener; host,
   * port, ssl flag, user, handle and key files come from the remote.cnf entry with the same alias
   * name. The clientAuth value is shared by all entries. It is read from revinvoke-auth.cnf, or is
   * "none" when that file is absent. listenersDotCnf is saved only when at least one listener was
   * added.
   */
  private void migrateInternalServerPorts(File listenersDotCnf) throws IOException {
    File remoteServersCnf = new File(DirectoryProvider.getConfigDir(new File(getSourceDirectory())), "remote.cnf");
    Values remoteServers = readFileValues(remoteServersCnf);
    boolean modifiedListenersDotCnf = false;
    Values cfgValues = readFileValues(listenersDotCnf);
    Values listeners = cfgValues.getValues("listeners");
    File remoteConnListFile = new File(DirectoryProvider.getConfigDir(new File(getSourceDirectory())), "revInvoke-connlist.cnf");
    // Without the connection list there is nothing to migrate, and the message names the file that
    // was looked for.
    if (!remoteConnListFile.exists()) {
      MigrationUtil.recordMessage("incompatiblePortsMigrationInternalServerMigrationNotRequired", new Object[] { remoteConnListFile });
      return;
    }
    File remoteAuthFile = new File(DirectoryProvider.getConfigDir(new File(getSourceDirectory())), "revinvoke-auth.cnf");
    String clientAuth = "none";
    if (remoteAuthFile.exists()) {
      IDataXMLCoder remoteAuthCoder = new IDataXMLCoder();
      remoteAuthCoder.setUseOIDs(false);
      IData dataRemoteAuthCoder = remoteAuthCoder.readFromFile(remoteAuthFile);
      clientAuth = IDataUtil.getString(dataRemoteAuthCoder.getCursor(), "clientAuth");
    }
    IDataXMLCoder coder = new IDataXMLCoder();
    coder.setUseOIDs(false);
    IData data = coder.readFromFile(remoteConnListFile);
    // A connection list without aliasConnections leaves WmRoot's listeners.cnf untouched.
    IData remoteConnections = (IData) IDataUtil.get(data.getCursor(), "aliasConnections");
    if (remoteConnections != null) {
      IDataCursor cursor = remoteConnections.getCursor();
      while (cursor.next()) {
        IData remoteConnection = IDataUtil.getIData(cursor);
        String connectionName = IDataUtil.getString(remoteConnection.getCursor(), "alias");
        String noOfConnections = IDataUtil.getString(remoteConnection.getCursor(), "noOfConnections");
        Values remoteServerValues = (Values) remoteServers.getValue(connectionName);
        // Only the value "yes", in any letter case, makes the listener HTTPS; a missing or other
        // value gives HTTP.
        String isSSLStr = remoteServerValues.getString("ssl");
        boolean isSSL = false;
        int port = remoteServerValues.getInt("port");
        if ("yes".equalsIgnoreCase(isSSLStr)) {
          isSSL = true;
        }
        Values listenerEntry = new Values();
        String key = null;
        String protocol = null;
        String factoryKey = null;
        String configURL = null;
        // A handle from remote.cnf is kept; otherwise one is built from the listener type and
        // port, e.g. wm.is.admin.listenMgr.HTTPListener@5555 for plain port 5555.
        String handle = remoteServerValues.getString("handle");
        String user = remoteServerValues.getString("user");
        if (isSSL) {
          // The key embeds the port, e.g. port 5555 gives "HTTPSListener@5555"; a second alias on
          // the same port and protocol is skipped, keeping the first entry.
          key = "HTTPSListener" + "@" + port;
          protocol = "HTTPS";
          factoryKey = "webMethods/HTTPS";
          configURL = "/WmRoot/configHTTPS.dsp";
          if (handle == null) {
            handle = "wm.is.admin.listenMgr.HTTPSListener@" + port;
          }
          listenerEntry.put("ssl", "true");
          listenerEntry.put("privKey", remoteServerValues.getString("privKeyFile"));
          // The certificate chain is derived from the certFiles value by
          // ISKeyStoreUtil.parseCertChain; the plain HTTP branch stores no key material.
          listenerEntry.put("certChain", ISKeyStoreUtil.parseCertChain(remoteServerValues.getString("certFiles")));
        } else {
          key = "HTTPListener" + "@" + port;
          protocol = "HTTP";
          factoryKey = "webMethods/HTTP";
          configURL = "/WmRoot/configHTTP.dsp";
          if (handle == null) {
            handle = "wm.is.admin.listenMgr.HTTPListener@" + port;
          }
          listenerEntry.put("ssl", "false");
        }
        listenerEntry.put("port", port);
        listenerEntry.put(PROTOCOL, protocol);
        listenerEntry.put("pkg", "WmRoot");
        listenerEntry.put("enabled", "true");
        listenerEntry.put("key", key);
        listenerEntry.put("factoryKey", factoryKey);
        listenerEntry.put("configURL", configURL);
        listenerEntry.put("provider", "webMethods");
        // "regularinternal" marks these as internal listeners, as opposed to the
        // "revinvokeinternal" type that migratePorts gives to converted registration ports.
        listenerEntry.put(LISTENER_TYPE, "regularinternal");
        listenerEntry.put("username", user);
        listenerEntry.put("handle", handle);
        listenerEntry.put("proxyHost", remoteServerValues.getString("host"));
        // The connection count is copied as the string found in the connection list.
        listenerEntry.put("maxConnections", noOfConnections);
        listenerEntry.put("clientAuth", clientAuth);
        // An existing listener under the same key is kept and this alias is skipped.
        if (listeners.getValue(key) != null) {
          continue;
        }
        listeners.put(key, listenerEntry);
        modifiedListenersDotCnf = true;
        // Each added listener is logged and reported as an event titled with the internal server
        // port title and the port number.
        String internalServerPortTitle = MigrationUtil.formatMessage("internalServerPortTitle");
        MigrationUtil.recordMessage("incompatiblePortsMigrationMigratedInternalServerPort",
            port + "");
        MigrationEvent event = new MigrationEvent(migratorBean.getName(), internalServerPortTitle + " " + port, MigrationUtil.formatMessage(
            "incompatiblePortsMigrationMigratedInternalServerPort", Integer.valueOf(port)));
        MigrationApp.addMigrationEvent(event);
      }
      if (modifiedListenersDotCnf) {
        saveFileValues(cfgValues, listenersDotCnf);
      }
    }
  }

  /**
   * Removes a load balancer listener; the message is recorded only when an entry existed under
   * that key.
   */
  private void migrateLoadBalancePort(String listenerKey, Values listeners, String listenerPort) {
    Values values = (Values) listeners.remove(listenerKey);
    if (values != null) {
      MigrationUtil.recordMessage("incompatiblePortsMigrationDeletedLoadBalPort",
          new Object[] {listenerPort });
    }
  }

  /**
   * Reads watt.server.cluster.linkPort from the destination server.cnf. A missing or blank value
   * yields null, so no listener is treated as the cluster port.
   */
  private String getClusterPort() {
    File serverCnfFile = new File(DirectoryProvider.getConfigDir(new File(
        getDestinationDirectory())), "server.cnf");
    Properties props = MigrationUtil.loadWattProperties(serverCnfFile);
    String port = (String) props.get("watt.server.cluster.linkPort");
    if (port == null || port.trim().length() == 0) {
      return null;
    }
    return port;
  }

  /**
   * Deletes the cluster listener. When server.cnf still holds a link port, the property is removed
   * and watt.server.cluster.aware is set to false; server.cnf is rewritten only in that case.
   */
  private void migrateClusterPort(String listenerKey, Values listeners, String listenerPort) throws IOException {
    Values values = (Values) listeners.remove(listenerKey);
    if (values != null) {
      MigrationUtil.recordMessage("incompatiblePortsMigrationDeletedClusterPort",
          new Object[] { listenerPort });
      File serverCnfFile = new File(DirectoryProvider.getConfigDir(new File(
          getDestinationDirectory())), "server.cnf");
      Properties props = MigrationUtil
          .loadWattProperties(serverCnfFile);
      Object linkPort = props.remove("watt.server.cluster.linkPort");
      if (linkPort != null) {
        props.put("watt.server.cluster.aware", "false");
        MigrationUtil.saveWattProperties(serverCnfFile, props);
      }
    }
  }

  /**
   * Works in two passes over the same key array. The first pass collects proxy and registration
   * ports in key order and pairs them. The second pass converts or deletes each proxy,
   * registration, load balancer and cluster-port listener. Both listeners.cnf and ports.cnf are
   * written only if something changed.
   */
  private void migratePorts(Values ports, File listenersDotCnf) throws IOException {
    Values cfgValues = readFileValues(listenersDotCnf);
    Values listeners = cfgValues == null ? null : cfgValues.getValues("listeners");
    // An empty listeners.cnf or one without a listeners section leaves nothing to migrate.
    if (listeners == null) {
      return;
    }
    // Keys are taken as an array before any change, and both passes walk this array in the same
    // order.
    String[] lKeys = listeners.getValueKeys();
    String clusterPort = getClusterPort();
    List<String> proxyPorts = new ArrayList<String>();
    List<String> registrationPorts = new ArrayList<String>();
    Map<String, String> proxyToRegistrationMap = new HashMap<String, String>();
    Map<String, String> registrationToProxyMap = new HashMap<String, String>();
    for (String lKey : lKeys) {
      Values listenerValues = (Values) listeners.getValue(lKey);
      String listenerType = listenerValues.getString(LISTENER_TYPE);
      if ("proxy".equals(listenerType)) {
        proxyPorts.add(listenerValues.getString("port"));
      } else if ("registration".equals(listenerType)) {
        // A registration listener on the cluster link port is left out of pairing; the second pass
        // deletes it through the cluster-port branch.
        if (!listenerValues.getString("port").equals(clusterPort)) {
          registrationPorts.add(listenerValues.getString("port"));
        }
      }
    }
    // Pair proxy and registration ports in the order they were found
    if (!proxyPorts.isEmpty() && !registrationPorts.isEmpty()) {
      // Pairing is by position. Proxy ports 8000 and 8001 with the single registration port 9000
      // give 8000↔9000. 8001 has no partner and is deleted in the second pass, as are registration
      // ports beyond the number of proxies.
      int indexForRegistrationPort = 0;
      for (String proxyPort : proxyPorts) {
        if (indexForRegistrationPort < registrationPorts.size()) {
          proxyToRegistrationMap.put(proxyPort, registrationPorts.get(indexForRegistrationPort));
          registrationToProxyMap.put(registrationPorts.get(indexForRegistrationPort), proxyPort);
          indexForRegistrationPort++;
        }
      }
    }
    boolean modifiedListenersDotCnf = false;
    boolean modifiedPortsDotCnf = false;
    for (String lKey : lKeys) {
      Values listenerValues = (Values) listeners.getValue(lKey);

      String listenerType = listenerValues.getString(LISTENER_TYPE);
      String listenerPort = listenerValues.getString("port");
      String listenerProtocol = listenerValues.getString(PROTOCOL);
      // A paired proxy listener becomes revinvoke, with its registration port as internalPort. An
      // unpaired one is removed from both listeners and ports.
      if (listenerType != null && "proxy".equals(listenerType)) {
        String registrationPort = proxyToRegistrationMap.get(listenerPort);
        if (registrationPort != null && registrationPort.trim().length() != 0) {
          listenerValues.put(LISTENER_TYPE, "revinvoke");
          listenerValues.put("internalPort", registrationPort);
          String proxyPortTitle = MigrationUtil.formatMessage("proxyPortTitle");
          MigrationUtil.recordMessage("incompatiblePortsMigrationMigratedProxyPort",
              new Object[] { listenerPort, registrationPort });
          MigrationEvent event = new MigrationEvent(migratorBean.getName(), proxyPortTitle + " " + listenerPort, MigrationUtil.formatMessage(
              "incompatiblePortsMigrationMigratedProxyPort", new Object[] {
              listenerPort, registrationPort }));
          MigrationApp.addMigrationEvent(event);
          modifiedListenersDotCnf = true;
        } else {
          MigrationUtil.recordError("incompatiblePortsMigrationNoPairFoundForProxyPort",
              listenerPort);
          MigrationUtil.recordMessage("incompatiblePortsMigrationDeletedProxyPort",
              listenerPort);
          listeners.remove(lKey);
          ports.remove(lKey);
          modifiedListenersDotCnf = true;
          modifiedPortsDotCnf = true;
        }
      } else if (listenerType != null && "loadbal".equals(listenerType)) {
        migrateLoadBalancePort(lKey, listeners, listenerPort);
        ports.remove(lKey);
        modifiedListenersDotCnf = true;
        modifiedPortsDotCnf = true;
      } else if (clusterPort != null && listenerPort != null && clusterPort.equals(listenerPort)) {
        migrateClusterPort(lKey, listeners, listenerPort);
        ports.remove(lKey);
        modifiedListenersDotCnf = true;
        modifiedPortsDotCnf = true;
      } else if (listenerType != null && "registration".equals(listenerType)) {
        // A paired registration listener is renamed by protocol, e.g. SOCKListener@9000 becomes
        // HTTPListener@9000. SSLSOCK becomes HTTPS. Any other protocol skips the entry unchanged
        // and sets no modified flag.
        String proxyPort = registrationToProxyMap.get(listenerPort);
        if (proxyPort != null && proxyPort.trim().length() != 0) {
          String oldKey = lKey;
          if ("SOCK".equals(listenerProtocol)) {
            lKey = lKey.replace("SOCKListener", "HTTPListener");
            listenerValues.put(PROTOCOL, "HTTP");
            listenerValues.put("factoryKey", "webMethods/HTTP");
            listenerValues.put("configURL", "/WmRoot/configHTTP.dsp");
          } else if ("SSLSOCK".equals(listenerProtocol)) {
            lKey = lKey.replace("SSLSOCKListener", "HTTPSListener");
            listenerValues.put(PROTOCOL, "HTTPS");
            listenerValues.put("factoryKey", "webMethods/HTTPS");
            listenerValues.put("configURL", "/WmRoot/configHTTPS.dsp");
          } else {
            continue;
          }
          listenerValues.put("proxyPort", proxyPort);
          listenerValues.put("internalPort", listenerPort);
          listenerValues.put(LISTENER_TYPE, "revinvokeinternal");
          listenerValues.put("key", lKey);
          // The key changes in listeners and, below, in ports, so that both files keep referring
          // to the same listener.
          listeners.renameKey(oldKey, lKey);
          // ports.cnf may lack an entry under the old key; then only listeners.cnf is renamed.
          Values portValues = (Values) ports.getValue(oldKey);
          if (portValues != null) {
            portValues.put("key", lKey);
            ports.renameKey(oldKey, lKey);
          }
          modifiedListenersDotCnf = true;
          modifiedPortsDotCnf = true;
          String registrationPortTitle = MigrationUtil.formatMessage("registrationPortTitle");
          MigrationUtil.recordMessage("incompatiblePortsMigrationMigratedRegistrationPort",
              new Object[] { listenerPort, proxyPort });
          MigrationEvent event = new MigrationEvent(migratorBean.getName(), registrationPortTitle + " " + listenerPort, MigrationUtil
              .formatMessage("incompatiblePortsMigrationMigratedRegistrationPort",
                  new Object[] { listenerPort, proxyPort }));
          MigrationApp.addMigrationEvent(event);
        } else {
          MigrationUtil.recordError("incompatiblePortsMigrationNoPairFoundForRegistrationPort", listenerPort);
          MigrationUtil.recordMessage("incompatiblePortsMigrationDeletedRegistrationPort", listenerPort);
          listeners.remove(lKey);
          ports.remove(lKey);
          modifiedListenersDotCnf = true;
          modifiedPortsDotCnf = true;
        }
      }
    }
    if (modifiedListenersDotCnf) {
      saveFileValues(cfgValues, listenersDotCnf);
    }
    if (modifiedPortsDotCnf) {
      // ports.cnf is rewritten after every package that changed it, using the path from
      // PortAccessMigrator's destination directory.
      saveFileValues(ports, PortAccessMigrator.getPortDotCnf(PortAccessMigrator.getDestinationDirectory()));
    }
  }

  /**
   * A missing path, a directory or an empty file yields null instead of an exception; migratePorts
   * treats null as nothing to migrate.
   */
  private Values readFileValues(File file) throws IOException {
    if ((!file.exists()) || (!file.isFile()) || (file.length() <= 0L)) {
      return null;
    }
    XMLCoder coder = new XMLCoder(true);
    coder.setUseOIDs(false);
    return coder.readFromFile(file);
  }

  /**
   * Writes with the same XMLCoder settings that readFileValues reads with, so a saved file can be
   * read back the same way.
   */
  private void saveFileValues(Values config, File file) throws IOException {
    XMLCoder coder = new XMLCoder(true);
    coder.setUseOIDs(false);
    coder.writeToFile(file, config);
  }
    
  /**
   * Both directories come from the InstallationData of the registered UserFeedbackProvider and are
   * looked up on each call.
   */
  private String getDestinationDirectory() {
      InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
      return installationData.getDestDir();
    }
  
  private String getSourceDirectory() {
      InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
      return installationData.getSrcDir();
    }
}
