/*
 * Holds a token issuer's name, keystore alias, key alias and time to live, and converts them to
 * and from IData. setIData and getIData use the same four keys, so values written by getIData read
 * back unchanged through the IData constructor. TokenIssuerConfigFactory relies on this pair to
 * load and save the XML config.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

public class TokenIssuerConfig implements IDataCodable
{

    private String              issuerName;
    private String              issuerKeyStoreAlias;
    private String              issuerKeyAlias;
    /**
     * Stored under the key TimeToLiveSeconds; becomes 300 when read from IData that lacks it.
     */
    private int                 ttl;

    /**
     * Goes through setIData, so missing string keys leave null fields and a missing time to live
     * gives 300.
     */
    public TokenIssuerConfig(IData config)
    {
        setIData(config);
    }
    public TokenIssuerConfig(String issuerName,String issuerKeyStoreAlias , String issuerKeyAlias, int ttl)
    {
        super();
        this.issuerName             = issuerName;
        this.issuerKeyStoreAlias    = issuerKeyStoreAlias;
        this.issuerKeyAlias         = issuerKeyAlias;
        this.ttl                    = ttl;
    }
    public String getIssuerName()
    {
        return issuerName;
    }

    public void setIssuerName(String issuerName)
    {
        this.issuerName = issuerName;
    }

    public String getIssuerKeyStoreAlias()
    {
        return issuerKeyStoreAlias;
    }

    public void setIssuerKeyStoreAlias(String issuerKeyStoreAlias)
    {
        this.issuerKeyStoreAlias = issuerKeyStoreAlias;
    }

    public String getIssuerKeyAlias()
    {
        return issuerKeyAlias;
    }

    public void setIssuerKeyAlias(String issuerKeyAlias)
    {
        this.issuerKeyAlias = issuerKeyAlias;
    }

    public int getTtl()
    {
        return ttl;
    }

    public void setTtl(int ttl)
    {
        this.ttl = ttl;
    }

    /**
     * Reads the keystore alias under the key spelled IssuerKeystoreAlias, with a lowercase s
     * unlike the field name; getIData writes the same spelling, and the two must change together.
     * The 300 default here differs from the 0 default SAMLIssuer uses for ClockSkew.
     */
    @Override
    public void setIData(IData config)
    {
        IDataCursor cursor  = config.getCursor();
        setIssuerName(IDataUtil.getString(cursor, "IssuerName"));
        setIssuerKeyStoreAlias(IDataUtil.getString(cursor, "IssuerKeystoreAlias"));
        setIssuerKeyAlias(IDataUtil.getString(cursor, "IssuerKeyAlias"));
        setTtl(IDataUtil.getInt(cursor, "TimeToLiveSeconds", 300));
        cursor.destroy();
        
    }

    /**
     * Builds a new IData on every call, so changes to the returned object do not reach this
     * config.
     */
    @Override
    public IData getIData()
    {
        IData config                = IDataFactory.create();
        IDataCursor cursor          = config.getCursor();   
        IDataUtil.put( cursor, "IssuerName", issuerName);
        IDataUtil.put( cursor, "IssuerKeystoreAlias", issuerKeyStoreAlias);
        IDataUtil.put( cursor, "IssuerKeyAlias", issuerKeyAlias);
        IDataUtil.put( cursor, "TimeToLiveSeconds", ttl);
        cursor.destroy();
        return config;
    }

}
