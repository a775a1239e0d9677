package com.wm.security.keystore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The keystore and truststore aliases of the server, read from
 * config/security/keystore/keystores.cnf under the server directory (watt.server.homeDir). Each
 * entry of that IData file is keyed by its alias and holds: type (KEYSTORE or TRUSTSTORE),
 * storeType (JKS, PKCS12, ...), location (a file, relative to the server directory) and
 * passwordHandle (the outbound password handle of the store's password).
 */
public class ISKeyStoresHelper {

    public static final String KEYSTORE = "KEYSTORE";
    public static final String TRUSTSTORE = "TRUSTSTORE";

    private static ISKeyStoresHelper gInstance;

    private File homeDir;
    private IData stores;

    ISKeyStoresHelper(File homeDir) {
        this.homeDir = homeDir;
    }

    public static synchronized ISKeyStoresHelper getInstance() {
        if (gInstance == null)
            gInstance = new ISKeyStoresHelper(new File(System.getProperty("watt.server.homeDir", ".")));
        return gInstance;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getConfigFile() {
        return new File(homeDir, "config" + File.separator + "security" + File.separator + "keystore"
                                 + File.separator + "keystores.cnf");
    }

    /**
     * @return the settings of every alias (an empty IData when there is no settings file)
     */
    public synchronized IData getStores() throws Exception {
        // The file is read once; later edits are not seen by this instance.
        if (stores == null) {
            File f = getConfigFile();
            // A missing file gives an empty IData, so every alias lookup answers null.
            stores = f.exists() ? new IDataXMLCoder().readFromFile(f) : com.wm.data.IDataFactory.create();
        }
        return stores;
    }

    /**
     * @return the settings of the alias, or null
     */
    public IData getStore(String alias) throws Exception {
        IDataCursor c = getStores().getCursor();
        try {
            // A value that is not an IData throws ClassCastException.
            return c.first(alias) ? (IData) c.getValue() : null;
        } finally {
            c.destroy();
        }
    }

    private String[] list(String type) throws Exception {
        ArrayList names = new ArrayList();
        IDataCursor c = getStores().getCursor();
        while (c.next()) {
            IDataCursor s = ((IData) c.getValue()).getCursor();
            // Type matches ignore case; entries without a type are in neither list.
            if (s.first("type") && type.equalsIgnoreCase((String) s.getValue())) names.add(c.getKey());
            s.destroy();
        }
        c.destroy();
        // Sorted alphabetically so callers get the same order every time.
        Collections.sort(names);
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String[] listTrustStoreNames() throws Exception {
        return list(TRUSTSTORE);
    }

    public String[] listKeyStoreNames() throws Exception {
        return list(KEYSTORE);
    }
}
