package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cds.CDSCertificateManager;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.util.Debug2;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/*
 * CertificateManager looks up X.509 certificates and their user
 * mappings, first in the local certificate mapper and then in CDS.
 */
public class CertificateManager {

    /**
     * certificate usages
     */
    public static final int CERT_USAGE_VERIFY      = 10;
    public static final int CERT_USAGE_ENCRYPT     = 20;
    public static final int CERT_USAGE_VERIFYENCRYPT = 30;
    public static final int CERT_USAGE_MESSAGEAUTH = 40;
    /**
     * This is Integer.MAX_VALUE, kept apart from the other usages, which step by 10.
     */
    public static final int CERT_USAGE_SSL         = 2147483647;


    /**
     * getMapping - returns the user mapped to the certificate, or null if no user is mapped to it.
     */
    public static User getMapping(X509Certificate cert)
    {
		
        if (cert == null)
            return null;

        User user = null;

        user = CertificateMapper.current().getMapping(cert);
        // The local mapper is checked first. CDS is asked only when it has no mapping, and a CDS
        // mapping is not checked against UserManager.
        if ( user == null )
        {
            user = CDSCertificateManager.getMapping(cert);
            if(user!= null)
                Debug2.log(8, "Certificate mapping found in CDS and the user is "+ user.getName());
        }
        else
        {
            Debug2.log(8, "Certificate mapping found locally and the user is "+ user.getName());
           
            // check that the mapped user is still available
            if ((UserManager.getUser(user.getName())) == null)
            	user = null;
        }
        return user;		
    }


    //
    //  Return a certificate mapped to a particular user for a certain use
    //
    
    public static Certificate getCertificateByUser(User user, int usage)
    	throws CertificateException {
        
        if (user == null)
            return null;

        Certificate cert = null;

        cert = CertificateMapper.current().getMapping(user, usage);
        if ( cert != null)
	    	return cert;

        // Only users whose source is 4 fall back to CDS. Others get null when there is no local
        // mapping.
        if (user.getSource() == 4)
	    	return CDSCertificateManager.getCertificateByUser(user.getName(), usage);

        return null;
    }


    //
    //  Return a certificate given its issuer and serial number
    //

    public static Certificate getCertificateByIssuerSerial(String issuer, BigInteger serialNumber)
	throws CertificateException {

        Certificate cert = null;

        cert = CertificateMapper.current().getX509CertByIssuer(issuer, serialNumber);
        if ( cert != null)
	    	return cert;

	    // The CDS result is returned as it is, including null.
	    return CDSCertificateManager.getCertificateByIssuerSerial(issuer, serialNumber);

    }


    //
    //  Return a certificate given its SKI
    //

    public static Certificate getCertificateBySKI(byte[] skiBytes)
	throws CertificateException
    {
        Certificate cert = null;

        cert = CertificateMapper.current().getX509CertBySKI(skiBytes);
        if ( cert != null) 
	    	return cert;

	    // Same order as the other lookups: the local mapper first, then CDS.
	    return CDSCertificateManager.getCertificateBySKI(skiBytes);

    }

    //
    //  Return a certificate given its Thumbprint
    //

    public static Certificate getCertificateByThumbprint(byte[] thumbprint)
    throws CertificateException
    {
        Certificate cert = null;

        cert = CertificateMapper.current().getX509CertByThumbprint(thumbprint);
        if ( cert != null)
        return cert;

        return CDSCertificateManager.getCertificateByThumbprint(thumbprint);

    }
}
