package com.wm.app.b2b.server;

/**
 * A group of users of the server. Its members are the names of the users in it; the user keeps
 * the names of its groups.
 *
 * @see UGClass
 */
public class Group extends UGClass {

    /**
     * Creates an unnamed group
     */
    public Group() { }

    /**
     * Construct a new group with the given name.
     */
    public Group(String name) {
        super(name);
    }

    /**
     * Adds the specified user to this group
     */
    public User add(User u) {
        return (User)super.add(u);
    }

    /**
     * get the name of this group as ACLs hold it: the name qualified by the store the group comes
     * from ("local/" for the server's own groups, "LDAP/" for directory groups).
     */
    public String getSourceName() {
        // Any other source gives the bare name, e.g. "admin" rather than "local/admin".
        if (source == WM) return "local/" + name;
        if (source == LDAP) return "LDAP/" + name;
        return name;
    }
}
