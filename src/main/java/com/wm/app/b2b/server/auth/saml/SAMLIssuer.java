package com.wm.app.b2b.server.auth.saml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * This class will identify the properties for a given 
 * trusted SAML issuer and provide the interface to get and set the values
 *
 */
public class SAMLIssuer implements IDataCodable
{

    /**
     * Name of the trusted SAML Issuer
     */
    private String              issuerName;
   
    /**
     * Alias must point to a truststore in Integration server
     */
    private String              trustStoreAlias;
   
    /**
     * Alias must point to a certificate entry in truststore 
     */
    private String              certAlias;
    
    /**
     * Maximum clock skew for condition evaluation 
     */
    private int                 clockSkew;
   
    
   
    /**
     * Fields are filled from the IData keys read by setIData. issuer must not be null.
     */
    public SAMLIssuer(IData issuer)
    {
        this.setIData(issuer);
    }
    public SAMLIssuer(String issuerName, String truststoreAlias, String certAlias, int clockSkew)
    {
        super();
        this.issuerName     = issuerName;
        trustStoreAlias     = truststoreAlias;
        this.certAlias      = certAlias;
        this.clockSkew      = clockSkew;
    }


    public String getIssuerName()
    {
        return issuerName;
    }


    public void setIssuerName(String issuerName)
    {
        this.issuerName = issuerName;
    }


    public String getTruststoreAlias()
    {
        return trustStoreAlias;
    }


    public void setTruststoreAlias(String truststoreAlias)
    {
        this.trustStoreAlias = truststoreAlias;
    }


    public String getCertAlias()
    {
        return certAlias;
    }


    public void setCertAlias(String certAlias)
    {
        this.certAlias = certAlias;
    }


    public int getClockSkew()
    {
        return clockSkew;
    }


    public void setClockSkew(int clockSkew)
    {
        this.clockSkew = clockSkew;
    }

    /**
     * These key names must match getIData() and SAMLIssuerUtil.getIssuerFields so stored issuers
     * read back intact. A missing ClockSkew becomes 0.
     */
    @Override
    public void setIData(IData issuer)
    {
        IDataCursor cursor  = issuer.getCursor();
        setIssuerName(IDataUtil.getString(cursor, "IssuerName"));
        setTruststoreAlias(IDataUtil.getString(cursor, "TruststoreAlias"));
        setCertAlias(IDataUtil.getString(cursor, "CertAlias"));
        setClockSkew(IDataUtil.getInt(cursor, "ClockSkew", 0));
        // The cursor is released only after all four values have been copied into fields.
        cursor.destroy();
    }

    /**
     * Builds a new IData on each call, using the same four keys that setIData reads.
     */
    @Override
    public IData getIData()
    {
        IData config                = IDataFactory.create();
        IDataCursor cursor          = config.getCursor();  
        IDataUtil.put( cursor, "IssuerName", issuerName);
        IDataUtil.put( cursor, "TruststoreAlias", trustStoreAlias);
        IDataUtil.put( cursor, "CertAlias", certAlias);
        IDataUtil.put( cursor, "ClockSkew", clockSkew);
        cursor.destroy();
        return config;
    }

}
