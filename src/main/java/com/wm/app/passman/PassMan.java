/*
 * Keeps outbound passwords in a Properties map loaded from a file data store, each under "h." plus
 * its handle as the encryptor code, a colon, and Base64 of a random 16-byte IV followed by AES/CBC
 * ciphertext. The AES key comes from PBKDF2 over the master password and a per-store salt kept in
 * the same map, and an encrypted check text tells whether a master password is the right one.
 * Storing and retrieving a password both pass through currentKey, which also sets up a store that
 * has no check value yet. Changes go to the shared map under the object's lock and are written
 * back with store.save.
 */
package com.wm.app.passman;

import com.wm.app.passman.datastore.FileDataStore;
import com.wm.app.passman.masterpw.MasterPassword;
import com.wm.app.passman.resources.PassManExceptionBundle;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;
import com.wm.util.security.WmSecureString;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The outbound password manager: keeps passwords under handles, each encrypted with a key made
 * from the master password. The store also holds a check value of the master password, the date
 * it was last changed and its expiration interval in days (-1: never expires).
 */
public class PassMan implements PasswordManager {

    /**
     * Passed with every PasswordManagerException so its message can be looked up under the
     * exception's key.
     */
    public static final String BUNDLE = "com.wm.app.passman.resources.PassManExceptionBundle";

    /** Master password states. */
    public static final int MPW_ACTIVE = 0;
    public static final int MPW_EXPIRED = 1;
    public static final int MPW_EXPIRES_SOON = 2;
    public static final int MPW_INVALID = 3;

    public static final int DEFAULT_EXPIRE_DAYS = 90;
    /** A master password expiring within this many days is "expiring soon". */
    public static final int EXPIRE_WARNING_DAYS = 7;

    /**
     * One day in milliseconds, used by the expiration arithmetic below.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * These reserved keys start with "$", so they never begin with "h." and listHandles skips
     * them.
     */
    private static final String SALT = "$salt";
    private static final String CHECK = "$check";
    private static final String CHANGED = "$changed";
    private static final String EXPIRE_DAYS = "$expireDays";
    private static final String HANDLE = "h.";
    private static final String CHECK_TEXT = "passman-check";
    private static final String INTERNAL_PREFIX = "wm.";
    /** Handles of passwords the server's administration keeps. */
    public static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";

    private PassManConfig config;
    private FileDataStore store;
    private MasterPassword master;
    private Properties data;

    /**
     * The data store and the master password source are made by class name from the config and
     * initialised before the data is loaded from the store.
     */
    PassMan(PassManConfig config) throws PasswordManagerException {
        this.config = config;
        store = (FileDataStore) newInstance(config.getDataStoreClass());
        store.init(config.getDataStoreParams());
        master = (MasterPassword) newInstance(config.getMasterPasswordClass());
        master.init(config.getMasterPasswordParams());
        data = store.load();
    }

    /**
     * A class that cannot be loaded or instantiated ends as BAD_CLASS naming it.
     */
    private static Object newInstance(String className) throws PasswordManagerException {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new PasswordManagerException(PassManExceptionBundle.BAD_CLASS, BUNDLE,
                                               new String[] { className }, e.toString());
        }
    }

    public PassManConfig getConfig() {
        return config;
    }

    // ----- keys and ciphers

    private byte[] salt() {
        // The salt is made on first use as 16 random bytes, but it is only put in the map; it
        // reaches the file at the next store.save.
        String s = data.getProperty(SALT);
        if (s == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            data.setProperty(SALT, new String(Base64.encode(b, false)));
            return b;
        }
        return Base64.decode(s.getBytes());
    }

    private SecretKeySpec key(WmSecureString mpw) throws Exception {
        // 1000 iterations and a 128-bit result, so the key is AES-128.
        PBEKeySpec spec = new PBEKeySpec(mpw.toCharArray(), salt(), 1000, 128);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    private static String encrypt(SecretKeySpec key, String text) throws Exception {
        // A fresh random IV for every call, so one password encrypted twice gives two different
        // texts; the IV is stored in front of the ciphertext.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] ct = c.doFinal(text.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return new String(Base64.encode(all, false));
    }

    private static String decrypt(SecretKeySpec key, String text) throws Exception {
        byte[] all = Base64.decode(text.getBytes());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 decoded bytes are the IV and the rest is the ciphertext, matching the
        // layout encrypt writes.
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
        return new String(c.doFinal(all, 16, all.length - 16), "UTF-8");
    }

    /**
     * The key of the current master password. A store without a check value is new: it is set up
     * for the current master password.
     */
    private SecretKeySpec currentKey() throws PasswordManagerException {
        WmSecureString mpw = master.getPassword();
        try {
            SecretKeySpec key = key(mpw);
            String check = data.getProperty(CHECK);
            // No check value means a new store: the check, the change time and, when absent, the
            // default 90-day interval are set, and the save also persists the salt just made.
            if (check == null) {
                data.setProperty(CHECK, encrypt(key, CHECK_TEXT));
                data.setProperty(CHANGED, String.valueOf(System.currentTimeMillis()));
                if (data.getProperty(EXPIRE_DAYS) == null)
                    data.setProperty(EXPIRE_DAYS, String.valueOf(DEFAULT_EXPIRE_DAYS));
                store.save(data);
            } else if (!CHECK_TEXT.equals(decryptOrNull(key, check))) {
                throw new PasswordManagerException(PassManExceptionBundle.BAD_MASTER, BUNDLE,
                                                   "The master password is not correct");
            }
            return key;
        } catch (PasswordManagerException e) {
            throw e;
        } catch (Exception e) {
            throw new PasswordManagerException(PassManExceptionBundle.CRYPTO, BUNDLE,
                                               new String[] { "master" }, e.toString());
        }
    }

    private static String decryptOrNull(SecretKeySpec key, String text) {
        try {
            return decrypt(key, text);
        } catch (Exception e) {
            return null;
        }
    }

    // ----- PasswordManager

    public synchronized boolean storePassword(String handle, WmSecureString password, String code)
            throws PasswordManagerException {
        // A null handle or password returns false before the master key is derived or anything is
        // saved.
        if (handle == null || password == null) return false;
        SecretKeySpec key = currentKey();
        // The code is only kept in front of the ciphertext; the encryption itself is the same AES
        // whatever the code.
        if (code == null) code = config.getDefaultEncryptorCode();
        try {
            data.setProperty(HANDLE + handle, code + ":" + encrypt(key, password.toString()));
        } catch (Exception e) {
            throw new PasswordManagerException(PassManExceptionBundle.CRYPTO, BUNDLE,
                                               new String[] { handle }, e.toString());
        }
        store.save(data);
        return true;
    }

    public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        return storePassword(handle, password, null);
    }

    public String adminHandlePrefix() {
        return ADMIN_HANDLE_PREFIX;
    }

    public synchronized WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        String rec = handle == null ? null : data.getProperty(HANDLE + handle);
        // An unknown handle returns null before the master key is derived, so it never fails on a
        // wrong master password.
        if (rec == null) return null;
        SecretKeySpec key = currentKey();
        try {
            return new WmSecureString(decrypt(key, rec.substring(rec.indexOf(':') + 1)));
        } catch (Exception e) {
            throw new PasswordManagerException(PassManExceptionBundle.CRYPTO, BUNDLE,
                                               new String[] { handle }, e.toString());
        }
    }

    public synchronized String retrieveEncryptionCode(String handle) {
        String rec = handle == null ? null : data.getProperty(HANDLE + handle);
        return rec == null ? null : rec.substring(0, rec.indexOf(':'));
    }

    public synchronized boolean removePassword(String handle) throws PasswordManagerException {
        // Remove returns null when the handle has no record, giving false with nothing saved.
        if (handle == null || data.remove(HANDLE + handle) == null) return false;
        store.save(data);
        return true;
    }

    public synchronized boolean handleInUse(String handle) {
        return handle != null && data.containsKey(HANDLE + handle);
    }

    // ----- administration

    /**
     * The handles that start with the prefix (all handles for a null prefix), sorted.
     */
    public synchronized String[] listHandles(String prefix) throws PasswordManagerException {
        ArrayList list = new ArrayList();
        // Only keys starting with "h." are password records; for example "h.wm.is.admin.x" with
        // prefix "wm." lists as "wm.is.admin.x".
        for (Enumeration e = data.propertyNames(); e.hasMoreElements(); ) {
            String k = (String) e.nextElement();
            if (!k.startsWith(HANDLE)) continue;
            String h = k.substring(HANDLE.length());
            if (prefix == null || h.startsWith(prefix)) list.add(h);
        }
        String[] a = (String[]) list.toArray(new String[list.size()]);
        Arrays.sort(a);
        return a;
    }

    /**
     * The handles of the server's own passwords (those under "wm.").
     */
    public String[] listInternalHandles() throws PasswordManagerException {
        // Includes the administration handles, since "wm.is.admin" starts with "wm.".
        return listHandles(INTERNAL_PREFIX);
    }

    public String[] listEncryptors() {
        return new String[] { config.getDefaultEncryptorCode() };
    }

    /**
     * Only the password records go; the salt, check value, change date and interval stay, so the
     * master password still opens the store.
     */
    public synchronized int resetAllPasswords() throws PasswordManagerException {
        String[] handles = listHandles(null);
        for (int i = 0; i < handles.length; i++) data.remove(HANDLE + handles[i]);
        store.save(data);
        return handles.length;
    }

    public synchronized boolean verifyMasterPassword(WmSecureString pw) throws PasswordManagerException {
        if (pw == null) return false;
        String check = data.getProperty(CHECK);
        try {
            // Before any check value exists, the candidate is compared with what the master
            // password source returns.
            if (check == null) return pw.toString().equals(master.getPassword().toString());
            return CHECK_TEXT.equals(decryptOrNull(key(pw), check));
        } catch (PasswordManagerException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-encrypts every password under the new master password.
     *
     * @return the number of handles re-encrypted
     */
    public synchronized int updateMasterPassword(WmSecureString oldPw, WmSecureString newPw)
            throws PasswordManagerException {
        if (!verifyMasterPassword(oldPw))
            throw new PasswordManagerException(PassManExceptionBundle.BAD_MASTER, BUNDLE,
                                               "The master password is not correct");
        String[] handles = listHandles(null);
        try {
            SecretKeySpec oldKey = key(oldPw);
            String[] plain = new String[handles.length];
            // Every password is decrypted under the old key before anything in the map changes.
            for (int i = 0; i < handles.length; i++) {
                String rec = data.getProperty(HANDLE + handles[i]);
                plain[i] = decrypt(oldKey, rec.substring(rec.indexOf(':') + 1));
            }
            // Dropping the salt makes key create a new one for the new master password.
            data.remove(SALT);
            SecretKeySpec newKey = key(newPw);
            for (int i = 0; i < handles.length; i++) {
                String rec = data.getProperty(HANDLE + handles[i]);
                String code = rec.substring(0, rec.indexOf(':'));
                data.setProperty(HANDLE + handles[i], code + ":" + encrypt(newKey, plain[i]));
            }
            data.setProperty(CHECK, encrypt(newKey, CHECK_TEXT));
        } catch (Exception e) {
            // Reloading from the store discards the half-changed map, since nothing was saved yet.
            data = store.load();
            throw new PasswordManagerException(PassManExceptionBundle.CRYPTO, BUNDLE,
                                               new String[] { "master" }, e.toString());
        }
        // Resetting the change time restarts the expiration interval.
        data.setProperty(CHANGED, String.valueOf(System.currentTimeMillis()));
        master.setPassword(newPw);
        store.save(data);
        return handles.length;
    }

    public synchronized int getMasterExpirationInterval() {
        String s = data.getProperty(EXPIRE_DAYS);
        return s == null ? DEFAULT_EXPIRE_DAYS : Integer.parseInt(s);
    }

    public synchronized void setMasterExpirationInterval(int days) throws PasswordManagerException {
        // -1 means the master password never expires; anything below it is rejected.
        if (days < -1)
            throw new PasswordManagerException(PassManExceptionBundle.BAD_INTERVAL, BUNDLE,
                                               new String[] { String.valueOf(days) }, "invalid expire days: " + days);
        data.setProperty(EXPIRE_DAYS, String.valueOf(days));
        store.save(data);
    }

    public synchronized Date getMasterLastChangedDate() {
        String s = data.getProperty(CHANGED);
        return s == null ? null : new Date(Long.parseLong(s));
    }

    /**
     * @return the date the master password expires, or null when it never expires
     */
    public synchronized Date getMasterExpirationDate() {
        int days = getMasterExpirationInterval();
        Date changed = getMasterLastChangedDate();
        if (days < 0 || changed == null) return null;
        // days times DAY is computed as a long; 90 days adds 7,776,000,000 ms.
        return new Date(changed.getTime() + days * DAY);
    }

    /**
     * @return the days left until the master password expires (0 when expired), or -1 when it
     * never expires
     */
    public int daysToMasterExpiration() {
        Date exp = getMasterExpirationDate();
        if (exp == null) return -1;
        long left = exp.getTime() - System.currentTimeMillis();
        // Partial days round up: with DAY + 1 ms left, (DAY + 1 + DAY - 1) / DAY gives 2.
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    public int getMasterPasswordState() {
        // sanityCheck derives the current key, so on a new store this also sets the store up.
        if (!sanityCheck()) return MPW_INVALID;
        Date exp = getMasterExpirationDate();
        if (exp == null) return MPW_ACTIVE;
        long left = exp.getTime() - System.currentTimeMillis();
        if (left <= 0) return MPW_EXPIRED;
        // Within seven days of expiring counts as soon; with three days left the state is
        // MPW_EXPIRES_SOON.
        if (left <= EXPIRE_WARNING_DAYS * DAY) return MPW_EXPIRES_SOON;
        return MPW_ACTIVE;
    }

    /**
     * @return true when the master password can be had and opens the store
     */
    public synchronized boolean sanityCheck() {
        // A wrong master password and a crypto failure both make this false.
        try {
            currentKey();
            return true;
        } catch (PasswordManagerException e) {
            return false;
        }
    }
}
