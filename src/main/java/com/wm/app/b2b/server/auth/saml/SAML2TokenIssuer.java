/*
 * Issues SAML 2.0 assertions for WS-Trust requests whose OnBehalfOf element holds a token with a
 * username, and leaves all other requests to the inherited Rahas issuer. For such a request it
 * builds an assertion with a UUID ID, the configured issuer name, a sender-vouches subject and a
 * validity window of the configured ttl. It signs the assertion when issuer key aliases are
 * configured and wraps it in a RequestSecurityTokenResponse inside a new SOAP envelope.
 * createSignKeyHolder loads the signing chain and private key from the key store manager. Issuance
 * runs under a class-wide lock because it changes a JVM system property.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.dom.jaxp.DocumentBuilderFactoryImpl;
import org.apache.axiom.om.util.UUIDGenerator;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.rahas.TrustException;
import org.apache.rahas.TrustUtil;
import org.apache.rahas.impl.util.SignKeyHolder;
import org.apache.ws.security.util.XmlSchemaDateFormat;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Implementation of the Token Issuer that builds a SAML Assertion when we 
 * specify the UsernameToken in the OnBehalfOf element.
 */
public class SAML2TokenIssuer extends org.apache.rahas.impl.SAML2TokenIssuer {

    /**
     * Create a security token
     *
     * @param data
     * @return the configured type of security token
     * @throws org.apache.rahas.TrustException
     *
     */
    @Override
    public SOAPEnvelope issue(RahasData data) throws TrustException {
        MessageContext inMsgCtx = data.getInMessageContext();
        String docBuilderFac = null;
        boolean docBuilderFacSet = false;
        // The lock is on the class, so concurrent issue calls across all instances run one at a
        // time. It covers both the system property swap and its restore in finally.
        synchronized (SAML2TokenIssuer.class) {
        try {
            OMElement onBehalfElem = data.getRstElement().getFirstChildWithName(new QName(data.getWstNs(), "OnBehalfOf"));
            String username = null;
            if(onBehalfElem != null) {
                // The username is the trimmed text of the first child of the first element inside
                // OnBehalfOf, and blank text counts as absent; for example
                // <UsernameToken><Username> user1 </Username> gives user1. A token element with no
                // child throws and ends in ISTrustException.
                OMElement unameTokenElem = onBehalfElem.getFirstElement();
                if(unameTokenElem != null) {
                    OMElement uname = unameTokenElem.getFirstElement();
                    String text = uname.getText();
                    if(text != null && !"".equals(text.trim())) {
                        username = text.trim();
                    }
                }
            }
            // UsernameToken not found - delegate to super class
            if(username == null) {
                // This return still passes through finally, but no property has been touched yet,
                // so the flag is false and nothing is restored.
                return super.issue(data);
            }
            
            TokenIssuerConfig config = TokenIssuerConfigFactory.getDefaultTokenIssuerConfig();
            SOAPEnvelope env = TrustUtil.createSOAPEnvelope(inMsgCtx.getEnvelope().getNamespace().getNamespaceURI());
            
            // The previous factory setting is saved before the Xerces factory is forced for the
            // OpenSAML bootstrap. The flag records the change so that finally clears the property
            // when there was no earlier value.
            docBuilderFac = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            docBuilderFacSet = true;
            DefaultBootstrap.bootstrap();
            
            AssertionBuilder assertionBuilder = new AssertionBuilder();
            Assertion assertion = assertionBuilder.buildObject();
            assertion.setVersion(SAMLVersion.VERSION_20);
            assertion.setID(UUIDGenerator.getUUID());
            
            IssuerBuilder issuerBuilder = new IssuerBuilder();
            Issuer issuer = issuerBuilder.buildObject();
            issuer.setValue(config.getIssuerName());
            assertion.setIssuer(issuer);
            
            assertion.setIssueInstant(new DateTime());
           
            Subject subject = createSubject(data, username);
            assertion.setSubject(subject);
            
            ConditionsBuilder conditionsBuilder = new ConditionsBuilder();
            Conditions conditions = conditionsBuilder.buildObject();
            
            DateTime creationDate = new DateTime();
            // ttl is multiplied by 1000, so it is read as seconds; for example, ttl 300 puts
            // notOnOrAfter five minutes after notBefore. creationDate is taken separately from the
            // issue instant, so the two can differ by a few milliseconds.
            DateTime expirationDate = new DateTime(creationDate.getMillis() + (config.getTtl()*1000));
            conditions.setNotBefore(creationDate);
            conditions.setNotOnOrAfter(expirationDate);
            assertion.setConditions(conditions);
            
            // Signing needs both aliases to be non-empty. Otherwise the unsigned assertion is
            // marshalled here so that it has the DOM read further down.
            if(!Strings.isEmpty(config.getIssuerKeyStoreAlias()) && !Strings.isEmpty(config.getIssuerKeyAlias())) {
                SignKeyHolder signKeyHolder = createSignKeyHolder(config.getIssuerKeyStoreAlias(), config.getIssuerKeyAlias());
                assertion = setSignature(assertion, signKeyHolder);
            }
            else {
                MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
                Marshaller marshaller = marshallerFactory.getMarshaller(assertion);
                marshaller.marshall(assertion);
            }
            
            OMElement rstrElem;
            int wstVersion = data.getVersion();
            // Version value 1 places the response directly in the body; any other value first
            // nests it inside a RequestSecurityTokenResponseCollection element.
            if (1 == wstVersion){
                rstrElem = TrustUtil.createRequestSecurityTokenResponseElement(wstVersion,env.getBody());
            } else{
                OMElement rstrcElem = TrustUtil.createRequestSecurityTokenResponseCollectionElement(wstVersion,env.getBody());
                rstrElem = TrustUtil.createRequestSecurityTokenResponseElement(wstVersion,rstrcElem);
            }
            
            //Set token type
            OMElement tokenTypeElem = TrustUtil.createTokenTypeElement(wstVersion, rstrElem);
            tokenTypeElem.setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
            
            //Add applies to
            if (data.getAppliesToAddress() != null){
                TrustUtil.createAppliesToElement(rstrElem, data.getAppliesToAddress(), data.getAddressingNs());
            }
            
            //Set RequestedAttachedReference -- use the assertion id
            TrustUtil.createRequestedAttachedRef(wstVersion, rstrElem, "#"+assertion.getID(), "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
            
            //Set Lifetime element
            DateFormat zulu = new XmlSchemaDateFormat();
            // Lifetime uses the same creation and expiration instants as Conditions, formatted as
            // XML Schema dateTime in UTC.
            TrustUtil.createLifetimeElement(wstVersion,
                    rstrElem, zulu.format(creationDate.toDate()),
                    zulu.format(expirationDate.toDate()));
            
            OMElement reqSecTokenElem = TrustUtil.createRequestedSecurityTokenElement(wstVersion,rstrElem);
            
            Node tempNode = assertion.getDOM();
            Element assertionElement = assertion.getDOM();
            ByteArrayOutputStream byteArrayOutputStrm = new ByteArrayOutputStream();
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl = 
                (DOMImplementationLS) registry.getDOMImplementation("LS");
            LSSerializer writer = impl.createLSSerializer();
            LSOutput output = impl.createLSOutput();
            output.setByteStream(byteArrayOutputStrm);

            writer.write(assertionElement, output);
            String elementString = byteArrayOutputStrm.toString();
            
            // DOOM is switched on so that the DOM factory yields Axiom documents; finally switches
            // it off again.
            DocumentBuilderFactoryImpl.setDOOMRequired(true);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
           
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(new ByteArrayInputStream(elementString.trim().getBytes()));
            document.getDocumentElement();

            // The assertion DOM is imported into the owner document of the response element and
            // appended as the requested security token. That element must be an Axiom DOM node for
            // the cast to OMNode to hold.
            reqSecTokenElem.addChild((OMNode)((Element)rstrElem).getOwnerDocument().importNode(tempNode, true));
            
            return env;
        } catch (Exception e) {
            Server.logError(e);
            e.printStackTrace();
            throw new ISTrustException(e.getMessage(), e);
        }
        catch (Throwable t) {
            Server.logError(t);
            t.printStackTrace();
            throw new ISTrustException(t);
        }
        finally {
            // Restores the saved factory property, or clears it when none existed before, so other
            // code sees the JVM setting that was in place on entry.
            DocumentBuilderFactoryImpl.setDOOMRequired(false);
            if(docBuilderFac != null) {
                System.setProperty("javax.xml.parsers.DocumentBuilderFactory", docBuilderFac);
            }
            else if(docBuilderFacSet) {
                System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
            }
        }
        }
    }

    /**
     *
     * @param keyStoreName
     * @param keyAlias
     * @return  the SignKeyHolder
     * @throws org.apache.rahas.TrustException
     *
     */
    public SignKeyHolder createSignKeyHolder(String keyStoreName, String keyAlias)
            throws TrustException {
        /*
        Create the sign key holder
        */
        SignKeyHolder signKeyHolder = new SignKeyHolder();
        try {
            // Each certificate in the alias's chain is re-encoded as an IAIK certificate. A
            // missing alias gives a null chain, and the resulting exception is replaced by a
            // generic TrustException.
            KeyStore keyStore = ISKeyStoreManager.getInstance().getKeyStore(keyStoreName);
            Certificate[] certChain =  keyStore.getCertificateChain(keyAlias);

            X509Certificate[] certs =
                    new X509Certificate[certChain.length];
            for (int i = 0; i < certChain.length; i++) {
                certs[i] =
                        new iaik.x509.X509Certificate(certChain[i].getEncoded());
            }

            KeyStore.PrivateKeyEntry privateKeyEntry = ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStoreName, keyAlias);
            // The signature algorithm follows the key of the first chain certificate: RSA-SHA1 by
            // default, and DSA-SHA1 when that key's algorithm is DSA.
            String sigAlgo = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            String pubKeyAlgo = certs[0].getPublicKey().getAlgorithm();
            if (pubKeyAlgo.equalsIgnoreCase("DSA")) {
                sigAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
            }
            signKeyHolder.setIssuerCerts(certs);
            signKeyHolder.setIssuerPK(privateKeyEntry.getPrivateKey());
            signKeyHolder.setSignatureAlgorithm(sigAlgo);

            return signKeyHolder;
        } catch (Exception e) {
            throw new TrustException("Error creating issuer signature");
        }
    }
    
    /**
     * Builds a subject whose NameID carries the username and a fixed name qualifier, with one
     * sender-vouches confirmation and no confirmation data. SAML2Info recognises this method and
     * reads the username back from the NameID.
     */
    private Subject createSubject(RahasData data, String username) throws Exception {
        
        XMLObjectBuilderFactory builderFactory = org.opensaml.Configuration.getBuilderFactory();
        
        // Subject object
        SAMLObjectBuilder<Subject> subjectBuilder = (SAMLObjectBuilder<Subject>)builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
        Subject subject = subjectBuilder.buildObject();

        // NameID object
        NameIDBuilder nb = new NameIDBuilder();
        NameID nameID = nb.buildObject();
        nameID.setValue(username);
        nameID.setNameQualifier("urn:zallador:integrationserver");
        subject.setNameID(nameID);

        SAMLObjectBuilder<SubjectConfirmation> subjectConfirmationBuilder = (SAMLObjectBuilder<SubjectConfirmation>)builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        SubjectConfirmation subjectConfirmation = subjectConfirmationBuilder.buildObject();
        subjectConfirmation.setMethod(SAML2Info.CONFIRM_METHOD_SENDER_VOUCHES);
        subject.getSubjectConfirmations().add(subjectConfirmation);

        
        return subject;
    }
}
