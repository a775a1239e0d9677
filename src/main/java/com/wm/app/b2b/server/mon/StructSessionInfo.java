package com.wm.app.b2b.server.mon;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * One session of the server, as wm.server.query:getSessionList gives it: its id, user, name, when
 * it started, when it was last used and how many calls it made.
 */
public class StructSessionInfo
{
    static final NSName svc_getSessionList = NSName.create("wm.server.query:getSessionList");

    String gSessionID;
    String gUser;
    String gName;
    long gStart;
    long gLast;
    int gCalls;

    StructSessionInfo(IData session)
    {
        IDataCursor c = session.getCursor();
        gSessionID = IDataUtil.getString(c, "ssnid");
        gUser = IDataUtil.getString(c, "user");
        gName = IDataUtil.getString(c, "name");
        // A missing or malformed time gives 0 instead of failing the whole list.
        gStart = toLong(IDataUtil.getString(c, "start"));
        gLast = toLong(IDataUtil.getString(c, "last"));
        // The cast keeps only the low 32 bits, so "5000000000" calls becomes 705032704.
        gCalls = (int) toLong(IDataUtil.getString(c, "calls"));
        c.destroy();
    }

    /**
     * Null and text that is not a whole number both give 0; surrounding spaces are trimmed first.
     */
    static long toLong(String s)
    {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The sessions of the server now. */
    public static StructSessionInfo[] create() throws ISMException
    {
        // Holds no permission check, unlike StructUserInfo.create.
        IData out = Util.serviceInvoke(svc_getSessionList, null);
        IDataCursor c = out.getCursor();
        IData[] sessions = IDataUtil.getIDataArray(c, "sessions");
        c.destroy();
        // No "sessions" entry gives an empty array, never null.
        if (sessions == null) {
            return new StructSessionInfo[0];
        }
        StructSessionInfo[] info = new StructSessionInfo[sessions.length];
        // One entry per record, in the order the service lists them.
        for (int i = 0; i < sessions.length; i++) {
            info[i] = new StructSessionInfo(sessions[i]);
        }
        return info;
    }

    public String getSessionID()
    {
        return gSessionID;
    }

    public String getUser()
    {
        return gUser;
    }

    public String getName()
    {
        return gName;
    }

    /** When the session started, in milliseconds. */
    public long getStartTime()
    {
        return gStart;
    }

    /** When the session was last used, in milliseconds. */
    public long getLastAccessTime()
    {
        return gLast;
    }

    public int getNumCalls()
    {
        return gCalls;
    }
}
