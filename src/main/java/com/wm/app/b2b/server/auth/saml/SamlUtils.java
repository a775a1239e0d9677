/*
 * Resolves a SAML 1.x artifact into a login name. getLoginName(String) sends an artifact request
 * over the SOAP binding to a resolver endpoint and takes the first assertion of the reply. It then
 * checks that assertion's issuer, signature and validity period before reading the subject name of
 * its first statement. A static counter shared by all callers numbers the requests, and separate
 * helpers print an assertion and compare two certificates field by field.
 */
package com.wm.app.b2b.server.auth.saml;

import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLBinding;
import org.opensaml.SAMLBindingFactory;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifact;
import org.opensaml.artifact.SAMLArtifactType0001;

public class SamlUtils
{

    public static final String  SAMLART_STRING      = new String("SAMLart");
    public static final String  SAML_ENDPOINT_PROP  = "watt.server.auth.samlResolver";
    /**
     * Shared by every call; each request built for a type 0001 artifact takes the current value
     * and advances it, so ids run Request1, Request2, and so on.
     */
    private static int          requestID           = 1;

    /**
     * Read on every lookup, so changing the system property redirects later resolutions while the
     * built-in default is used when it is unset.
     */
    private static String getEndPoint()
    {
        return System.getProperty(SAML_ENDPOINT_PROP, "http://localhost:8585/services/SAML");
    }

    /**
     * Chains resolution, assertion selection and validation; any failure along the way reaches the
     * caller as an exception.
     */
    public static String getLoginName(String samlArtifact) throws Exception
    {
        // the following calls a service that creates a Saml response using the artifact supplied
        SAMLAssertion assertion = getSamlAssertion(getEndPoint(), samlArtifact);
        return getLoginName(assertion);
    }

    public static SAMLAssertion getSamlAssertion(String securityProviderEndpoint, String samlArtifact) throws Exception
    {
        SAMLResponse samlResponse = getSamlResponse(securityProviderEndpoint, samlArtifact);
        return getSamlAssertion(samlResponse);
    }

    /**
     * Only the first assertion is returned and any later ones are ignored; a response with no
     * assertions yields null.
     */
    public static SAMLAssertion getSamlAssertion(SAMLResponse samlResponse)
    {
        SAMLAssertion samlAssertion = null;
        Iterator assertions = samlResponse.getAssertions();
        if (assertions.hasNext())
        {
            samlAssertion = (SAMLAssertion) assertions.next();
        }
        return samlAssertion;
    }

    public static SAMLResponse getSamlResponse(String securityProviderEndpoint, String samlArtifactString) throws Exception
    {
        try
        {
            // The type code parsed from the artifact string chooses the parser, so other artifact
            // types are parsed too, but only type 0001 gets an id and minor version set below.
            Artifact.TypeCode tc = SAMLArtifact.getTypeCode(samlArtifactString);
            Artifact samlArtifact = null;
            Artifact.Parser sap = tc.getParser();
            samlArtifact = sap.parse(samlArtifactString);
            SAMLRequest samlRequest = new SAMLRequest();
            if (samlArtifact instanceof SAMLArtifactType0001)
            {
                samlRequest.setId("Request" + Integer.toString(requestID++));
                samlRequest.setMinorVersion(1);
            }
            samlRequest.addArtifact(samlArtifact);
            // The request goes out through the SOAP binding, and send returns only with the
            // resolver's response.
            SAMLBinding soapBinding = SAMLBindingFactory.getInstance("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding");
            SAMLResponse samlResponse = soapBinding.send(securityProviderEndpoint, samlRequest);

            return samlResponse;
        }
        catch (Throwable t)
        {
            // Every Throwable, including Errors, becomes one checked Exception with the original
            // kept as its cause.
            throw new Exception(t);
        }
    }

    public static String getLoginName(SAMLAssertion samlAssertion) throws Exception
    {
        String loginName = null;
        // An assertion without an id is rejected before issuer lookup or any other check runs.
        if (samlAssertion.getId() == null)
        {
            throw new Exception("Failed to extract user from SAML assertion");
        }

        // only an assertion of a trusted issuer, whose signature (if any) its truststore accepts
        // and whose validity period holds, names a user, as for message-level SAML logins
        SAMLIssuer issuer = SAMLIssuerUtil.getSAMLIssuer(samlAssertion.getIssuer());
        if (issuer == null)
        {
            throw new Exception("SAML assertion of an untrusted issuer: " + samlAssertion.getIssuer());
        }
        SAML1Info info = new SAML1Info(samlAssertion);
        // The signature is checked only when the assertion is signed and the issuer names a
        // truststore alias; both verify and verifyTrust must then return true.
        if (samlAssertion.isSigned() && issuer.getTruststoreAlias() != null
            && !(info.verify(issuer.getTruststoreAlias(), issuer.getCertAlias())
                 && info.verifyTrust(issuer.getTruststoreAlias(), issuer.getCertAlias())))
        {
            throw new Exception("SAML assertion signature is not trusted");
        }
        long now = System.currentTimeMillis();
        // Clock skew widens both bounds: with notBefore 10000 ms, notOnOrAfter 20000 ms and skew
        // 2000, the assertion is accepted from 8000 until just before 22000. A null bound leaves
        // that side open.
        if ((samlAssertion.getNotBefore() != null && now < samlAssertion.getNotBefore().getTime() - issuer.getClockSkew())
            || (samlAssertion.getNotOnOrAfter() != null && now - issuer.getClockSkew() >= samlAssertion.getNotOnOrAfter().getTime()))
        {
            throw new Exception("SAML assertion is outside its validity period");
        }

        // get name identifier

        SAMLAuthenticationStatement samlStatement = (SAMLAuthenticationStatement) samlAssertion.getStatements().next();
        SAMLNameIdentifier nameId = samlStatement.getSubject().getNameIdentifier();
        loginName = nameId.getName();

        if (loginName == null)
        {
            throw new Exception("Failed to extract user from SAML assertion");
        }
        return loginName;
    }

    private static String getUid(String loginName)
    {
        if (loginName == null || loginName.length() == 0)
        {
            return null;
        }
        int index = loginName.indexOf(',');
        return loginName.substring(4, index);
    }

    public static void displayAssertion(PrintWriter outWriter, SAMLAssertion samlAssertion) throws Exception
    {
        SAMLAuthenticationStatement samlStatement = (SAMLAuthenticationStatement) samlAssertion.getStatements().next();
        // Prints the subject name and authentication method of the first statement, with the same
        // cast as in getLoginName.
        outWriter.println("Valid Assertion::\n\tLogin m_name: " + samlStatement.getSubject().getNameIdentifier().getName());
        outWriter.println("\n\tAuthentication Method: " + samlStatement.getAuthMethod());
    }

    /**
     * Two certificates match when their issuer DN strings, subject DN strings and serial numbers
     * are all equal; a null on either side gives false.
     */
    public static boolean compareCerts(X509Certificate cert1, X509Certificate cert2) throws Exception
    {
        if (cert1 == null || cert2 == null)
        {
            return false;
        }

        if (!cert1.getIssuerDN().toString().equals(cert2.getIssuerDN().toString()))
        {
            return false;
        }
        if (!cert1.getSubjectDN().toString().equals(cert2.getSubjectDN().toString()))
        {
            return false;
        }

        if (!cert1.getSerialNumber().equals(cert2.getSerialNumber()))
        {
            return false;
        }
        return true;

    }
}
