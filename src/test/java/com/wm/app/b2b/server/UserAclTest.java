/*
 * Prepares an auth home and starts UserManager and ACLManager once for the class. It then checks
 * the default accounts and their reload from users.cnf, password and certificate logins through
 * AuthenticationManager, and ACL decisions in deny-by-default and allow-by-default modes,
 * including a save and load of acls.cnf. The managers are static, so users, groups and ACLs added
 * by one test stay for the tests that run after it.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start of users, ACLs and logins: the default accounts UserManager makes without users.cnf,
 * the ACLs ACLManager makes without acls.cnf, and logins through AuthenticationManager and the
 * JAAS modules of the shipped is_jaas.cnf.
 */
public class UserAclTest {

    @BeforeClass
    public static void start() throws Exception {
        AuthHome.make("auth-users");
        UserManager.init();
        // Terminated before init so the ACL setup starts again even if an earlier test class in
        // this JVM already initialised it.
        ACLManager.terminate();
        ACLManager.init(true);
    }

    private static User login(String name, String password) throws AccessException {
        // Credentials are built from the name and the password's characters; the two other
        // arguments are passed as null.
        return AuthenticationManager.authenticate(ISCredentials.create(name, password.toCharArray()), null, null);
    }

    /**
     * Gives the refusal's bundle key when the AccessException carries info, else its message.
     */
    private static String refusal(String name, String password) {
        try {
            login(name, password);
            fail("logged in: " + name);
            // Unreachable, since fail throws; it only satisfies the compiler.
            return null;
        } catch (AccessException e) {
            return e.getInfo() == null ? e.getMessage() : e.getInfo().getBundleKey();
        }
    }

    @Test
    public void defaultAccountsSurviveReload() throws Exception {
        File users = new File(Server.getConfDir(), "users.cnf");
        assertTrue(users.exists());
        // authenticateUser returns the user name on success and null otherwise; "Manage" shows
        // that the password check is case-sensitive.
        assertEquals("Administrator", UserManager.authenticateUser("Administrator", "manage"));
        assertNull(UserManager.authenticateUser("Administrator", "Manage"));
        assertNull(UserManager.authenticateUser("Nobody", "manage"));
        // The Default account does not accept the administrator's password.
        assertNull(UserManager.authenticateUser("Default", "manage"));
        // read back from users.cnf: hashed passwords and the same group objects
        assertTrue(UserManager.load(users));
        assertEquals("Developer", UserManager.authenticateUser("Developer", "isdev"));
        assertTrue(UserManager.getUser("Administrator").isAdministrator());
        assertFalse(UserManager.getUser("Developer").isAdministrator());
        assertTrue(UserManager.getGroup("Everybody").hasMember(UserManager.getUser("Replicator")));
    }

    @Test
    public void basicLogin() throws Exception {
        assertEquals("Administrator", login("Administrator", "manage").getName());
        assertEquals(AccessExceptionBundle.INVALID_CREDENTIALS, refusal("Administrator", "wrong"));
        assertEquals(AccessExceptionBundle.INVALID_CREDENTIALS, refusal("Nobody", "manage"));
        // The account is created with a correct password but disabled, so the refusal is
        // ACCESS_DENY rather than INVALID_CREDENTIALS. Disabled stays in UserManager for later
        // tests.
        User u = UserManager.addUser("Disabled");
        u.setPassword("pw");
        u.setEnabled(false);
        assertEquals(AccessExceptionBundle.ACCESS_DENY, refusal("Disabled", "pw"));
    }

    @Test
    public void unmappedCertificateIsRefused() throws Exception {
        // A new RSA key pair of the provider's default size is made for each run, so the
        // certificate can match no stored user.
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = TestCerts.selfSigned("CN=stranger", kp);
        try {
            AuthenticationManager.authenticate(ISCredentials.create(new X509Certificate[] { cert }), null, null);
            fail("a certificate mapped to no user logged in");
        } catch (AccessException e) {
            // getInfo must be non-null here, unlike in refusal.
            assertEquals(AccessExceptionBundle.INVALID_CREDENTIALS, e.getInfo().getBundleKey());
        }
    }

    @Test
    public void aclAllowAndDeny() throws Exception {
        User admin = UserManager.getUser("Administrator");
        User dev = UserManager.getUser("Developer");
        User anon = UserManager.getDefaultUser();
        assertTrue(ACLManager.allow("Administrators", admin));
        assertFalse(ACLManager.allow("Administrators", dev));
        assertTrue(ACLManager.allow("Developers", dev));
        // Default allows Everybody but denies Anonymous, so the unauthenticated user is refused
        assertTrue(ACLManager.allow("Default", dev));
        assertFalse(ACLManager.allow("Default", anon));
        // A null user is refused like the anonymous one.
        assertFalse(ACLManager.allow("Default", null));
        assertTrue(ACLManager.allow("Anonymous", anon));
        // an unknown ACL falls to the default access, deny
        assertFalse(ACLManager.allow("NoSuchAcl", admin));

        // Developer joins Testers. Tests allows Everybody and denies Testers, so under default
        // deny the deny wins for dev, while admin, not in Testers, is allowed.
        Group testers = UserManager.addGroup("Testers");
        dev.add(testers);
        ACLManager.addGroup("Tests", new Group[] { UserManager.getGroup("Everybody") }, new Group[] { testers });
        assertFalse(ACLManager.allow("Tests", dev));
        assertTrue(ACLManager.allow("Tests", admin));
        ACLManager.setDefault(true);
        try {
            // with access allowed by default a deny holds unless an allow matches too
            ACLManager.addGroup("Open", null, new Group[] { testers });
            assertFalse(ACLManager.allow("Open", dev));
            assertTrue(ACLManager.allow("Open", admin));
            // In allow-by-default mode the same Tests ACL now lets dev in, because its Everybody
            // allow matches as well as the deny.
            assertTrue(ACLManager.allow("Tests", dev));
        } finally {
            // Restores deny-by-default even on failure, since later tests rely on it.
            ACLManager.setDefault(false);
        }
        // acls.cnf keeps the ACLs by the groups' source names
        assertTrue(ACLManager.save());
        // Reloads from the file just saved; dev is still refused by Tests and Testers is still
        // denied, so the groups came back by name.
        ACLManager.load(new File(Server.getConfDir(), ACLManager.ACL_FILE));
        assertFalse(ACLManager.allow("Tests", dev));
        assertTrue(ACLManager.getGroup("Tests").denies(testers));
    }
}
