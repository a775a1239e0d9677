/*
 * Keeps the encrypted password entries in a java.util.Properties file: init picks the file, then
 * load reads it whole and save rewrites it whole. Both are synchronized on the instance, so a load
 * never overlaps a save made through the same store.
 */
package com.wm.app.passman.datastore;

import com.wm.app.passman.PassMan;
import com.wm.app.passman.resources.PassManExceptionBundle;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The encrypted passwords of a password manager in a properties file (parameter "fileName",
 * default config/txnPassStore.dat).
 */
public class FileDataStore {

    public static final String DEFAULT_FILE = "config" + File.separator + "txnPassStore.dat";

    private File file;

    /**
     * This must run before load or save, which use file unguarded. A missing or null fileName
     * falls back to DEFAULT_FILE, and any other value is turned to text with toString.
     */
    public void init(Map params) {
        Object name = params == null ? null : params.get("fileName");
        file = new File(name == null ? DEFAULT_FILE : name.toString());
    }

    public File getFile() {
        return file;
    }

    public synchronized Properties load() throws PasswordManagerException {
        Properties p = new Properties();
        // No file yet means no stored passwords, not an error.
        if (!file.exists()) return p;
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            return p;
        } catch (IOException e) {
            throw new PasswordManagerException(PassManExceptionBundle.STORE_IO, PassMan.BUNDLE,
                                               new String[] { file.getPath() }, e.toString());
        }
    }

    public synchronized void save(Properties p) throws PasswordManagerException {
        try {
            // Makes any missing parent folders; if that fails, the FileOutputStream below throws
            // and the error surfaces as STORE_IO.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                p.store(out, "outbound passwords");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PasswordManagerException(PassManExceptionBundle.STORE_IO, PassMan.BUNDLE,
                                               new String[] { file.getPath() }, e.toString());
        }
    }
}
