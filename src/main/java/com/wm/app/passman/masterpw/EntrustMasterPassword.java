/*
 * Stores the master password in a file as Base64 text of a random 16-byte IV followed by
 * AES/CBC/PKCS5 ciphertext made with a key fixed in the class. getPassword decodes and decrypts
 * that file. When the file is absent, it writes the default through setPassword and returns it, so
 * the first call also creates the file. Each call rebuilds the file path from the fileName
 * parameter.
 */
package com.wm.app.passman.masterpw;

import com.wm.app.passman.PassMan;
import com.wm.app.passman.resources.PassManExceptionBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A master password kept in a file (parameter "fileName", default config/empw.dat), encrypted
 * with this class's own key, so the server starts without anyone typing it. A missing file is
 * made with the default master password "manage".
 */
public class EntrustMasterPassword extends MasterPassword {

    public static final String DEFAULT_FILE = "config" + File.separator + "empw.dat";
    static final String DEFAULT_PASSWORD = "manage";

    /**
     * These are sixteen bytes, so AES-128. getPassword and setPassword must use the same bytes or
     * decryption fails.
     */
    private static final byte[] FILE_KEY = {
        0x15, 0x3d, 0x6c, 0x0C, 0x26, 0x2F, 0x73, 0x02, 0x4C, 0x79, 0x1a, 0x30, 0x07, 0x52, 0x53, 0x29 };

    File getFile() {
        return new File(getParam("fileName", DEFAULT_FILE));
    }

    public WmSecureString getPassword() throws PasswordManagerException {
        File f = getFile();
        if (!f.exists()) {
            WmSecureString pw = new WmSecureString(DEFAULT_PASSWORD);
            setPassword(pw);
            return pw;
        }
        try {
            byte[] text = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int n = 0;
                // A single read may return fewer bytes than asked, so this loops. Should the file
                // shrink meanwhile, the unfilled zero bytes are later dropped by trim, which
                // removes characters up to space at both ends.
                while (n < text.length) {
                    int r = in.read(text, n, text.length - n);
                    if (r < 0) break;
                    n += r;
                }
            } finally {
                in.close();
            }
            byte[] all = Base64.decode(new String(text, "US-ASCII").trim().getBytes("US-ASCII"));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(FILE_KEY, "AES"), new IvParameterSpec(all, 0, 16));
            // For example, "manage" is 6 UTF-8 bytes padded to one 16-byte block, so with the IV
            // the file holds 32 bytes, which Base64 writes as 44 characters.
            byte[] plain = c.doFinal(all, 16, all.length - 16);
            return new WmSecureString(new String(plain, "UTF-8"));
        } catch (Exception e) {
            throw new PasswordManagerException(PassManExceptionBundle.NO_MASTER, PassMan.BUNDLE,
                                               new String[] { f.getPath() }, e.toString());
        }
    }

    public void setPassword(WmSecureString password) throws PasswordManagerException {
        File f = getFile();
        try {
            byte[] iv = new byte[16];
            // A fresh IV per write means the same password gives different file text each time.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(FILE_KEY, "AES"), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(password.toString().getBytes("UTF-8"));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(Base64.encode(all));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PasswordManagerException(PassManExceptionBundle.STORE_IO, PassMan.BUNDLE,
                                               new String[] { f.getPath() }, e.toString());
        } catch (Exception e) {
            throw new PasswordManagerException(PassManExceptionBundle.CRYPTO, PassMan.BUNDLE,
                                               new String[] { "master" }, e.toString());
        }
    }
}
