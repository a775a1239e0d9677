package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.auth.saml.ServiceUtils;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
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
 * sender-vouches assertion of a trusted issuer logs its subject in; an assertion of an issuer
 * the server does not trust, or one no longer valid, is refused.
 */
public class SamlLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        AuthHome.make("auth-saml");
        UserManager.init();
        ServiceUtils.init();
        SAMLIssuerUtil.init();
        SAMLIssuerUtil.addIssuer(new SAMLIssuer("Test STS", null, null, 0).getIData());
        AuthenticationManager.setCurrentContext(AuthenticationManager.IS_MSG_LOGIN_CONTEXT);
    }

    @AfterClass
    public static void stop() {
        AuthenticationManager.setCurrentContext(AuthenticationManager.IS_TRANSPORT_LOGIN_CONTEXT);
    }

    static Assertion assertion(String issuerName, String user, long validMillis) {
        Assertion a = new AssertionBuilder().buildObject();
        a.setVersion(SAMLVersion.VERSION_20);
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
        c.setNotBefore(new DateTime().minusMinutes(1));
        c.setNotOnOrAfter(new DateTime().plus(validMillis));
        a.setConditions(c);
        return a;
    }

    static User login(Assertion a) throws AccessException {
        ISCredentials creds = new ISCredentials();
        creds.setSamlAssertion(a);
        return AuthenticationManager.authenticate(creds, null, null);
    }

    @Test
    public void trustedAssertionLogsIn() throws Exception {
        assertEquals("Developer", login(assertion("Test STS", "Developer", 60000)).getName());
    }

    @Test
    public void untrustedOrExpiredAssertionIsRefused() throws Exception {
        try {
            login(assertion("Other STS", "Developer", 60000));
            fail("an assertion of an unknown issuer logged in");
        } catch (AccessException expected) {
        }
        try {
            login(assertion("Test STS", "Developer", -30000));
            fail("an expired assertion logged in");
        } catch (AccessException expected) {
        }
    }
}
