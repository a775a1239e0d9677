// Stand-in for the maker's shared-components password manager (administration): keeps a salted
// hash of the shared master password and its expiration interval in a properties file. A master
// password change must name the current one (the first change sets it).
package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.impl.PassManConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

public class PasswordAdministrator
{
    private File file;

    public PasswordAdministrator(PassManConfig config)
    {
        this.file = config.getMasterPasswordFile();
    }

    public synchronized void updateMasterPassword(WmSecureString oldPw, WmSecureString newPw) throws Exception
    {
        Properties p = load();
        String hash = p.getProperty("hash");
        if (hash != null && !hash.equals(hash(p.getProperty("salt"), oldPw)))
            throw new Exception("The master password is not correct");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String s = toHex(salt);
        p.setProperty("salt", s);
        p.setProperty("hash", hash(s, newPw));
        p.setProperty("changed", String.valueOf(System.currentTimeMillis()));
        save(p);
    }

    public synchronized void setMasterExpirationInterval(int days) throws Exception
    {
        Properties p = load();
        p.setProperty("expireDays", String.valueOf(days));
        save(p);
    }

    private static String hash(String salt, WmSecureString pw) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(String.valueOf(salt).getBytes("UTF-8"));
        return toHex(md.digest(pw.toString().getBytes("UTF-8")));
    }

    private static String toHex(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
            sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        return sb.toString();
    }

    private Properties load() throws IOException
    {
        Properties p = new Properties();
        if (file.exists())
        {
            InputStream in = new FileInputStream(file);
            try
            {
                p.load(in);
            }
            finally
            {
                in.close();
            }
        }
        return p;
    }

    private void save(Properties p) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            p.store(out, "shared master password");
        }
        finally
        {
            out.close();
        }
    }
}
