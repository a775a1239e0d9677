/*
 * Logs users in through AuthenticationManager with SAML assertions and checks which ones are
 * accepted. The class setup registers two issuers as trusted, writes the token service settings
 * naming one of them, and switches the process-wide login context to the message-level one; the
 * teardown switches it back, so every test here runs under the message context. The assertion
 * builders produce assertions whose issuer, subject and validity window the tests vary, while
 * login hands a SAML 2 assertion to the authentication manager inside an ISCredentials. One test
 * has the server's own SAML2TokenIssuer issue a token for a WS-Trust request, parses the assertion
 * out of the response and logs in with it.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.app.b2b.server.auth.saml.SAML2TokenIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.app.b2b.server.auth.saml.ServiceUtils;
import com.wm.app.b2b.server.auth.saml.TokenIssuerConfig;
import com.wm.app.b2b.server.auth.saml.TokenIssuerConfigFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSUsernameTokenPrincipal;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.opensaml.xml.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;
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
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;

/**
 * Message-level login with a SAML 2 assertion (the WSS_Message_IS context of is_jaas.cnf): a
 * sender-vouches assertion of a trusted issuer logs its subject in, among them one the server's
 * own token service issued; an assertion of an issuer the server does not trust, or one no longer
 * valid, is refused.
 */
public class SamlLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        // Made before the managers below are initialized, in the order the setup keeps.
        AuthHome.make("auth-saml");
        UserManager.init();
        ServiceUtils.init();
        SAMLIssuerUtil.init();
        // Issuers are registered by name alone; an assertion whose issuer name is not among the
        // ones added here, such as "Other STS", is refused.
        SAMLIssuerUtil.addIssuer(new SAMLIssuer("Test STS", null, null, 0).getIData());
        SAMLIssuerUtil.addIssuer(new SAMLIssuer("IS STS", null, null, 0).getIData());
        File saml = new File(Server.getConfDir(), "security/saml");
        // The token service settings name "IS STS", the same name registered as trusted above, so
        // the assertions it issues come from a trusted issuer; 300 is passed as given.
        TokenIssuerConfigFactory.writeToFile(new File(saml, "esb_sts.xml").getPath(),
                                             new TokenIssuerConfig("IS STS", null, null, 300));
        // The current context is static state shared by the whole process; stop restores the
        // transport context so later tests are not logged in at the message level.
        AuthenticationManager.setCurrentContext(AuthenticationManager.IS_MSG_LOGIN_CONTEXT);
    }

    @AfterClass
    public static void stop() {
        AuthenticationManager.setCurrentContext(AuthenticationManager.IS_TRANSPORT_LOGIN_CONTEXT);
    }

    static Assertion assertion(String issuerName, String user, long validMillis) {
        Assertion a = new AssertionBuilder().buildObject();
        a.setVersion(SAMLVersion.VERSION_20);
        // The nano time keeps IDs apart between calls, and the leading underscore keeps the value
        // a valid XML ID, which may not begin with a digit.
        a.setID("_" + System.nanoTime());
        a.setIssueInstant(new DateTime());
        Issuer issuer = new IssuerBuilder().buildObject();
        issuer.setValue(issuerName);
        a.setIssuer(issuer);
        Subject subject = new SubjectBuilder().buildObject();
        NameID id = new NameIDBuilder().buildObject();
        id.setValue(user);
        subject.setNameID(id);
        SubjectConfirmation sc = new SubjectConfirmationBuilder().buildObject();
        sc.setMethod(SAML2Info.CONFIRM_METHOD_SENDER_VOUCHES);
        subject.getSubjectConfirmations().add(sc);
        a.setSubject(subject);
        Conditions c = new ConditionsBuilder().buildObject();
        // The window opens a minute before now and closes validMillis after now: 60000 gives a
        // minute of validity, while -30000 puts NotOnOrAfter thirty seconds in the past, so the
        // assertion is already expired.
        c.setNotBefore(new DateTime().minusMinutes(1));
        c.setNotOnOrAfter(new DateTime().plus(validMillis));
        a.setConditions(c);
        return a;
    }

    static User login(Assertion a) throws AccessException {
        ISCredentials creds = new ISCredentials();
        creds.setSamlAssertion(a);
        // Gives the logged-in User, or throws AccessException when the assertion is refused.
        return AuthenticationManager.authenticate(creds, null, null);
    }

    @Test
    public void trustedAssertionLogsIn() throws Exception {
        assertEquals("Developer", login(assertion("Test STS", "Developer", 60000)).getName());
    }

    /** A token request on behalf of the user, as an authenticated client sends it to the STS. */
    static RahasData onBehalfOf(String user) throws Exception {
        SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope env = f.getDefaultEnvelope();
        // The WS-Trust namespace; the request asks for an Issue of a SAML 2.0 token.
        String wst = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
        OMNamespace ns = f.createOMNamespace(wst, "wst");
        OMElement rst = f.createOMElement("RequestSecurityToken", ns, env.getBody());
        f.createOMElement("RequestType", ns, rst).setText(wst + "/Issue");
        f.createOMElement("TokenType", ns, rst).setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
        OMNamespace wsse = f.createOMNamespace(WSConstants.WSSE_NS, "wsse");
        // The user the token is requested for travels as a UsernameToken inside OnBehalfOf.
        OMElement ut = f.createOMElement("UsernameToken", wsse, f.createOMElement("OnBehalfOf", ns, rst));
        f.createOMElement("Username", wsse, ut).setText(user);
        MessageContext mc = new MessageContext();
        mc.setEnvelope(env);
        Vector results = new Vector();
        // Stands for the WS-Security result of a verified username token of "client", placed under
        // RECV_RESULTS where RahasData finds the requester.
        results.add(new WSSecurityEngineResult(WSConstants.UT, new WSUsernameTokenPrincipal("client", false), null, null, null));
        Vector handlerResults = new Vector();
        handlerResults.add(new WSHandlerResult("", results));
        mc.setProperty(WSHandlerConstants.RECV_RESULTS, handlerResults);
        return new RahasData(mc);
    }

    @Test
    public void issuedTokenLogsIn() throws Exception {
        SOAPEnvelope response = new SAML2TokenIssuer().issue(onBehalfOf("Developer"));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getElementsByTagNameNS finds no Assertion and item(0) is
        // null.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response.toString().getBytes("UTF-8")));
        Element el = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        // The DOM element is turned back into an OpenSAML Assertion so it can go through the same
        // login as a built one.
        Assertion issued = (Assertion) Configuration.getUnmarshallerFactory().getUnmarshaller(el).unmarshall(el);
        assertEquals("IS STS", issued.getIssuer().getValue());
        assertEquals("Developer", login(issued).getName());
    }

    @Test
    public void untrustedOrExpiredAssertionIsRefused() throws Exception {
        try {
            // Must throw AccessException: the issuer is not registered.
            login(assertion("Other STS", "Developer", 60000));
            fail("an assertion of an unknown issuer logged in");
        } catch (AccessException expected) {
        }
        try {
            // Must throw AccessException: the window closed thirty seconds ago.
            login(assertion("Test STS", "Developer", -30000));
            fail("an expired assertion logged in");
        } catch (AccessException expected) {
        }
    }

    /** A SAML 1 assertion of the issuer, as an artifact resolves to, naming the user. */
    static SAMLAssertion artifactAssertion(String issuer, String user, long validMillis) throws Exception {
        // A SAML 1 subject naming the user, with a password authentication statement made now.
        SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(user, null, null), null, null, null);
        SAMLAuthenticationStatement statement = new SAMLAuthenticationStatement(subject,
            SAMLAuthenticationStatement.AuthenticationMethod_Password, new Date(), null, null, null);
        long now = System.currentTimeMillis();
        // Valid from one minute ago until validMillis from now, the same window as the SAML 2
        // builder.
        return new SAMLAssertion(issuer, new Date(now - 60000), new Date(now + validMillis), null, null,
                                 Collections.singleton(statement));
    }

    @Test
    public void anArtifactsAssertionNamesItsUserOnlyWhenATrustedIssuerMadeItAndItIsStillValid() throws Exception {
        // getLoginName gives the subject's name for a trusted, current assertion; for the other
        // two it throws, and any exception counts.
        assertEquals("Developer", SamlUtils.getLoginName(artifactAssertion("Test STS", "Developer", 60000)));
        for (SAMLAssertion a : new SAMLAssertion[] {artifactAssertion("Other STS", "Developer", 60000),
                                                    artifactAssertion("Test STS", "Developer", -30000)}) {
            try {
                SamlUtils.getLoginName(a);
                fail("an assertion of an unknown issuer, or an expired one, named a user");
            } catch (Exception expected) {
            }
        }
    }
}
