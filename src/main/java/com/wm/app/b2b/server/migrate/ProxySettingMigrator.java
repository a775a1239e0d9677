/*
 * Turns legacy watt proxy properties for HTTP, HTTPS and FTP, read from a server.cnf, into default
 * proxy server aliases created through ISProxyManager in proxy.cnf. migrate resolves the config
 * directory and backs up any existing proxy.cnf. It then loads the watt properties, initializes
 * the proxy manager and the outbound password store, and calls migrateProxySettings once per
 * protocol. Each call builds an IData record for one alias and, when a user name is set, moves the
 * matching stored password from the password store into that record. After each protocol succeeds,
 * its keys are dropped from one shared Properties object and what remains is written back to
 * server.cnf, so the file loses one protocol's keys at a time.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManager;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Properties;

/**
 * 
 * This class migrates outbound proxy settings.
 * 
 * Legacy proxies specified in server.cnf with watt properties are migrated to
 * proxy server aliases (stored through ISProxyManager in proxy.cnf):
 * 1> create the default proxy alias (see method migrateProxySettings)
 * 2> move the password from the outbound password store into the alias
 * (performed in migrateProxySettings)
 * 3> REMOVE the legacy watt proxy properties from server.cnf (performed in
 * migrate method)
 * 
 */
public class ProxySettingMigrator extends MigrationBase {

    /**
     * Password store handles under which the legacy HTTP, HTTPS and FTP proxy passwords were kept;
     * migrateProxySettings picks one of them by protocol name.
     */
    private static final String HTTP_PASSWD_HANDLE = "wm.is.admin.proxy.http";

    private static final String HTTPS_PASSWD_HANDLE = "wm.is.admin.proxy.secureHttp";

    private static final String FTP_PASSWD_HANDLE = "wm.is.admin.proxy.ftp";

    /**
     * Legacy server.cnf keys are read per protocol, and host and port must both be non-blank for
     * an alias to be created.
     */
    private static final String WATT_HTTP_PROXY_HOST = "watt.net.proxyHost";

    private static final String WATT_HTTP_PROXY_PORT = "watt.net.proxyPort";

    private static final String WATT_HTTP_PROXY_USER = "watt.net.proxyUser";

    private static final String WATT_HTTPS_PROXY_HOST = "watt.net.secureProxyHost";

    private static final String WATT_HTTPS_PROXY_PORT = "watt.net.secureProxyPort";

    private static final String WATT_HTTPS_PROXY_USER = "watt.net.secureProxyUser";

    private static final String WATT_FTP_PROXY_HOST = "watt.net.ftpProxyHost";

    private static final String WATT_FTP_PROXY_PORT = "watt.net.ftpProxyPort";

    private static final String WATT_FTP_PROXY_USER = "watt.net.ftpProxyUser";

    /**
     * Only the FTP block reads this key, and its value becomes the alias's ftpType field.
     */
    private static final String WATT_FTP_PROXY_FTPTYPE = "watt.net.ftpProxyType";

    /**
     * Creates a default proxy alias from old server.cnf proxy settings.
     * Nothing is done if host or port is missing.
     * 
     * @param host
     * @param port
     * @param username
     * @param protocol
     * @param ftpProxyType
     * 
     * @throws Exception
     */
    private void migrateProxySettings(final String host, final String port,
            final String username, final String protocol,
            final String ftpProxyType) throws Exception {
        // A null, empty or whitespace-only host or port ends the method with no alias and no
        // password change. For example, host "proxy1" with port "  " creates nothing, yet the
        // caller still counts it as success and removes the keys.
        if (host == null || host.trim().length() == 0 || port == null
                || port.trim().length() == 0)
            return;
        final IData in = IDataFactory.create();
        final IDataCursor cur = in.getCursor();
        // The alias name comes from a message key per protocol, and any other protocol string
        // leaves it empty. Matching ignores case, so "http" selects the HTTP alias too.
        String alias = "";
        if (protocol.equalsIgnoreCase("HTTP"))
            alias = MigrationUtil.formatMessage("defaultHttpProxyAlias");
        else if (protocol.equalsIgnoreCase("HTTPS"))
            alias = MigrationUtil.formatMessage("defaultHttpsProxyAlias");
        else if (protocol.equalsIgnoreCase("FTP"))
            alias = MigrationUtil.formatMessage("defaultFtpProxyAlias");

        IDataUtil.put(cur, "proxyAlias", alias);
        IDataUtil.put(cur, "host", host);
        IDataUtil.put(cur, "port", port);
        IDataUtil.put(cur, "protocol", protocol);
        // Every migrated alias is marked default and enabled, giving at most one default alias per
        // protocol.
        IDataUtil.put(cur, "isDefault", "Y");
        IDataUtil.put(cur, "status", "Enabled");

        // The HTTP and HTTPS calls pass null here, so only FTP aliases get an ftpType entry.
        if (ftpProxyType != null)
            IDataUtil.put(cur, "ftpType", ftpProxyType);

        // move the stored proxy password from the password manager into the new alias.
        if (username != null && username.trim().length() != 0) {
            WmSecureString passwd = null;
            // The outbound password store must already have been initialized by migrate, which
            // does so before any protocol block runs.
            PasswordManager pm = OutboundPasswordManager.getPasswordManager();
            String handle = null;
            if (protocol.equalsIgnoreCase("HTTP"))
                handle = HTTP_PASSWD_HANDLE;
            else if (protocol.equalsIgnoreCase("HTTPS"))
                handle = HTTPS_PASSWD_HANDLE;
            else if (protocol.equalsIgnoreCase("FTP"))
                handle = FTP_PASSWD_HANDLE;
            // handle stays null only for a protocol outside the three, and migrate never passes
            // one.
            passwd = pm.retrievePassword(handle);
            IDataUtil.put(cur, "username", username);
            // A user name with no stored password still produces a username entry, paired with a
            // null password.
            IDataUtil.put(cur, "password",
                    (passwd != null ? passwd.toString() : null));
            if (passwd != null) {
                // The stored password leaves the outbound store only when one was found; it now
                // travels only inside the alias record.
                pm.removePassword(handle);
            }
        }
        // The cursor is released before the record is wrapped in Values and handed to
        // ISProxyManager under the computed alias name.
        cur.destroy();
        ISProxyManager.createProxyServer(alias, Values.use(in));
    }

    /**
     * Migrates the legacy HTTP, HTTPS and FTP proxy settings configured in
     * server.cnf to proxy server aliases.
     * 
     * For an over-install the source directory is used as the destination.
     * An existing proxy.cnf in the destination is backed up first.
     * 
     * @param inputData
     * 
     */
    public void migrate(IData inputData) throws Exception {
        // hasError decides whether the completion event is added at the end, and any caught
        // protocol failure sets it.
        boolean destProxyCnfExist = false;
        boolean hasError = false;
        try {
            InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
            String srcDir = installationData.getSrcDir();
            String destDir = installationData.getDestDir();

            // On an over-install the source directory replaces the destination, so every config
            // path below points at the single installation being upgraded.
            if (installationData.isOverInstall()) {
                destDir = srcDir;
            } else
                destDir = installationData.getDestDir();

            // Both server.cnf File objects name the same file under destDir/config: properties are
            // read from it and written back to it.
            File srcServerCnfFile = new File(destDir
                    + File.separator + "config"
                    + File.separator + "server.cnf");
            File destProxyCnfFile = new File(destDir
                    + File.separator + "config"
                    + File.separator + "proxy.cnf");

            File destServerCnfFile = new File(destDir
                    + File.separator + "config"
                    + File.separator + "server.cnf");

            // Without server.cnf there is nothing to migrate, so a message is recorded and the
            // method returns before proxy.cnf is touched.
            if (!srcServerCnfFile.exists()){
                MigrationUtil.recordMessage(
                        "configFileDoesnotExist", srcServerCnfFile.getName());
                return;
            }
            // The backup is taken before ISProxyManager.init opens the file, so the earlier
            // proxy.cnf contents are preserved.
            if (destProxyCnfFile.exists())
                MigrationUtil.backup(destProxyCnfFile);

            MigrationUtil.recordMessage("migratingProxyWattProps",
                    new Object[] { srcServerCnfFile.getAbsoluteFile(),
                            destProxyCnfFile.getAbsoluteFile() });

            // configs is one Properties object shared by the three protocol blocks. Each block
            // trims its own keys and saves the whole remaining set.
            Properties configs = MigrationUtil.loadWattProperties(srcServerCnfFile);

            /**
             * initialize ISProxyManager (config/proxy.cnf)
             */
            ISProxyManager.init(destProxyCnfFile);
            MigrationUtil.recordMessage("ISProxyManagerInitialized");

            /**
             * initialize the outbound password store
             */
            OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(
                    destDir, "config"));
            MigrationUtil.recordMessage("OutboundPasswdManagerInitialized");

            /**
             * Steps to create default proxy alias from server.cnf watt entries
             * (HTTP, HTTPS, FTP). Errors during migration are recorded, and
             * migrated entries are removed from server.cnf using
             * MigrationUtil.saveWattProperties
             * 
             */

            String host, port, username;
            // Keys are removed and saved only after migrateProxySettings returns normally. A
            // failed protocol therefore keeps its watt keys in configs, and each later save writes
            // them back to server.cnf.
            try {
                host = configs.getProperty(WATT_HTTP_PROXY_HOST);
                port = configs.getProperty(WATT_HTTP_PROXY_PORT);
                username = configs.getProperty(WATT_HTTP_PROXY_USER);
                migrateProxySettings(host, port, username,
                        "HTTP", null);
                configs.remove(WATT_HTTP_PROXY_HOST);
                configs.remove(WATT_HTTP_PROXY_PORT);
                configs.remove(WATT_HTTP_PROXY_USER);
                MigrationUtil.saveWattProperties(destServerCnfFile, configs);
                MigrationUtil.recordMessage("migrationSuccess",
                        new Object[] { "HTTP",
                                destProxyCnfFile.getAbsoluteFile() });
            } catch (Exception e) {
                // On failure an event is added and the error recorded. continueOnError then
                // decides whether to go on to HTTPS or return, which skips the remaining protocols
                // and the completion event.
                hasError = true;
                MigrationEvent event = new MigrationEvent(
                        migratorBean.getName(), "HTTP",
                        MigrationUtil.formatMessage("errorDuringHttpMigration",
                                new Object[] { e.getLocalizedMessage() }), false, e.getLocalizedMessage(), e);
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError(
                        "errorDuringHttpMigration",
                        new Object[] { e.getLocalizedMessage() }, e);
                boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                if (!continueOnError)
                    return;
            }

            try {
                host = configs.getProperty(WATT_HTTPS_PROXY_HOST);
                port = configs.getProperty(WATT_HTTPS_PROXY_PORT);
                username = configs.getProperty(WATT_HTTPS_PROXY_USER);
                migrateProxySettings(host, port, username,
                        "HTTPS", null);
                configs.remove(WATT_HTTPS_PROXY_HOST);
                configs.remove(WATT_HTTPS_PROXY_PORT);
                configs.remove(WATT_HTTPS_PROXY_USER);
                // This save writes the full remaining set, including any HTTP keys left over from
                // a failed HTTP block.
                MigrationUtil.saveWattProperties(destServerCnfFile, configs);
                MigrationUtil.recordMessage("migrationSuccess",
                        new Object[] { "HTTPS",
                                destProxyCnfFile.getAbsoluteFile() });
            } catch (Exception e) {
                hasError = true;
                MigrationEvent event = new MigrationEvent(
                        migratorBean.getName(), "HTTPS",
                        MigrationUtil.formatMessage(
                                "errorDuringHttpsMigration",
                                new Object[] { e.getLocalizedMessage() }),
                        false, e.getLocalizedMessage(), e);
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError(
                        "errorDuringHttpsMigration",
                        new Object[] { e.getLocalizedMessage() }, e);
                boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                if (!continueOnError)
                    return;
            }

            try {
                host = configs.getProperty(WATT_FTP_PROXY_HOST);
                port = configs.getProperty(WATT_FTP_PROXY_PORT);
                username = configs.getProperty(WATT_FTP_PROXY_USER);
                // FTP is the only protocol that passes an extra field, and its type key is removed
                // along with the other three FTP keys.
                String ftpProxyType = configs.getProperty(WATT_FTP_PROXY_FTPTYPE);
                migrateProxySettings(host, port, username,
                        "FTP", ftpProxyType);
                configs.remove(WATT_FTP_PROXY_HOST);
                configs.remove(WATT_FTP_PROXY_PORT);
                configs.remove(WATT_FTP_PROXY_USER);
                configs.remove(WATT_FTP_PROXY_FTPTYPE);
                MigrationUtil.saveWattProperties(destServerCnfFile, configs);
                MigrationUtil.recordMessage("migrationSuccess",
                        new Object[] { "FTP",
                                destProxyCnfFile.getAbsoluteFile() });
            } catch (Exception e) {
                hasError = true;
                MigrationEvent event = new MigrationEvent(
                        migratorBean.getName(), "FTP",
                        MigrationUtil.formatMessage("errorDuringFtpMigration",
                                new Object[] { e.getLocalizedMessage() }), false,
                        e.getLocalizedMessage(), e);
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError(
                        "errorDuringFtpMigration",
                        new Object[] { e.getLocalizedMessage() }, e);
                boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                if (!continueOnError)
                    return;
            }

            // This message is recorded even when some protocol failed and its keys were left in
            // server.cnf.
            MigrationUtil.recordMessage(
                    "deletedWattProps",
                    new Object[] { destServerCnfFile.getAbsoluteFile() });

            // add an event for end of migration.
            if (!hasError) {
                // The completion event is added only when all three protocol blocks finished
                // without an exception.
                MigrationEvent event = new MigrationEvent(
                        migratorBean.getName(),
                        "Proxy Settings",
                        MigrationUtil.formatMessage("migrationProxyWattPropsCompleted"));
                MigrationApp.addMigrationEvent(event);
            }
        } catch (Exception ex) {
            // The outer catch covers setup failures, such as loading the properties or
            // initializing the proxy manager or password store. It records an event and an error
            // with the exception message and applies the same continueOnError check.
            String errMsg = MigrationUtil.formatMessage("proxySettingMigratorErrDuringMigration",
                    new Object[] { ex.getMessage() });
            MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                    "proxy settings", errMsg, false, ex.getMessage(), ex);
            MigrationUtil.recordError(
                    "proxySettingMigratorErrDuringMigration",
                    new Object[] { ex.getLocalizedMessage() }, ex);
            MigrationApp.addMigrationEvent(event);
            boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
            if (!continueOnError)
                return;
        }
    }
}
