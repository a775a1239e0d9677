/*
 * Holds the password manager settings, each starting at a built-in default, and converts them to
 * and from IData. The IData constructor reads the same keys that dump writes, with nested
 * parameter maps going through toMap on the way in and toData on the way out. The getters return
 * the live fields, and the setters keep the given maps themselves, so later changes to either map
 * reach this object.
 */
package com.wm.app.passman;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a password manager: the class and parameters of its data store (where the
 * encrypted passwords are kept) and of its master password (where the key comes from), and the
 * code of the default encryptor.
 */
public class PassManConfig {

    /**
     * These are used when the settings name no class or encryptor of their own; the IData
     * constructor and the setters may replace them, even with null.
     */
    public static final String DEFAULT_DATASTORE_CLASS = "com.wm.app.passman.datastore.FileDataStore";
    public static final String DEFAULT_MPW_CLASS = "com.wm.app.passman.masterpw.EntrustMasterPassword";
    public static final String DEFAULT_ENCRYPTOR = "AES";

    private String dataStoreClass = DEFAULT_DATASTORE_CLASS;
    /**
     * This is never null: the constructor's toMap and setDataStore both put an empty map in place
     * of a missing one.
     */
    private Map dataStoreParams = new HashMap();
    private String masterPasswordClass = DEFAULT_MPW_CLASS;
    private Map masterPasswordParams = new HashMap();
    private String defaultEncryptorCode = DEFAULT_ENCRYPTOR;

    public PassManConfig() {
    }

    /**
     * Reads the IData form of the settings: DataStoreClass, DataStoreParams, MasterPasswordClass,
     * MasterPwParams and EncryptorInfo/DefaultEncryptorCode, each optional.
     */
    public PassManConfig(IData data) {
        // A null IData leaves every default in place. Likewise each key below is read only when
        // present, and a value of the wrong type fails with ClassCastException.
        if (data == null) return;
        IDataCursor c = data.getCursor();
        if (c.first("DataStoreClass")) dataStoreClass = (String) c.getValue();
        if (c.first("DataStoreParams")) dataStoreParams = toMap((IData) c.getValue());
        if (c.first("MasterPasswordClass")) masterPasswordClass = (String) c.getValue();
        if (c.first("MasterPwParams")) masterPasswordParams = toMap((IData) c.getValue());
        if (c.first("EncryptorInfo")) {
            IData enc = (IData) c.getValue();
            IDataCursor ec = enc.getCursor();
            if (ec.first("DefaultEncryptorCode")) defaultEncryptorCode = (String) ec.getValue();
            ec.destroy();
        }
        c.destroy();
    }

    private static Map toMap(IData data) {
        Map map = new HashMap();
        // A null IData gives an empty map, so a key present with a null value still yields
        // non-null params.
        if (data == null) return map;
        IDataCursor c = data.getCursor();
        while (c.next()) map.put(c.getKey(), c.getValue());
        c.destroy();
        return map;
    }

    private static IData toData(Map map) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        // Sorting the keys through a TreeSet makes dump write parameters in name order, so {port,
        // host} comes out as host, then port. Every key must be a non-null String.
        Object[] keys = new java.util.TreeSet(map.keySet()).toArray();
        for (int i = 0; i < keys.length; i++) c.insertAfter((String) keys[i], map.get(keys[i]));
        c.destroy();
        return data;
    }

    public String getDataStoreClass() {
        return dataStoreClass;
    }

    public Map getDataStoreParams() {
        return dataStoreParams;
    }

    public void setDataStore(String className, Map params) {
        dataStoreClass = className;
        dataStoreParams = params == null ? new HashMap() : params;
    }

    public String getMasterPasswordClass() {
        return masterPasswordClass;
    }

    public Map getMasterPasswordParams() {
        return masterPasswordParams;
    }

    public void setMasterPassword(String className, Map params) {
        masterPasswordClass = className;
        masterPasswordParams = params == null ? new HashMap() : params;
    }

    public String getDefaultEncryptorCode() {
        return defaultEncryptorCode;
    }

    public void setDefaultEncryptorCode(String code) {
        defaultEncryptorCode = code;
    }

    /**
     * Copies the settings into the given IData, in the form the IData constructor reads.
     */
    public void dump(IData out) {
        IDataCursor c = out.getCursor();
        // Moving to the end appends after any keys already in out. insertAfter adds rather than
        // replaces, so a second dump into the same IData leaves duplicates, and the constructor's
        // first() then reads the earliest.
        c.last();
        c.insertAfter("DataStoreClass", dataStoreClass);
        c.insertAfter("DataStoreParams", toData(dataStoreParams));
        c.insertAfter("MasterPasswordClass", masterPasswordClass);
        c.insertAfter("MasterPwParams", toData(masterPasswordParams));
        IData enc = IDataFactory.create();
        IDataCursor ec = enc.getCursor();
        ec.insertAfter("DefaultEncryptorCode", defaultEncryptorCode);
        ec.destroy();
        c.insertAfter("EncryptorInfo", enc);
        c.destroy();
    }
}
