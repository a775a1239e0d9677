/*
 * Cleans up a migrated server installation. It removes two obsolete config files, handles
 * is_jaas.cnf and deletes update jars built for a product version outside 8.2. It also strips a
 * fixed set of properties from config/server.cnf and drops the JDBC login timeout and client SSL
 * session caching settings when their values fall outside what is kept. migrate takes the
 * destination directory from the installation data and runs the property cleanup only when no
 * earlier migration event failed. It then runs the file, login-timeout and SSL steps in that
 * order. Each step reports through MigrationUtil messages and MigrationApp's shared event list,
 * and an IOException ends a step early only when MigrationUtil.continueOnError refuses to
 * continue.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.util.SortedPropertiesWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Migration step whose only public entry point is migrate; the private helpers each take the
 * destination directory and the migrator name used to tag recorded events, and all but
 * deleteUpdateJars return false only when an IOException occurred and continuing was refused.
 */
public class CleanupDataMigrator extends MigrationBase
{

    /**
     * Holds a list of setting names that the code treats as joined by semicolons;
     * cleanupProperties removes watt.server.enablePG from this list as well as the property
     * itself.
     */
    private static final String SERVER_CNF_EXTENDED_KEY =
                                                     "watt.server.extendedSettingsList";

    // Deletes update jars whose update.cnf names a product version other than 8.2
    private void deleteUpdateJars(File isDir, String migratorName) {
        File updatesDir = DirectoryProvider.getUpdatesDir(isDir);
        // listFiles returns null when the updates directory is missing or is not a directory, so
        // the null check makes a missing directory a no-op.
        File[] updatesFiles = updatesDir.listFiles();
        if (updatesFiles != null) {
            for (File f : updatesFiles) {
                // Starts false so that any file that cannot be opened as a jar, has no update.cnf,
                // or has no updateProductVersion is left in place.
                boolean deleteJar = false;
                try {
                    // A file that is not a valid jar makes this constructor throw; the empty catch
                    // below swallows it, so such files are never deleted and never reported.
                    JarFile jarFile = new JarFile(f);
                    JarEntry updateCnf = jarFile.getJarEntry("update.cnf");
                    if (updateCnf != null) {
                        Properties prop = new Properties();
                        prop.load(jarFile.getInputStream(updateCnf));
                        String version = prop.getProperty("updateProductVersion");
                        // Only a present version with another prefix triggers deletion, for
                        // example 8.2.1 is kept while 9.0 is deleted.
                        if ((version != null) && (!version.startsWith("8.2"))) {
                            deleteJar = true;
                        }
                    }
                    // The jar is closed before the delete further down, which matters on platforms
                    // where an open file cannot be deleted.
                    jarFile.close();
                }
                catch (Exception ex) {}

                if (deleteJar) {
                    // The relative name is taken before the delete so the message and the event
                    // can still name the file.
                    String relativeFileName =
                        MigrationUtil.getRelativeFileName(isDir, f);
                    // Only a successful delete is recorded; a failed delete leaves the jar and
                    // produces no message or event.
                    if (f.delete()) {
                        MigrationUtil.recordMessage("cleanupMigratorDeletingFileSuccessMsg",
                                                    relativeFileName);
                        MigrationEvent event =
                            new MigrationEvent(migratorName, relativeFileName,
                                               MigrationUtil.formatMessage("cleanupMigratorDeletingFileSuccessMsg",
                                                                           relativeFileName));
                        MigrationApp.addMigrationEvent(event);
                    }
                }
            }
        }
    }

    /**
     * Deletes the listed files after backing them up, handles is_jaas.cnf, then prunes update
     * jars. Returns false as soon as a backup fails and continueOnError refuses; otherwise true.
     */
    private boolean cleanupFiles(File isDir, String migratorName) {
        // Paths are relative to the installation directory passed in as isDir.
        List<String> files = new ArrayList<String>();
        files.add("config/codegen.cnf");
        files.add("config/auditing/transient.sql.errors.xml");

        for (String fileName : files) {
            File f = new File(isDir, fileName);
            String relativeFileName =
                MigrationUtil.getRelativeFileName(isDir, f);
            // The backup is attempted only for an existing file, while the delete further down
            // runs either way; for a missing file delete returns false, so nothing is recorded.
            if (f.exists()) {
                try {
                    MigrationUtil.backup(f);
                } catch (IOException ex) {
                    MigrationEvent event =
                        new MigrationEvent(migratorName, relativeFileName,
                                           MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration",
                                                                       new Object[] {
                                                                           relativeFileName,
                                                                           ex.getLocalizedMessage() }
                                                                       ),
                                           false,
                                           ex.getLocalizedMessage(),
                                           ex);
                    MigrationApp.addMigrationEvent(event);
                    MigrationUtil.recordError("cleanupMigrationErrDuringMigration",
                                              new Object[] { relativeFileName,
                                                             ex.getLocalizedMessage() },
                                              ex);
                    // The decision to go on is made from the exception's message alone; when it
                    // allows continuing, the file is still deleted even though its backup failed.
                    boolean continueOnError =
                        MigrationUtil.continueOnError(ex.getLocalizedMessage());
                    if (!continueOnError) {
                        return false;
                    }
                }
            }
            // Reached after a successful backup or an allowed backup failure, so a file is removed
            // only once its backup has been attempted.
            if (f.delete()) {
                MigrationUtil.recordMessage("cleanupMigratorDeletingFileSuccessMsg",
                                            relativeFileName);
                MigrationEvent event =
                    new MigrationEvent(migratorName, relativeFileName,
                                       MigrationUtil.formatMessage("cleanupMigratorDeletingFileSuccessMsg",
                                                                   relativeFileName));
                MigrationApp.addMigrationEvent(event);
            }
        }
        // Uses the two-argument backup overload with the copy under the migrate directory and the
        // copy under the config directory; a failure is handled like the file backup failures
        // above.
        String jaasFileName = "is_jaas.cnf";
        File configDir = DirectoryProvider.getConfigDir(isDir);
        File jaasFile = new File(configDir, jaasFileName);
        File defaultJaasFile =
            new File(DirectoryProvider.getMigrateDir(isDir), jaasFileName);
        try {
            MigrationUtil.backup(defaultJaasFile, jaasFile);
        } catch (IOException ex) {
            // The relative name is computed only on failure, since the success path records
            // nothing for this file.
            String relativeFileName =
                MigrationUtil.getRelativeFileName(isDir, jaasFile);
            MigrationEvent event =
                new MigrationEvent(migratorName, relativeFileName,
                                   MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration",
                                                               new Object[] {
                                                                   relativeFileName,
                                                                   ex.getLocalizedMessage() }
                                                               ),
                                   false,
                                   ex.getLocalizedMessage(),
                                   ex);
            MigrationApp.addMigrationEvent(event);
            MigrationUtil.recordError("cleanupMigrationErrDuringMigration",
                                      new Object[] { relativeFileName,
                                                     ex.getLocalizedMessage() },
                                      ex);
            boolean continueOnError =
                MigrationUtil.continueOnError(ex.getLocalizedMessage());
            if (!continueOnError) {
                return false;
            }
        }
        
        // Runs only if neither earlier failure returned false; its own errors are swallowed, so it
        // never changes the result.
        deleteUpdateJars(isDir, migratorName);
        
        return true;
    }


    /**
     * Removes listed property names from each mapped config file and rewrites the file only when
     * something changed. Returns false when reading or writing fails and continuing is refused.
     */
    private boolean cleanupProperties(File isDir, String migratorName) throws MigrationException {
        // Cleanup is done only of the server.cnf files for now.
        Map<String, List<String>> properties =
            new HashMap<String, List<String>>();
        // Names removed outright from server.cnf, matched exactly and case-sensitively as
        // Properties keys.
        List<String> serverCnfProperties = new ArrayList<String>();
        serverCnfProperties.add("watt.server.auditGuaranteed");
        serverCnfProperties.add("watt.server.auditRetryCount");
        serverCnfProperties.add("watt.server.auditSync");
        serverCnfProperties.add("watt.server.enablePG");
        serverCnfProperties.add("watt.server.jdbc.derbyISI");
        serverCnfProperties.add("watt.server.jdbc.extendedDerby");
        serverCnfProperties.add("watt.server.oldkey");
        serverCnfProperties.add("watt.security.caCert");
        serverCnfProperties.add("watt.security.CADir");
        serverCnfProperties.add("watt.security.privateKey");
        serverCnfProperties.add("watt.security.signedCert");
        serverCnfProperties.add("watt.server.wsdl.ACLSet");
        serverCnfProperties.add("watt.server.logRotate");
        serverCnfProperties.add("watt.server.logRotateInterval");
        serverCnfProperties.add("watt.useCookies");
        serverCnfProperties.add("watt.tx.syncWrites");
        properties.put("config/server.cnf", serverCnfProperties);
        // The map holds a single entry, so this loop runs once, for config/server.cnf.
        Iterator<String> keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            // Declared outside the try so the catch block can name the file in its error event.
            String fileName = null;
            String relativeFileName = null;
            try {
                fileName = keys.next();
                File confFile = new File(isDir, fileName);
                relativeFileName =
                        MigrationUtil.getRelativeFileName(isDir, confFile);
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg",
                                            relativeFileName);
                Properties props = new Properties();
                // A missing server.cnf throws FileNotFoundException here, which the IOException
                // handler below reports.
                FileInputStream inStream = new FileInputStream(confFile);
                props.load(inStream);
                inStream.close();
                List<String> deleteProps = properties.get(fileName);
                boolean deletedProps = false;
                for (String property : deleteProps) {
                    // Properties.remove returns the previous value, so deletedProps turns true
                    // only if at least one listed key was actually present.
                    if (props.remove(property) != null) { // if not null, removed ok
                        deletedProps = true;
                    }
                }
                
                // Remove "watt.server.enablePG" from watt.server.extendedSettingsList
                String extendedList =
                    props.getProperty(SERVER_CNF_EXTENDED_KEY);
                // The entry with its trailing semicolon is removed first, so a middle entry leaves
                // no doubled separator. For example, a;watt.server.enablePG;b becomes a;b, and a
                // final entry in a;watt.server.enablePG leaves a;.
                if (extendedList != null &&
                    extendedList.contains("watt.server.enablePG")) {
                    extendedList =
                            extendedList.replace("watt.server.enablePG;", "");
                    extendedList =
                            extendedList.replace("watt.server.enablePG", "");
                    props.setProperty(SERVER_CNF_EXTENDED_KEY, extendedList);
                    // A change to the list alone is enough to make the file be rewritten.
                    deletedProps = true;
                }
                
                // The backup is taken only when the file will be rewritten, so an unchanged file
                // gets neither a backup nor an event.
                if (deletedProps) {
                    MigrationUtil.backup(confFile);
                    FileOutputStream svrcnfOs =
                        new FileOutputStream(confFile);
                    // The whole in-memory property set, minus the removed keys, replaces the file
                    // content along with a fixed header comment.
                    SortedPropertiesWriter spw =
                        new SortedPropertiesWriter(props);
                    spw.store(svrcnfOs,
                              "webMethods Integration Server Configuration");
                    svrcnfOs.close();
                    MigrationUtil.recordMessage("cleanupMigratorCleaningFileSuccessMsg",
                                                relativeFileName);
                    MigrationEvent event =
                        new MigrationEvent(migratorName, relativeFileName,
                                           MigrationUtil.formatMessage("cleanupMigratorCleaningFileSuccessMsg",
                                                                       relativeFileName));
                    MigrationApp.addMigrationEvent(event);
                }
                else {
                    // Only a message is recorded here; no event is added for an unchanged file.
                    MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg",
                                                relativeFileName);
                }
            } catch (IOException ex) {
                MigrationEvent event =
                    new MigrationEvent(migratorName, relativeFileName,
                                       MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration",
                                                                   new Object[] {
                                                                       relativeFileName,
                                                                       ex.getLocalizedMessage() }
                                                                   ),
                                       false,
                                       ex.getLocalizedMessage(),
                                       ex);
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError("cleanupMigrationErrDuringMigration",
                                          new Object[] { relativeFileName,
                                                         ex.getLocalizedMessage() },
                                          ex);
                // When continuing is allowed, the loop moves on to the next mapped file, which
                // with the single entry means the method returns true.
                boolean continueOnError =
                    MigrationUtil.continueOnError(ex.getLocalizedMessage());
                if (!continueOnError) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Reads each mapped config file and, for each listed property whose stored value equals the
     * listed value, records an error naming the file, property and value. It never changes the
     * file and returns false only on an IOException when continuing is refused.
     */
    private boolean checkProperties(File isDir, String migratorName) throws MigrationException {
        // We do not want to change these settings. We want to leave them as is.
        Map<String, Map<String, String>> properties =
            new HashMap<String, Map<String, String>>();
        // Maps a property name to the value that triggers the report.
        Map<String, String> serverCnfProperties =
            new HashMap<String, String>();
        serverCnfProperties.put("watt.server.xml.ncname.encode.backward.compatibility",
                                "true");
        properties.put("config/server.cnf", serverCnfProperties);
        Iterator<String> keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            String fileName = null;
            String relativeFileName = null;
            try {
                fileName = keys.next();
                File confFile = new File(isDir, fileName);
                relativeFileName =
                        MigrationUtil.getRelativeFileName(isDir, confFile);
                Properties props = new Properties();
                FileInputStream inStream = new FileInputStream(confFile);
                props.load(inStream);
                inStream.close();
                Map<String, String> checkProps = properties.get(fileName);
                Iterator iter = checkProps.keySet().iterator();
                while (iter.hasNext()) {
                    String property = (String)iter.next();
                    String value = checkProps.get(property);
                    String storedValue = (String)props.get(property);
                    // The comparison is exact and case-sensitive: a stored true is reported, while
                    // TRUE or an absent key is not.
                    if (storedValue != null && storedValue.equals(value)) {
                        Object[] args =
                        { fileName, property, storedValue };

                        MigrationUtil.recordError("cleanupMigratorPropertyExistsMsg", args);
                    }

                }

            } catch (IOException ex) {
                MigrationEvent event =
                    new MigrationEvent(migratorName, relativeFileName,
                                       MigrationUtil.formatMessage("cleanupMigrationErrDuringPropertyExists",
                                                                   new Object[] {
                                                                       relativeFileName,
                                                                       ex.getLocalizedMessage() }
                                                                   ),
                                       false,
                                       ex.getLocalizedMessage(),
                                       ex);
                // Unlike the other steps, this reports with the PropertyExists message key, so a
                // read failure here is distinguishable in the record.
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError("cleanupMigrationErrDuringPropertyExists",
                                          new Object[] { relativeFileName,
                                                         ex.getLocalizedMessage() },
                                          ex);
                boolean continueOnError =
                    MigrationUtil.continueOnError(ex.getLocalizedMessage());
                if (!continueOnError) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Decides whether server.cnf keeps watt.server.jdbc.loginTimeout: only an integer from 1 to 60
     * other than the listed special case survives. The file is rewritten only when the key is
     * actually removed.
     */
    private boolean changeLoginTimeout(File isDir, String migratorName) throws MigrationException {
        String property = "watt.server.jdbc.loginTimeout";
        String relativeFileName = null;
        try {
            File confFile = new File(isDir, "config/server.cnf");
            relativeFileName =
                    MigrationUtil.getRelativeFileName(isDir, confFile);
            MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg",
                                        relativeFileName);
            Properties props = new Properties();
            FileInputStream inStream = new FileInputStream(confFile);
            props.load(inStream);
            inStream.close();
            // Set only when the key existed and was removed, which is the sole trigger for the
            // backup and rewrite.
            boolean deletedProps = false;

            String value = props.getProperty("watt.server.jdbc.loginTimeout");
            boolean removeProperty = false;

            // Worked cases: 600 is removed, 30 is kept, 0, -5 and 120 are removed, a non-number
            // such as abc is removed, and a missing key marks removal but nothing is written.
            if (value != null) {
                if (value.equals("600")) {
                    removeProperty = true;
                } else {
                    try {
                        // parseInt accepts no surrounding spaces, so a value that keeps trailing
                        // spaces after Properties.load fails to parse and is removed.
                        int timeout = Integer.parseInt(value);
                        if (timeout <= 0 || timeout > 60) {
                            removeProperty = true;
                        }
                    }catch (NumberFormatException e) {
                        removeProperty = true;
                    }
                }
            } else {
                // Marking removal for an absent key is harmless, because remove returns null and
                // deletedProps stays false.
                removeProperty = true;
            }

            if (removeProperty) {
                if  (props.remove("watt.server.jdbc.loginTimeout") != null) {
                    deletedProps = true;
                }                
            }         

            // Follows the same backup, sorted-writer rewrite and event sequence as
            // cleanupProperties.
            if (deletedProps) {
                MigrationUtil.backup(confFile);
                FileOutputStream svrcnfOs =
                    new FileOutputStream(confFile);
                SortedPropertiesWriter spw =
                    new SortedPropertiesWriter(props);
                spw.store(svrcnfOs,
                          "webMethods Integration Server Configuration");
                svrcnfOs.close();
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileSuccessMsg",
                                            relativeFileName);
                MigrationEvent event =
                    new MigrationEvent(migratorName, relativeFileName,
                                       MigrationUtil.formatMessage("cleanupMigratorCleaningFileSuccessMsg",
                                                                   relativeFileName));
                MigrationApp.addMigrationEvent(event);
            }
            else {
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg",
                                            relativeFileName);
            }
        } catch (IOException ex) {
            MigrationEvent event =
                new MigrationEvent(migratorName, relativeFileName,
                                   MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration",
                                                               new Object[] {
                                                                   relativeFileName,
                                                                   ex.getLocalizedMessage() }
                                                               ),
                                   false,
                                   ex.getLocalizedMessage(),
                                   ex);
            MigrationApp.addMigrationEvent(event);
            MigrationUtil.recordError("cleanupMigrationErrDuringMigration",
                                      new Object[] { relativeFileName,
                                                     ex.getLocalizedMessage() },
                                      ex);
            // On an allowed failure the method returns true, so migrate cannot tell it apart from
            // success.
            boolean continueOnError =
                MigrationUtil.continueOnError(ex.getLocalizedMessage());
            if (!continueOnError) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Decides whether server.cnf keeps watt.security.ssl.cacheClientSessions and rewrites the file
     * only when the key is removed.
     */
    private boolean disableClientSSLSession(File isDir, String migratorName) throws MigrationException {
        String property = "watt.security.ssl.cacheClientSessions";
        String relativeFileName = null;
        try {
            File confFile = new File(isDir, "config/server.cnf");
            relativeFileName =
                    MigrationUtil.getRelativeFileName(isDir, confFile);
            MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg",
                                        relativeFileName);
            Properties props = new Properties();
            FileInputStream inStream = new FileInputStream(confFile);
            props.load(inStream);
            inStream.close();
            boolean deletedProps = false;

            String value = props.getProperty("watt.security.ssl.cacheClientSessions");
            // Starts true so that every value except a case-insensitive false is dropped.
            boolean removeProperty = true;

            // keep the property only if it is set to false; otherwise remove it
            if ("false".equalsIgnoreCase(value)) {
                removeProperty = false;
            }

            // Worked cases: false or FALSE is kept, true or yes is removed, and a missing key
            // leaves the file untouched because remove returns null.
            if (removeProperty) {
                if  (props.remove("watt.security.ssl.cacheClientSessions") != null) {
                    deletedProps = true;
                }                
            }         

            // Follows the same backup-then-rewrite order as the other property steps, so the
            // backup always holds the content from before the removal.
            if (deletedProps) {
                MigrationUtil.backup(confFile);
                FileOutputStream svrcnfOs =
                    new FileOutputStream(confFile);
                SortedPropertiesWriter spw =
                    new SortedPropertiesWriter(props);
                spw.store(svrcnfOs,
                          "webMethods Integration Server Configuration");
                svrcnfOs.close();
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileSuccessMsg",
                                            relativeFileName);
                MigrationEvent event =
                    new MigrationEvent(migratorName, relativeFileName,
                                       MigrationUtil.formatMessage("cleanupMigratorCleaningFileSuccessMsg",
                                                                   relativeFileName));
                MigrationApp.addMigrationEvent(event);
            }
            else {
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg",
                                            relativeFileName);
            }
        } catch (IOException ex) {
            MigrationEvent event =
                new MigrationEvent(migratorName, relativeFileName,
                                   MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration",
                                                               new Object[] {
                                                                   relativeFileName,
                                                                   ex.getLocalizedMessage() }
                                                               ),
                                   false,
                                   ex.getLocalizedMessage(),
                                   ex);
            MigrationApp.addMigrationEvent(event);
            MigrationUtil.recordError("cleanupMigrationErrDuringMigration",
                                      new Object[] { relativeFileName,
                                                     ex.getLocalizedMessage() },
                                      ex);
            boolean continueOnError =
                MigrationUtil.continueOnError(ex.getLocalizedMessage());
            if (!continueOnError) {
                return false;
            }
        }

        return true;
    }

    /**
     * Entry point for this step: reads the destination directory, then runs the cleanup helpers
     * against it using this migrator's name for every event.
     */
    public void migrate(IData inputData) throws MigrationException {
        // The destination directory comes from the installation data held by the user feedback
        // provider, not from inputData.
        InstallationData installationData =
            MigrationApp.getUserFeedbackProvider().getInstallationData();
        String destDir = installationData.getDestDir();
        File destISDir = new File(destDir);
        
        // This is the shared event list filled by earlier migrators; events added by this class
        // are appended only after the scan, so they do not affect the check.
        List<MigrationEvent> events = MigrationApp.getMigrationEvents();
        boolean hasError = false;
        // One unsuccessful event is enough to set hasError, so the scan stops at the first
        // failure.
        for (MigrationEvent event : events) {
            if (!event.isSuccessful()) {
                hasError = true;
                break;
            }
        }
        
        // The server.cnf property removal is skipped whenever any earlier migration event failed.
        if (!hasError) {
            cleanupProperties(destISDir, migratorBean.getName());
        }
        // File cleanup, login timeout and SSL session steps run whether or not earlier events
        // failed; each runs regardless of the boolean the previous one returned.
        cleanupFiles(destISDir, migratorBean.getName());
        changeLoginTimeout(destISDir, migratorBean.getName());
        disableClientSSLSession(destISDir, migratorBean.getName());
    }
}
