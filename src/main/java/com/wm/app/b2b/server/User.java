package com.wm.app.b2b.server;

/**
 * A user of the server.
 *
 * @see UGClass
 */
public class User extends UGClass {

    /**
     * Creates an unnamed user
     */
    public User() { }
    
    /**
     * Construct a new user with the given name.
     * 
     * @param name
     *            the name
     */
    public User(String name) {
        super(name);
    }

    /**
     * Adds the specified group to this user
     */
    public Group add(Group g) {
        return (Group)super.add(g);
    }

    /**
     * Indicates if this user is an administrator
     * 
     * @return true if this user is an administrator
     */
    public boolean isAdministrator() {
        // The user counts as an administrator only while UserManager's admin group holds it as a
        // member.
        return UserManager.getAdminGroup().hasMember(this);
    }

    /**
     * Indicates if this user is a replicator
     * 
     * @return true if this user is a replicator
     */
    public boolean isReplicator() {
        return UserManager.getReplicatorGroup().hasMember(this);
    }
    
    /**
     * get the name of this user suitable for accounting in the journal
     */
    public String getSourceName() {
        // When source is 1, the name gets a "local/" prefix, so user "bob" is journaled as
        // "local/bob"; any other source uses the bare name.
        if (source == 1) return "local/" + name;
        return name;
    }
}
