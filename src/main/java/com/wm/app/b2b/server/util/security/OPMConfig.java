/*
 * Reads and writes the outbound password manager settings in one properties file under a given
 * configuration directory. The constructor fixes the file. asPassManConfig parses it through
 * ConfigProps into a PassManConfig, and savePassManConfig flattens a PassManConfig into prefixed
 * properties, logs what differs from the file, then overwrites the file.
 */
package com.wm.app.b2b.server.util.security;

import com.wm.app.passman.PassManConfig;
import com.wm.data.IData;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The outbound password manager settings of a configuration directory, kept in its
 * configPassman.cnf (the properties ConfigProps reads).
 */
public class OPMConfig {

    public static final String CONFIG_FILE = "configPassman.cnf";

    private static final String MSG_BUNDLE = "com.wm.resources.B2BServMsgBundle";

    private File file;

    public OPMConfig(File configDir) throws PasswordManagerException {
        if (configDir == null) {
            throw new PasswordManagerException(JournalLogger.getComponentId(14) + ".14.35", MSG_BUNDLE,
                                               "OutboundPasswordManager configuration directory cannot be null");
        }
        file = new File(configDir, CONFIG_FILE);
    }

    /**
     * @return the settings of the file; a missing file gives the default settings
     */
    public PassManConfig asPassManConfig() throws PasswordManagerException {
        try {
            // A missing file is passed as null, so ConfigProps supplies the defaults; any read or
            // parse failure is wrapped.
            IData data = ConfigProps.dataFromPropsFile(file.exists() ? file : null);
            return new PassManConfig(data);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    /**
     * Writes the settings back to the file, logging each one that changed.
     */
    public void savePassManConfig(PassManConfig config) throws PasswordManagerException {
        Properties props = new Properties();
        // Each map entry becomes prefix + key, for example "master.password.field." + "timeout";
        // entries with a null value are dropped.
        putFields(props, "outbound.password.store.field.", config.getDataStoreParams());
        putFields(props, "master.password.field.", config.getMasterPasswordParams());
        // This is false only when the master password class name ends with "LoginMasterPassword".
        props.setProperty("master.password.storeInFile",
                          String.valueOf(!config.getMasterPasswordClass().endsWith("LoginMasterPassword")));
        if (config.getDefaultEncryptorCode() != null)
            props.setProperty("default.encryptor", config.getDefaultEncryptorCode());
        try {
            // The stored file is read before it is overwritten, so changes are logged against what
            // was on disk.
            PassManConfig old = asPassManConfig();
            logChange("DataStoreParams", old.getDataStoreParams(), config.getDataStoreParams());
            logChange("MasterPasswordClass", old.getMasterPasswordClass(), config.getMasterPasswordClass());
            logChange("MasterPwParams", old.getMasterPasswordParams(), config.getMasterPasswordParams());
            // The file is truncated and rewritten whole; keys that are not in props are lost.
            OutputStream out = new FileOutputStream(file);
            try {
                props.store(out, "Outbound password manager");
            } finally {
                out.close();
            }
        } catch (PasswordManagerException e) {
            // Rethrown as it is, so it is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    private static void putFields(Properties props, String prefix, Map params) {
        for (Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() != null) props.setProperty(prefix + e.getKey(), e.getValue().toString());
        }
    }

    private static void logChange(String name, Object oldVal, Object newVal) {
        // Maps are copied into TreeMaps so the logged values list their keys in sorted order.
        Object o = oldVal instanceof Map ? new TreeMap((Map) oldVal) : oldVal;
        Object n = newVal instanceof Map ? new TreeMap((Map) newVal) : newVal;
        // A change from null to a value is logged; both null logs nothing.
        if (o == null ? n != null : !o.equals(n))
            JournalLogger.logInfo(36, 14, name, o, n);
    }
}
