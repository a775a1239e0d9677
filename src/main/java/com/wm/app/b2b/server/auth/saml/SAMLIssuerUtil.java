/*
 * Keeps the registry of trusted SAML issuers, keyed by issuer name and backed by an XML-coded
 * config file under the server's conf directory, and lists the server's truststores with their
 * certificate aliases. The static initializer builds the file path and calls init before any
 * method can run, so every method works on a loaded registry. addIssuer and deleteIssuer change
 * the registry through putWithWrite and removeWithWrite, getSAMLIssuers hands out a merged copy,
 * and getSAMLIssuer wraps one entry as a SAMLIssuer. Stored entries use the same four keys that
 * SAMLIssuer reads and writes.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SAMLIssuerUtil

{

    private static String       configFile  = null;
    /**
     * Maps each issuer name to an IData holding that issuer's four fields; replaced as a whole
     * each time init runs.
     */
    private static IDataRegistry issuers = null;
    static
    {
        // Resolves to security/saml/trusted_saml_issuers.cnf under the conf directory; it is set
        // only here, so init always rebuilds from this same file.
        configFile  = Server.getConfDir().getAbsolutePath() + File.separator + "security" + File.separator + "saml" + File.separator + "trusted_saml_issuers.cnf";
        init();
      
    }
 
    
    /**
     * Swaps in a new registry built on the config file, dropping the old in-memory instance.
     */
    public static void init()
    {
        issuers     = new IDataRegistry(configFile, new IDataXMLCoder());
    }
    /**
     * Merges the entries into a new IData and returns that, not the registry object itself.
     */
    public static IData getSAMLIssuers()
    {
        IData out = IDataFactory.create();
        IDataUtil.merge(SAMLIssuerUtil.issuers, out);
        return out ;
    }
    /**
     * Also renames: if the input carries an oldIssuerName that differs from IssuerName, the old
     * entry is deleted first. For example, oldIssuerName "A" with IssuerName "B" removes "A" and
     * then writes "B"; with no oldIssuerName, or the same name, the entry under IssuerName is
     * overwritten.
     */
    public static void addIssuer(IData issuer)
    {
        IDataCursor cursor          = issuer.getCursor();
        String oldIssuerName        = IDataUtil.getString(cursor, "oldIssuerName");
        String issuerName           = IDataUtil.getString(cursor, "IssuerName");
        if (oldIssuerName != null && !oldIssuerName.equals(issuerName))
        {
            SAMLIssuerUtil.deleteIssuer(oldIssuerName);
        }
        cursor.destroy();
        // Only the fields picked by getIssuerFields are stored, so oldIssuerName and any other
        // input keys are dropped.
        SAMLIssuerUtil.issuers.putWithWrite(issuerName, getIssuerFields(issuer));
    }
    /**
     * Copies exactly the four issuer keys into a new IData in a fixed order; a missing ClockSkew
     * becomes 0.
     */
    private static IData getIssuerFields(IData pipeline)
    {
        IData issuer = IDataFactory.create();
        IDataCursor idc         = pipeline.getCursor();
        IDataCursor idc2        = issuer.getCursor();
        idc2.insertAfter("IssuerName", IDataUtil.getString(idc, "IssuerName"));
        idc2.insertAfter("TruststoreAlias", IDataUtil.getString(idc, "TruststoreAlias"));
        idc2.insertAfter("CertAlias",IDataUtil.getString(idc, "CertAlias"));
        idc2.insertAfter("ClockSkew", IDataUtil.getInt(idc, "ClockSkew", 0));
        idc.destroy();
        idc2.destroy();
        return issuer;
    }
    public static void deleteIssuer(String issuerName)
    {
        SAMLIssuerUtil.issuers.removeWithWrite(issuerName);
    }
    /**
     * Returns null when no entry exists under that name.
     */
    public static SAMLIssuer getSAMLIssuer(String issuerName)
    {
        IData data= (IData)issuers.get(issuerName);
        if(data!=null)
        {
            return new SAMLIssuer(data);
        }
        return null;
    }
    /**
     * The four samples share one truststore alias, one certificate alias and zero skew; their
     * IData has no oldIssuerName, so addIssuer never deletes here.
     */
    public static void createTestData()
    {
        SAMLIssuer issuer   = new SAMLIssuer("SAMPLE STS", "sts_truststore","sts", 0);
        addIssuer(issuer.getIData());
        issuer   = new SAMLIssuer("ESB STS", "sts_truststore","sts", 0);
        addIssuer(issuer.getIData());
        issuer   = new SAMLIssuer("PicketLink STS", "sts_truststore","sts", 0);
        addIssuer(issuer.getIData());
        issuer   = new SAMLIssuer("Metro STS", "sts_truststore","sts", 0);
        addIssuer(issuer.getIData());
        
    }
    /**
     * Loads all stores first if they are not loaded yet, then builds one IData per truststore name
     * with trustStoreName and its certificate aliases sorted ascending; the result follows the
     * order of listTrustStoreNames.
     */
    public static IData[] getISTrustStoresAndAliases() throws Exception
    {
        List<IData> trustStores  = new LinkedList<IData>();
        ISKeyStoreManager storeMgr      = ISKeyStoreManager.getInstance();
        if(!storeMgr.isStoresLoaded)
            storeMgr.loadAllStores();
        ISKeyStoresHelper ksHelper      = ISKeyStoresHelper.getInstance();
        String[] allTrustStores         = ksHelper.listTrustStoreNames();
        IData data                      = null;
        IData tsdata                    = null;
        for(String storeName : allTrustStores)
        {
            data        = storeMgr.getTrustStoreAsIData(storeName);
            tsdata      = IDataFactory.create();
            ValuesEmulator.put(tsdata, "trustStoreName", storeName);
            // The key name is read exactly as spelled here.
            String[] certAliases    = (String[]) ValuesEmulator.get(data, "certficateAliases");
            Arrays.sort(certAliases,0,certAliases.length);
            ValuesEmulator.put(tsdata, "certAliases", certAliases);
            trustStores.add(tsdata);
        }
        return trustStores.toArray(new IData[trustStores.size()]);
    }
   
    public static void main(String[] args)
    {
        SAMLIssuerUtil.createTestData();
    }
}
