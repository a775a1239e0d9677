/*
 * Lists the server's users by invoking the user-list service and turning each returned record into
 * a name and its group names. create checks invoke permission first, audit-logs the grant, then
 * calls the service. Instances are read-only results of that single call.
 */
package com.wm.app.b2b.server.mon;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * One user of the server, as wm.server.access:userList gives it: the name and its groups.
 */
public class StructUserInfo
{
    static final NSName svc_getUsers = NSName.create("wm.server.access:userList");

    String gName;
    String[] gGroups;

    StructUserInfo(IData user)
    {
        IDataCursor c = user.getCursor();
        gName = IDataUtil.getString(c, "name");
        gGroups = IDataUtil.getStringArray(c, "groups");
        c.destroy();
    }

    /** The users of the server; reading them takes the right to list them. */
    public static StructUserInfo[] create() throws ISMException
    {
        // The exception names the service rather than a resource, since no single object is being
        // read.
        if (!Util.permitInvoke(svc_getUsers)) {
            throw new ResourceAccessException(svc_getUsers.toString());
        }
        Util.auditLog(svc_getUsers);
        IData out = Util.serviceInvoke(svc_getUsers, null);
        IDataCursor c = out.getCursor();
        IData[] users = IDataUtil.getIDataArray(c, "users");
        c.destroy();
        // A reply without a users array yields an empty array, never null.
        if (users == null) {
            return new StructUserInfo[0];
        }
        StructUserInfo[] info = new StructUserInfo[users.length];
        for (int i = 0; i < users.length; i++) {
            info[i] = new StructUserInfo(users[i]);
        }
        return info;
    }

    public String getName()
    {
        return gName;
    }

    public String[] getGroups()
    {
        // Users without a groups entry get a shared empty array instead of null.
        return gGroups == null ? Util.EMPTY_STRING_ARRAY : gGroups;
    }
}
