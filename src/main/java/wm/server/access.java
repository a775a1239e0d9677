package wm.server;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The services of the folder wm.server.access.
 */
public final class access
{
    /** The server's users: name and groups of each, under users. */
    public static final void userList(IData pipeline) throws ServiceException
    {
        // A listed name that getUser cannot find is still reported, without groups.
        List<IData> list = new ArrayList<IData>();
        for (Enumeration e = UserManager.listUsers(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            User u = UserManager.getUser(name);
            IData d = IDataFactory.create();
            IDataCursor dc = d.getCursor();
            dc.insertAfter("name", name);
            if (u != null) {
                Vector<String> groups = u.membershipNames();
                dc.insertAfter("groups", groups.toArray(new String[groups.size()]));
            }
            dc.destroy();
            list.add(d);
        }
        IDataCursor c = pipeline.getCursor();
        // put replaces any users entry already in the pipeline.
        IDataUtil.put(c, "users", list.toArray(new IData[list.size()]));
        c.destroy();
    }

    /**
     * Adds the user username, or updates it: its password (a hashed one is kept as it is) and its
     * groups, which become those of groupList that exist; saves users.cnf.
     */
    public static final void userUpdate(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "username");
        String password = IDataUtil.getString(c, "password");
        String[] groupList = IDataUtil.getStringArray(c, "groupList");
        c.destroy();
        // Checked after the cursor is closed; a blank or whitespace-only name counts as missing.
        required(name, "username");
        try {
            User u = UserManager.getUser(name);
            if (u == null) {
                u = UserManager.addUser(name);
            }
            // addUser may give null; this is reported here instead of failing in the calls below.
            if (u == null) {
                throw new ServiceException("Cannot add user " + name);
            }
            // Without a password the current one is kept, and a new user gets none here.
            if (password != null) {
                u.setPassword(password);
            }
            // A null groupList takes the user out of every group.
            setMembers(u, groupList);
        } catch (ServiceException e) {
            // Rethrown as it is, so its message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // Reached only when the change succeeded; save reports failure by returning false.
        if (!UserManager.save()) {
            throw new ServiceException("Cannot save users.cnf");
        }
    }

    /**
     * Adds the group groupname, or updates it: its members become those of userList that exist;
     * saves users.cnf.
     */
    public static final void groupUpdate(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "groupname");
        String[] userList = IDataUtil.getStringArray(c, "userList");
        c.destroy();
        required(name, "groupname");
        try {
            Group g = UserManager.getGroup(name);
            if (g == null) {
                g = UserManager.addGroup(name);
            }
            if (g == null) {
                throw new ServiceException("Cannot add group " + name);
            }
            // A null userList empties the group.
            setMembers(g, userList);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        if (!UserManager.save()) {
            throw new ServiceException("Cannot save users.cnf");
        }
    }

    /**
     * The members of p become those of names that exist: the groups of a user, the users of a
     * group.
     */
    private static void setMembers(UGClass p, String[] names)
    {
        List<String> list = names == null ? new ArrayList<String>() : Arrays.asList(names);
        // Removals go first and are checked against the current members; only names left out of
        // the new list are removed.
        for (String n : p.membershipNames()) {
            if (!list.contains(n)) {
                p.remove(member(p, n));
            }
        }
        for (String n : list) {
            UGClass m = member(p, n);
            // Unknown names are skipped, and current members are not added a second time.
            if (m != null && !p.hasMember(m)) {
                p.add(m);
            }
        }
    }

    /** The group (of a user p) or the user (of a group p) named. */
    private static UGClass member(UGClass p, String name)
    {
        // Any UGClass that is not a User is taken as a group, so its members are users.
        return p instanceof User ? UserManager.getGroup(name) : UserManager.getUser(name);
    }

    /**
     * Sets the ACL aclname: the groups of allowList and denyList that exist are allowed and
     * denied; saves acls.cnf.
     */
    public static final void aclUpdate(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aclname");
        String[] allow = IDataUtil.getStringArray(c, "allowList");
        String[] deny = IDataUtil.getStringArray(c, "denyList");
        c.destroy();
        required(name, "aclname");
        // The ACL is built afresh from the two lists, so groups named in neither list are in
        // neither.
        ACLGroup acl = new ACLGroup(name);
        // A null list adds nothing, and unknown group names are skipped.
        for (int i = 0; allow != null && i < allow.length; i++) {
            Group g = UserManager.getGroup(allow[i]);
            if (g != null) {
                acl.addAllow(g);
            }
        }
        // A group named in both lists is added to both.
        for (int i = 0; deny != null && i < deny.length; i++) {
            Group g = UserManager.getGroup(deny[i]);
            if (g != null) {
                acl.addDeny(g);
            }
        }
        ACLManager.addGroup(acl);
        try {
            // Unlike UserManager.save, this reports failure as an IOException.
            ACLManager.save();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    private static void required(String value, String name) throws ServiceException
    {
        // Whitespace-only counts as missing, but callers go on using the untrimmed value.
        if (value == null || value.trim().length() == 0) {
            throw new ServiceException(name + " is required");
        }
    }
}
