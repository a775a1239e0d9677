/*
 * Runs LDAPUserManagerV2 against an UnboundID in-memory directory listening on a free port. The
 * directory holds a people and a groups subtree, two users, and one group with one of those users
 * as member. Setup points the server's resources at a local auth-ldap home, copies the JAAS
 * config, deletes any ldap.cnf, selects the V2 provider, restarts UserManager and ACLManager, then
 * adds one configured server built from settings. The tests cover password login, mapping the
 * directory group into an ACL, and reading an old properties file into a configured server whose
 * port has nothing listening.
 */
package com.wm.app.b2b.server.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Directory users: LDAPUserManagerV2 against an LDAP server in this JVM (UnboundID's in-memory
 * directory) finds users, checks their passwords by binding, and maps directory groups to ACLs.
 */
public class LDAPUserManagerTest {

    /**
     * Shared by setup, teardown and the settings URL, which needs its port.
     */
    static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener pick a free port, read back later through getListenPort for the
        // LDAP URL.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        ldap = new InMemoryDirectoryServer(cfg);
        // Entries are added parent first, the base entry before its units and the units before
        // their members, since LDAP needs each entry's parent to exist.
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                 "cn: Alice", "sn: A", "userPassword: secret");
        ldap.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob",
                 "cn: Bob", "sn: B", "userPassword: hunter2");
        // The admins group lists only the first user as member, so the ACL test expects the second
        // user to be refused.
        ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                 "member: uid=alice,ou=people,dc=example,dc=com");
        ldap.startListening();

        File home = new File("auth-ldap").getAbsoluteFile();
        home.mkdirs();
        Server.setResources(new Resources(home, true));
        copy(new File("../../home/config/is_jaas.cnf"), new File(Server.getConfDir(), "is_jaas.cnf"));
        // Deleted so that no mapping saved by an earlier run is read at init; the ACL test later
        // expects the file to have content again.
        new File(Server.getConfDir(), "ldap.cnf").delete();
        Config.setProperty("watt.server.jndi.provider", "com.wm.app.b2b.server.ldap.LDAPUserManagerV2");
        // The provider property is set first, and then the user and ACL managers are shut down and
        // initialised again, so the restart runs with the V2 provider.
        UserManager.jndiShutdown();
        UserManager.init();
        ACLManager.terminate();
        ACLManager.init(true);

        // The URL carries the base DN, and the user and group roots are relative to it. Users are
        // matched by uid, groups by cn, and membership by member.
        IData settings = IDataFactory.create(new Object[][] {
            { "url", "ldap://localhost:" + ldap.getListenPort() + "/dc=example,dc=com" },
            { "uidprop", "uid" }, { "userrootdn", "ou=people" }, { "mattr", "member" },
            { "grouprootdn", "ou=groups" }, { "groupfilter", "(objectClass=groupOfNames)" }, { "gidprop", "cn" } });
        ConfiguredServer cs = new ConfiguredServer();
        cs.setFromData(settings);
        LDAPUserManagerV2.getInstance().addConfiguredServer(cs);
    }

    @AfterClass
    public static void stop() {
        UserManager.jndiShutdown();
        Config.setProperty("watt.server.jndi.provider", "");
        // true also closes the client connections that are still open.
        ldap.shutDown(true);
    }

    /**
     * The loop ends when read returns -1 at end of file; the buffer is not empty, so read does not
     * return 0 here.
     */
    static void copy(File from, File to) throws Exception {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        out.close();
    }

    @Test
    public void directoryPasswords() throws Exception {
        assertEquals("alice", UserManager.authenticateUser("alice", "secret"));
        // A password in the wrong case, an empty password and an unknown user each give null
        // rather than an exception.
        assertNull(UserManager.authenticateUser("alice", "Secret"));
        assertNull(UserManager.authenticateUser("alice", ""));
        assertNull(UserManager.authenticateUser("carol", "secret"));
        // a local user still wins over the directory
        assertEquals("Administrator", UserManager.authenticateUser("Administrator", "manage"));
        // The same check through AuthenticationManager, where a wrong password throws
        // AccessException instead of returning null.
        ISCredentials good = ISCredentials.create("bob", "hunter2".toCharArray());
        assertEquals("bob", AuthenticationManager.authenticate(good, null, null).getName());
        try {
            AuthenticationManager.authenticate(ISCredentials.create("bob", "wrong".toCharArray()), null, null);
            fail("a wrong LDAP password logged in");
        } catch (AccessException expected) {
        }
    }

    @Test
    public void directoryGroupInAcl() throws Exception {
        // The group must come back as an LGroup, whose source name carries the LDAP prefix before
        // the group's cn.
        Group admins = UserManager.getGroup("admins", true);
        assertTrue(admins instanceof LGroup);
        assertEquals("LDAP/admins", admins.getSourceName());
        ACLManager.addGroup("LdapAdmins", new Group[] { admins }, null);
        assertTrue(ACLManager.allow("LdapAdmins", UserManager.getUser("alice")));
        assertFalse(ACLManager.allow("LdapAdmins", UserManager.getUser("bob")));
        // the mapping is kept in ldap.cnf while an ACL names the group
        ACLManager.save();
        // A short cache TTL is set after the save, and the allow check that follows must still
        // pass.
        LDAPUserManagerV2.getInstance().setCacheTTL(1000L);
        assertTrue(new File(Server.getConfDir(), "ldap.cnf").length() > 0);
        assertTrue(ACLManager.allow("LdapAdmins", UserManager.getUser("alice")));
    }

    @Test
    public void anOldPropertiesFileIsUpgradedWithItsServerWhileTheDirectoryCannotBeReached() throws Exception {
        File cnf = new File(Server.getConfDir(), "ldap.cnf");
        File keep = new File(Server.getConfDir(), "ldap.cnf.keep");
        // A socket is opened on port 0 and closed again to get a port with nothing listening, so
        // the old file names a directory that cannot be reached.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        UserManager.jndiShutdown();
        // ldap.cnf is copied aside and restored in finally, together with the V2 provider and a
        // fresh init, so the other tests find their configured server again.
        copy(cnf, keep);
        try {
            FileOutputStream out = new FileOutputStream(cnf);
            // Written in the old properties form and encoded as ISO-8859-1; the assertion expects
            // the server and the directory root to be merged into one URL.
            out.write(("watt.server.ldap.server=ldap://localhost:" + port + "\n"
                       + "watt.server.ldap.directoryRoot=dc=example,dc=com\n"
                       + "watt.server.ldap.attr.userId=uid\nwatt.server.ldap.attr.member=member\n").getBytes("ISO-8859-1"));
            out.close();
            Config.setProperty("watt.server.jndi.provider", "com.wm.app.b2b.server.LDAPUserManager");
            UserManager.init();
            ConfiguredServer cs = LDAPUserManagerV2.getInstance().getConfiguredServer(0);
            // A missing server gives a null URL, so a failure shows in the equality message
            // instead of as a NullPointerException.
            assertEquals("ldap://localhost:" + port + "/dc=example,dc=com", cs == null ? null : cs.getURL());
        } finally {
            UserManager.jndiShutdown();
            copy(keep, cnf);
            keep.delete();
            Config.setProperty("watt.server.jndi.provider", "com.wm.app.b2b.server.ldap.LDAPUserManagerV2");
            UserManager.init();
        }
    }
}
