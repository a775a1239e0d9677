/*
 * Static bridge from keystore aliases to JCA KeyStore objects and their entries, key passwords and
 * store types. Keystores and private-key entries come from the ISKeyStoreManager singleton. Store
 * configuration comes from ISKeyStoresHelper, and the password is fetched by its handle from the
 * outbound password store. Failures other than ServerException are wrapped in ServerException, and
 * ServerExceptions pass through unwrapped, except in isHsm, which answers false on any failure.
 */
package com.wm.security.keystore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** The server's keystores and truststores by alias, as the web service security reads them. */
public class ISKeyStoreAccessorUtil
{
    public static KeyStore getKeyStore(String alias) throws ServerException
    {
        try
        {
            return ISKeyStoreManager.getInstance().getKeyStore(alias);
        }
        catch (Exception e)
        {
            throw new ServerException(e);
        }
    }

    public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String storeAlias, String keyAlias) throws ServerException
    {
        try
        {
            KeyStore.PrivateKeyEntry entry = ISKeyStoreManager.getInstance().getPrivateKeyEntry(storeAlias, keyAlias);
            // A missing key becomes an error naming both aliases instead of a null result.
            if (entry == null)
                throw new ServerException("No private key " + keyAlias + " in keystore " + storeAlias);
            return entry;
        }
        catch (ServerException e)
        {
            // Rethrown as is, so the message above is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new ServerException(e);
        }
    }

    /** The password the key is kept under: the keystore's own. */
    public static char[] getAliasPassword(String storeAlias, String keyAlias) throws ServerException
    {
        try
        {
            IData conf = ISKeyStoresHelper.getInstance().getStore(storeAlias);
            // An unknown store alias gives an empty password rather than an error.
            if (conf == null)
                return new char[0];
            IDataCursor c = conf.getCursor();
            String handle = IDataUtil.getString(c, "passwordHandle");
            c.destroy();
            PasswordManager pm = OutboundPasswordStore.getStore();
            // With no handle configured or no password manager installed, pw stays null and an
            // empty array is returned.
            WmSecureString pw = handle == null || pm == null ? null : pm.retrievePassword(handle);
            return pw == null ? new char[0] : pw.toCharArray();
        }
        catch (Exception e)
        {
            throw new ServerException(e);
        }
    }

    /** The certificates of a truststore (its certificate entries); null when it has none. */
    public static Certificate[] getTrustedCertifcates(String storeAlias) throws ServerException
    {
        try
        {
            KeyStore ks = getKeyStore(storeAlias);
            List<Certificate> certs = new ArrayList<Certificate>();
            for (Enumeration e = ks.aliases(); e.hasMoreElements();)
            {
                String a = (String) e.nextElement();
                // Only trusted-certificate entries count; the certificates of private-key entries
                // are skipped.
                if (ks.isCertificateEntry(a))
                    certs.add(ks.getCertificate(a));
            }
            // No certificate entries gives null, not an empty array, so callers must test for
            // null.
            return certs.isEmpty() ? null : certs.toArray(new Certificate[certs.size()]);
        }
        catch (ServerException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServerException(e);
        }
    }

    /** Whether the keystore is a hardware security module (a PKCS#11 store). */
    public static boolean isHsm(String storeAlias)
    {
        try
        {
            IData conf = ISKeyStoresHelper.getInstance().getStore(storeAlias);
            if (conf == null)
                return false;
            IDataCursor c = conf.getCursor();
            String type = IDataUtil.getString(c, "storeType");
            c.destroy();
            // The comparison ignores case, and a missing storeType gives false.
            return "PKCS11".equalsIgnoreCase(type);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The X.509 certificates of a chain, in its order. */
    public static X509Certificate[] getIaikCertificates(Certificate[] chain)
    {
        X509Certificate[] out = new X509Certificate[chain == null ? 0 : chain.length];
        for (int i = 0; i < out.length; i++)
            out[i] = (X509Certificate) chain[i];
        return out;
    }
}
