/*
 * Looks up X.509 certificates, and the users mapped to them, in the central directory session held
 * by CDSUserManager. Each public entry returns null when the manager is not running. Otherwise it
 * delegates to a private helper, which queries the session's certificate manager and returns the
 * first match's X509 certificate. The helper returns null when the lookup yields no list, an empty
 * list or a null first element. User lookups first turn a numeric usage code into a usage name.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.cert.ICertificateMapper;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class CDSCertificateManager
{
    /**
     * Resolves a certificate to a user in two hops: the X509 certificate is found in the
     * directory's certificate store, and its ID is then mapped to a principal. A miss at either
     * hop yields null, so callers cannot tell an unknown certificate from an unmapped one.
     */
    public static CDSUser getMapping(X509Certificate cert)
    {
        if(!CDSUserManager.isRunning()) return null;
        
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();
        ICertificateMapper  mapper = manager.getCertificateMapper();
        
        ICertificate cds_cert = manager.getCertificateByX509(cert);
        
        if(cds_cert==null) return null;
        
        IDirectoryPrincipal principal = mapper.getMappingByCertificateID(cds_cert.getID(), null);
        
        if(principal==null) return null;
        
        return CDSUser.createFromCDSPrincipal(principal);
    }


    public static Certificate getCertificateByUser(String userName, int usage) throws CertificateException
    {
        if(!CDSUserManager.isRunning()) return null;
        
        // The numeric usage is converted here; for example, 20 becomes "encrypt", which the helper
        // may widen to other usages when nothing is mapped.
        return doGetCertificateByUser(userName, normalizeUsage(usage));
    }

    public static Certificate getCertificateByIssuerSerial(String issuer, BigInteger serialNumber) throws CertificateException
    {
        if(!CDSUserManager.isRunning()) return null;
        
        // The serial is passed as its decimal string, so serial 255 is looked up as "255".
        return doGetCertificateByIssuerSerial(issuer, serialNumber.toString());
    }

    public static Certificate getCertificateBySKI(byte[] skiBytes) throws CertificateException
    {
        if(!CDSUserManager.isRunning()) return null;
        
        return doGetCertificateBySKI(skiBytes);
    }

    public static Certificate getCertificateByThumbprint(byte[] thumbprint) throws CertificateException
    {
        if(!CDSUserManager.isRunning()) return null;
        
        return doGetCertificateByThumbprint(thumbprint);
    }
    
    
    private static Certificate doGetCertificateByUser(String username, String usage)
    {
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();
        ICertificateMapper  mapper = manager.getCertificateMapper();

        // Usages other than verify and encrypt, such as ssl or verify_encrypt, get no fallback and
        // return null when unmapped.
        List<ICertificate> list = mapper.getMappingsByPrincipalID(username, usage);
        
        // if no verify/encrypt certificate is mapped, fall back to a
        // verify_encrypt certificate and then to an ssl certificate.
        if ( usage.equals("verify") || usage.equals("encrypt") ) {
            // The fallback runs only when the requested usage itself has no mapping. For code 10
            // with only an ssl certificate mapped, three lookups are made and the ssl certificate
            // is returned.
            if(list==null || list.isEmpty() ) {
                list = mapper.getMappingsByPrincipalID(username, "verify_encrypt");
                
                if(list==null || list.size()==0) {
                    list = mapper.getMappingsByPrincipalID(username, "ssl");
                }
            }
        }
        
        if(list==null || list.isEmpty()) return null;
        
        // When several certificates are mapped, only the first in the returned order is used.
        ICertificate cert = list.get(0);
        
        if(cert!=null) {
            return cert.getX509Certificate();
        }
        
        return null;

    }

    private static Certificate doGetCertificateByIssuerSerial(String issuer, String serialNumber)
    {
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();
        
        // An issuer and serial may match several entries; only the first is returned, as in the
        // SKI and thumbprint lookups below.
        List<ICertificate> list = manager.getCertificatesByIssuerSerial(issuer, serialNumber, null);
        
        if(list==null || list.isEmpty()) return null;

        ICertificate cert = list.get(0);
        
        if(cert!=null) {
            return cert.getX509Certificate();
        }
        
        return null;
    }

    private static Certificate doGetCertificateBySKI(byte[] skiBytes)
    {
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();

        List<ICertificate> list = manager.getCertificatesBySKI(skiBytes, null);
        
        if(list==null || list.isEmpty()) return null;

        ICertificate cert = list.get(0);
        
        if(cert!=null) {
            return cert.getX509Certificate();
        }
        
        return null;
    }

    private static Certificate doGetCertificateByThumbprint(byte[] thumbprint)
    {
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();
        
        List<ICertificate> list = manager.getCertificatesByThumbprint(thumbprint, null);
        
        if(list==null || list.isEmpty()) return null;

        ICertificate cert = list.get(0);
        
        if(cert!=null) {
            return cert.getX509Certificate();
        }
        
        return null;
    }

    
    // maps the numeric usage code to the CDS certificate usage name
    private static String normalizeUsage(int usage)
    {
        // Codes other than the four listed give null; Integer.MAX_VALUE is the code for ssl.
        if (usage == Integer.MAX_VALUE) {
            return "ssl";
        } else if (usage == 10) {
            return "verify";
        } else if (usage == 20) {
            return "encrypt";
        } else if (usage == 30) {
        	return "verify_encrypt";
        }

        return null;
    }
}
