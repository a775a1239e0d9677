package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * A directory of users and groups outside the server (LDAP, the central directory), asked by
 * UserManager for the names its own users.cnf does not hold.
 */
public interface JNDIManagerIf {

    /**
     * Starts the manager; false when it cannot (or already) run.
     */
    public boolean initialize();

    /**
     * Stops what initialize started.
     */
    public void shutdown();

    /**
     * @return the directory's user of that name, or null
     */
    public User getUser(String name);

    /**
     * @return the directory's group of that name, or null
     */
    public Group getGroup(String name);

    /**
     * @return the directory's users (User objects), or null when it does not list them
     */
    public Enumeration listUsers();

    /**
     * @return the directory's groups (Group objects), or null when it does not list them
     */
    public Enumeration listGroups();

    /**
     * The directory context the lookups go through.
     */
    public DirContext getDirContext();

    /**
     * The manager's settings.
     */
    public Values getConfiguration();

    /**
     * @return the groups whose names match, as IData (dirId, dirName, type, name)
     */
    public Vector<IData> searchGroups(String searchString);
}
