/*
 * Holds the settings of one LDAP directory and answers the user manager's questions about it. Each
 * call opens a short-lived JNDI context and closes it before returning. Settings round-trip
 * through IData in getAsData and setFromData. That IData never holds the search password, only a
 * handle into the outbound password store; setCredential fills the handle and getCredential reads
 * it lazily. Searches run as the configured principal, or anonymously, through open(), while
 * bind() opens a context as the user being checked. Most lookups log failures and return null,
 * false or an empty result, but listUsers and searchGroups rethrow.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataCodable;
import com.wm.util.security.WmSecureString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * One LDAP directory the LDAP user manager asks, with its settings (as stored in ldap.cnf):
 * url (ldap:// or ldaps://host:port/base DN), prin and the handle of its password (the DN the
 * server searches as; none for anonymous search), uidprop (the attribute holding a user id),
 * userrootdn (where users are, below the base DN), mattr (the member attribute of groups),
 * grouprootdn, groupfilter and gidprop (where groups are, which entries are groups and the
 * attribute holding a group's name) and timeout (seconds). The search password given as "cred"
 * is kept in the outbound password store, not in the settings.
 */
public class ConfiguredServer implements IDataCodable, IDataPortable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * setCredential completes this handle with the URL, a dot and the principal, so the same
     * principal on two URLs gets two separate store entries.
     */
    static final String CRED_HANDLE_PREFIX = "wm.is.admin.ldap.";

    String url;
    String prin;
    String credHandle;
    String uidprop = "uid";
    String userrootdn = "";
    String mattr = "member";
    String grouprootdn = "";
    String groupfilter = "(objectClass=groupOfNames)";
    String gidprop = "cn";
    /**
     * Seconds: open() and search() multiply it by 1000 for the JNDI connect, read and search time
     * limits, so 20 gives 20000 ms.
     */
    int timeout = 20;

    /**
     * Transient, so it is not serialized; after deserialization getCredential fetches the password
     * again through credHandle.
     */
    private transient String cred;

    public ConfiguredServer() {
    }

    public String getURL() {
        return url;
    }

    public String getPrincipal() {
        return prin;
    }

    // ----- settings

    public IData getAsData() {
        // Writes the handle, not the password, and the timeout as text; setFromData reads back
        // every key written here.
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("url", url);
        c.insertAfter("prin", prin);
        c.insertAfter("credHandle", credHandle);
        c.insertAfter("uidprop", uidprop);
        c.insertAfter("userrootdn", userrootdn);
        c.insertAfter("mattr", mattr);
        c.insertAfter("grouprootdn", grouprootdn);
        c.insertAfter("groupfilter", groupfilter);
        c.insertAfter("gidprop", gidprop);
        c.insertAfter("timeout", String.valueOf(timeout));
        c.destroy();
        return data;
    }

    public void setFromData(IData data) {
        // A key that is missing or null keeps the field's current value, so a partial IData
        // changes only what it names.
        if (data == null) return;
        IDataCursor c = data.getCursor();
        url = get(c, "url", url);
        prin = get(c, "prin", prin);
        credHandle = get(c, "credHandle", credHandle);
        uidprop = get(c, "uidprop", uidprop);
        userrootdn = get(c, "userrootdn", userrootdn);
        mattr = get(c, "mattr", mattr);
        grouprootdn = get(c, "grouprootdn", grouprootdn);
        groupfilter = get(c, "groupfilter", groupfilter);
        gidprop = get(c, "gidprop", gidprop);
        // A timeout that does not parse as an integer is ignored and the previous value stays.
        String t = get(c, "timeout", null);
        if (t != null) {
            try {
                timeout = Integer.parseInt(t.trim());
            } catch (NumberFormatException e) {
            }
        }
        // The password is applied last, after url and prin are updated, because setCredential
        // builds the store handle from those two fields.
        String newCred = get(c, "cred", null);
        c.destroy();
        if (newCred != null) setCredential(newCred);
    }

    public IData getIData() {
        return getAsData();
    }

    public void setIData(IData data) {
        setFromData(data);
    }

    private static String get(IDataCursor c, String key, String dflt) {
        // Returns the default when the key is absent or its value is null; any other value is
        // converted with toString.
        if (!c.first(key)) return dflt;
        Object v = c.getValue();
        return v == null ? dflt : v.toString();
    }

    /**
     * Keeps the search password in the outbound password store.
     */
    void setCredential(String password) {
        // The plain text is kept as well, so getCredential need not go back to the store.
        cred = password;
        String handle = CRED_HANDLE_PREFIX + url + "." + prin;
        try {
            // A null or empty password removes any entry stored under this handle and clears
            // credHandle, so open() will then send an empty password for the principal.
            if (password == null || password.length() == 0) {
                if (OutboundPasswordManager.handleInUse(handle)) OutboundPasswordManager.removePassword(handle);
                credHandle = null;
            } else {
                OutboundPasswordManager.storePassword(handle, new WmSecureString(password));
                credHandle = handle;
            }
        } catch (Exception e) {
            JournalLogger.logError(18, 2, handle, e.getLocalizedMessage());
        }
    }

    private String getCredential() {
        // Goes to the store only when nothing is cached and a handle exists; with no handle it
        // returns null, which open() turns into an empty password.
        if (cred != null || credHandle == null) return cred;
        try {
            WmSecureString pw = OutboundPasswordManager.retrievePassword(credHandle);
            cred = pw == null ? null : pw.toString();
        } catch (Exception e) {
            JournalLogger.logError(17, 2, credHandle, e.getLocalizedMessage());
        }
        return cred;
    }

    /**
     * Drops the search password from the password store; the server is being removed.
     */
    public void cleanup() {
        // Nothing to remove when no password was ever stored.
        if (credHandle == null) return;
        try {
            OutboundPasswordManager.removePassword(credHandle);
        } catch (Exception e) {
            JournalLogger.logError(19, 2, credHandle, e.getLocalizedMessage());
        }
        credHandle = null;
        cred = null;
    }

    // ----- directory access

    private String providerURL() {
        // Only ldaps URLs are passed through LDAPUtil.fixLdapsUrl; any other URL goes to JNDI as
        // configured.
        if (url != null && url.toLowerCase().startsWith("ldaps://")) return LDAPUtil.fixLdapsUrl(url);
        return url;
    }

    /** The base DN of the URL, "" when it names none. */
    private String baseDN() {
        int i = url == null ? -1 : url.indexOf('/', url.indexOf("//") + 2);
        return i < 0 ? "" : url.substring(i + 1);
    }

    private DirContext open(String dn, String password) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerURL());
        // ldaps also needs the SSL security protocol set, besides the rewritten URL.
        if (url.toLowerCase().startsWith("ldaps://")) env.put(Context.SECURITY_PROTOCOL, "ssl");
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout * 1000));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout * 1000));
        // A DN means a simple bind with that DN and password; with no DN the context is anonymous.
        if (dn != null && dn.length() > 0) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return new InitialDirContext(env);
    }

    /** A context to search with, as the configured principal (or anonymous). */
    private DirContext open() throws NamingException {
        // Authentication failures and other naming failures are logged with different messages,
        // then rethrown so callers can tell a failed open from an empty result.
        try {
            return open(prin, getCredential());
        } catch (AuthenticationException e) {
            JournalLogger.logError(35, 2, url, prin, e.getLocalizedMessage());
            throw e;
        } catch (NamingException e) {
            JournalLogger.logError(22, 2, url, e.getLocalizedMessage());
            throw e;
        }
    }

    private static void close(DirContext ctx) {
        // Closing problems are logged and swallowed, so a finally block never replaces the
        // method's result.
        if (ctx == null) return;
        try {
            ctx.close();
        } catch (NamingException e) {
            JournalLogger.logError(24, 2, "", e.getLocalizedMessage());
        }
    }

    /** The name of a full DN relative to the URL's base DN. */
    private String relative(String dn) {
        // Context names resolve below the provider URL's base DN, so a full DN must lose that
        // suffix: with base "dc=example,dc=com", "cn=admins,ou=groups,dc=example,dc=com" becomes
        // "cn=admins,ou=groups".
        String base = baseDN();
        if (base.length() == 0) return dn;
        // A DN equal to the base becomes "", naming the context itself; a DN outside the base is
        // passed on unchanged.
        if (dn.equalsIgnoreCase(base)) return "";
        if (dn.toLowerCase().endsWith("," + base.toLowerCase())) return dn.substring(0, dn.length() - base.length() - 1);
        return dn;
    }

    private NamingEnumeration search(DirContext ctx, String root, String filter, Object[] args, String[] attrs)
            throws NamingException {
        SearchControls sc = new SearchControls();
        // Subtree scope finds entries at any depth below the root; a null root searches from the
        // base DN.
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(attrs);
        sc.setTimeLimit(timeout * 1000);
        // Without arguments the filter is used as written; with arguments JNDI substitutes {0}
        // with an encoded value, so a '(' or '*' in the value cannot change the filter.
        if (args == null) return ctx.search(root == null ? "" : root, filter, sc);
        return ctx.search(root == null ? "" : root, filter, args, sc);
    }

    /**
     * @return the DN of the user with that id, or null when there is none or more than one
     */
    public String getDNFromUid(String uid) {
        if (uid == null || uid.length() == 0) return null;
        DirContext ctx = null;
        try {
            ctx = open();
            // Asks for no attributes because only the entry's full name is needed; the uid goes in
            // as a filter argument.
            NamingEnumeration e = search(ctx, userrootdn, "(" + uidprop + "={0})", new Object[] { uid }, new String[0]);
            String dn = null;
            while (e.hasMore()) {
                SearchResult sr = (SearchResult) e.next();
                // A second match makes the id ambiguous, so the method logs it and returns null
                // rather than picking one.
                if (dn != null) {
                    JournalLogger.logError(7, 2, uidprop, uid);
                    return null;
                }
                dn = sr.getNameInNamespace();
            }
            return dn;
        } catch (NamingException e) {
            JournalLogger.logError(10, 2, uid, e.getLocalizedMessage());
            return null;
        } finally {
            close(ctx);
        }
    }

    /**
     * @return true when the directory accepts the password for the DN
     */
    public boolean bind(String dn, String password) {
        // In LDAP a simple bind with a DN and an empty password is an unauthenticated bind that
        // servers may accept, so empty passwords are refused before contacting the directory.
        if (dn == null || password == null || password.length() == 0) return false;
        DirContext ctx = null;
        try {
            // Opening the context is the password check; the context is closed at once in finally.
            ctx = open(dn, password);
            return true;
        } catch (AuthenticationException e) {
            JournalLogger.logWarning(11, 2, dn);
            return false;
        } catch (NamingException e) {
            JournalLogger.logError(25, 2, url, e.getLocalizedMessage());
            return false;
        } finally {
            close(ctx);
        }
    }

    /**
     * @return true when the group's member attribute names the user's DN
     */
    public boolean isMember(LUser u, LGroup g) {
        if (u == null || g == null || g.getDN() == null || u.getDN() == null) return false;
        DirContext ctx = null;
        try {
            ctx = open();
            // Reads only the member attribute of the group entry, addressed relative to the base
            // DN.
            Attributes attrs = ctx.getAttributes(relative(g.getDN()), new String[] { mattr });
            Attribute a = attrs.get(mattr);
            if (a == null) return false;
            // DNs are compared as parsed LdapName objects rather than as raw text; a member value
            // that does not parse as a DN is skipped instead of failing the check.
            LdapName user = new LdapName(u.getDN());
            for (NamingEnumeration e = a.getAll(); e.hasMore(); ) {
                Object v = e.next();
                try {
                    if (v != null && user.equals(new LdapName(v.toString()))) return true;
                } catch (NamingException bad) {
                    // not a DN
                }
            }
            return false;
        } catch (NamingException e) {
            JournalLogger.logError(14, 2, url, g.getDN(), mattr, e.getLocalizedMessage());
            return false;
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the groups under the root that match the filter: group name (the attribute gidp)
     * to DN
     */
    public IData findGroups(String groot, String gfilt, String gidp) {
        IData found = IDataFactory.create();
        IDataCursor c = found.getCursor();
        DirContext ctx = null;
        try {
            ctx = open();
            // Null arguments mean gfilt is sent exactly as written, so callers must escape any
            // values inside it.
            NamingEnumeration e = search(ctx, groot, gfilt, null, new String[] { gidp });
            boolean any = false;
            while (e.hasMore()) {
                SearchResult sr = (SearchResult) e.next();
                Attribute a = sr.getAttributes().get(gidp);
                // Entries without the name attribute are logged and left out; otherwise the
                // attribute's first value becomes the key and the full DN the value.
                if (a == null || a.size() == 0) {
                    JournalLogger.logWarning(13, 2, sr.getNameInNamespace(), gidp);
                    continue;
                }
                c.insertAfter(a.get().toString(), sr.getNameInNamespace());
                any = true;
            }
            // An empty result is only a warning; on a naming failure the entries collected so far
            // are still returned.
            if (!any) JournalLogger.logWarning(45, 2, url, groot, gfilt);
        } catch (NamingException e) {
            JournalLogger.logError(14, 2, url, groot, gfilt, e.getLocalizedMessage());
        } finally {
            c.destroy();
            close(ctx);
        }
        return found;
    }

    /**
     * @return the ids of the directory's users
     */
    public ArrayList listUsers() throws NamingException {
        ArrayList users = new ArrayList();
        // open() is outside the try: if it fails it has already logged, and the exception
        // propagates with no context to close.
        DirContext ctx = open();
        try {
            // "=*" is a presence filter, so only entries that have the id attribute are returned.
            NamingEnumeration e = search(ctx, userrootdn, "(" + uidprop + "=*)", null, new String[] { uidprop });
            while (e.hasMore()) {
                Attribute a = ((SearchResult) e.next()).getAttributes().get(uidprop);
                if (a != null && a.size() > 0) users.add(a.get().toString());
            }
        } catch (NamingException e) {
            JournalLogger.logError(44, 2, url, null, userrootdn, e.getLocalizedMessage());
            throw e;
        } finally {
            close(ctx);
        }
        return users;
    }

    /**
     * @return the groups whose name matches the search string (null: all; '*' is a wildcard),
     * each named "name[dn]" with '|' for ',' in the DN, as UserManager's group searches give them
     */
    public Vector<IData> searchGroups(String searchString) throws NamingException {
        Vector<IData> groups = new Vector<IData>();
        // The search string is escaped but '*' survives: with the default settings "dev(*" gives
        // "(&(objectClass=groupOfNames)(cn=dev\28*))", and a null search string gives "cn=*".
        String filter = "(&" + groupfilter + "(" + gidprop + "=" + (searchString == null ? "*" : escape(searchString)) + "))";
        DirContext ctx = open();
        try {
            NamingEnumeration e = search(ctx, grouprootdn, filter, null, new String[] { gidprop });
            while (e.hasMore()) {
                SearchResult sr = (SearchResult) e.next();
                Attribute a = sr.getAttributes().get(gidprop);
                if (a == null || a.size() == 0) continue;
                // Commas in the DN are swapped for '|', so "cn=admins,dc=example" becomes
                // "admins[cn=admins|dc=example]".
                String name = a.get().toString() + "[" + sr.getNameInNamespace().replace(',', '|') + "]";
                groups.add(UserManager.makeIData(url, url, UserManager.getMessage(UserManager.Group), name));
            }
        } catch (NamingException e) {
            JournalLogger.logError(14, 2, url, grouprootdn, filter, e.getLocalizedMessage());
            throw e;
        } finally {
            close(ctx);
        }
        return groups;
    }

    /** Escapes a search value, keeping '*' as the wildcard. */
    private static String escape(String s) {
        // Hex-escapes the characters that would end or alter a filter value; '*' is not among
        // them, so it keeps its wildcard meaning.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '\\': sb.append("\\5c"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public String toString() {
        return url;
    }
}
