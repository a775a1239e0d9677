package com.wm.security.keystore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Opens the keystores and truststores named by their aliases (see ISKeyStoresHelper), with the
 * passwords kept in the outbound password store.
 */
public class ISKeyStoreManager {

    /**
     * Created on the first getInstance and kept after that.
     */
    private static ISKeyStoreManager gInstance;

    /** True once loadAllStores has opened every configured store. */
    public boolean isStoresLoaded = false;

    /**
     * Opened stores by alias; a store is read from disk once and is not reloaded, so later file
     * changes are not seen.
     */
    private HashMap stores = new HashMap();

    public static synchronized ISKeyStoreManager getInstance() {
        if (gInstance == null) gInstance = new ISKeyStoreManager();
        return gInstance;
    }

    private static String get(IData data, String key) {
        IDataCursor c = data.getCursor();
        try {
            // A value that is not a String throws ClassCastException.
            return c.first(key) ? (String) c.getValue() : null;
        } finally {
            c.destroy();
        }
    }

    private static char[] password(IData conf) throws Exception {
        String handle = get(conf, "passwordHandle");
        PasswordManager pm = OutboundPasswordStore.getStore();
        // Null when there is no handle or no password manager; the store is then opened with a
        // null password.
        if (handle == null || pm == null) return null;
        WmSecureString pw = pm.retrievePassword(handle);
        return pw == null ? null : pw.toCharArray();
    }

    /**
     * @return the opened store of the alias
     * @throws Exception when the alias is unknown or the store cannot be opened
     */
    public synchronized KeyStore getKeyStore(String alias) throws Exception {
        KeyStore ks = (KeyStore) stores.get(alias);
        if (ks != null) return ks;
        ISKeyStoresHelper helper = ISKeyStoresHelper.getInstance();
        IData conf = helper.getStore(alias);
        if (conf == null) throw new Exception("No keystore alias " + alias);
        String type = get(conf, "storeType");
        // Without storeType the JVM's default keystore type is used.
        ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        File f = new File(get(conf, "location"));
        // Relative locations resolve against the server directory, not the working directory.
        if (!f.isAbsolute()) f = new File(helper.getHomeDir(), f.getPath());
        InputStream in = new FileInputStream(f);
        try {
            // A failed load throws before the put, so nothing is cached and the next call tries
            // again.
            ks.load(in, password(conf));
        } finally {
            in.close();
        }
        stores.put(alias, ks);
        return ks;
    }

    public synchronized void loadAllStores() throws Exception {
        IDataCursor c = ISKeyStoresHelper.getInstance().getStores().getCursor();
        while (c.next()) getKeyStore(c.getKey());
        c.destroy();
        isStoresLoaded = true;
    }

    /**
     * @return the certificate of the entry in the store, or null when the entry is not there
     */
    public Certificate getCertifcate(String storeAlias, String certAlias) throws Exception {
        // An unknown store alias throws; an unknown certificate alias gives null.
        return getKeyStore(storeAlias).getCertificate(certAlias);
    }

    /**
     * @return the private key entry, opened with the store's password
     */
    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String storeAlias, String keyAlias) throws Exception {
        IData conf = ISKeyStoresHelper.getInstance().getStore(storeAlias);
        // The key is opened with the store's own password, so a key kept under another password
        // fails here.
        char[] pw = conf == null ? null : password(conf);
        // Null when the alias is absent; an entry that is not a private key entry throws
        // ClassCastException.
        return (KeyStore.PrivateKeyEntry) getKeyStore(storeAlias).getEntry(keyAlias, new KeyStore.PasswordProtection(pw));
    }

    /**
     * @return the store's name (keyStoreName) and its certificate entry aliases (certficateAliases)
     */
    public IData getTrustStoreAsIData(String alias) throws Exception {
        KeyStore ks = getKeyStore(alias);
        ArrayList names = new ArrayList();
        for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
            String a = (String) e.nextElement();
            if (ks.isCertificateEntry(a)) names.add(a);
        }
        // Sorted, so the order does not depend on how the keystore enumerates its aliases.
        Collections.sort(names);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        c.insertAfter("keyStoreName", alias);
        c.insertAfter("certficateAliases", names.toArray(new String[names.size()]));
        c.destroy();
        return out;
    }
}
