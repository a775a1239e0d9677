package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.util.JournalLogger;

/**
 * A user of an LDAP directory: its password is checked by binding to the directory as the
 * user's DN, and its membership in an LDAP group by asking the directory. A password that bound
 * is remembered for the manager's credential expiry time.
 */
public class LUser extends User {

    String dn;
    ConfiguredServer server;

    public LUser(String uid, String dn, ConfiguredServer server) {
        super(uid);
        this.dn = dn;
        this.server = server;
        setSource(LDAP);
        addCredential(new BindCredential());
    }

    public String getDN() {
        return dn;
    }

    public ConfiguredServer getServer() {
        return server;
    }

    /**
     * Membership in an LDAP group is asked of the directory through the manager. With no manager
     * it is logged and answered false. Other kinds of member are left to User.
     */
    public boolean hasMember(UGClass member) {
        if (member instanceof LGroup) {
            LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
            if (lum == null) {
                JournalLogger.logError(21, 2);
                return false;
            }
            return lum.isMember(server, this, (LGroup) member);
        }
        return super.hasMember(member);
    }

    public String toString() {
        return getName() + "[" + dn + "]";
    }

    /**
     * The password credential of the user: a guess is right when the directory accepts it.
     */
    class BindCredential extends Credential {

        private long goodUntil;

        BindCredential() {
            super(1, null);
        }

        /**
         * A null or empty guess is refused without asking the directory. A remembered password
         * answers without a bind until goodUntil passes. A failed bind forgets the remembered
         * value, so the next check binds again.
         */
        public synchronized boolean check(String guess) {
            if (guess == null || guess.length() == 0) return false;
            if (value != null && System.currentTimeMillis() < goodUntil && super.check(guess)) return true;
            LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
            if (lum == null) {
                JournalLogger.logError(20, 2);
                return false;
            }
            if (!lum.bind(server, dn, guess)) {
                value = null;
                return false;
            }
            value = guess;
            // The expiry is added to a millisecond clock. For example, an expiry of 600000 keeps a
            // good password for ten minutes after its bind.
            goodUntil = System.currentTimeMillis() + lum.getCacheExpire();
            return true;
        }
    }
}
