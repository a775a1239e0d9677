package com.wm.app.b2b.server.mon;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * The server's licence key, as wm.server.query:getKeyInfo gives it: the customer, the licensed
 * sessions, when it expires and whether it is valid.
 */
public class StructKeyInfo
{
    /**
     * Invoked once per create; the result is held, not re-read.
     */
    static final NSName svc_getKeyInfo = NSName.create("wm.server.query:getKeyInfo");

    IData gKeyInfo;

    StructKeyInfo(IData keyInfo)
    {
        gKeyInfo = keyInfo;
    }

    public static StructKeyInfo create() throws ISMException
    {
        return new StructKeyInfo(Util.serviceInvoke(svc_getKeyInfo, null));
    }

    /**
     * Reads the held record on each call; a missing key gives null.
     */
    String get(String key)
    {
        IDataCursor c = gKeyInfo.getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        return v;
    }

    public String getCustomerID()
    {
        return get("custID");
    }

    /**
     * Gives 0 when "licenses" is missing or not a whole number, e.g. "unlimited" or "5.0".
     */
    public int getLicensedSessions()
    {
        try {
            return Integer.parseInt(get("licenses"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** When the key expires, or null when it does not. */
    public String getExpirationDate()
    {
        return get("expires");
    }

    /**
     * False unless "valid" is "true" in any case; missing counts as false.
     */
    public boolean isValid()
    {
        return Boolean.valueOf(get("valid")).booleanValue();
    }

    /**
     * Like isValid: only "true" in any case counts.
     */
    public boolean isExpired()
    {
        return Boolean.valueOf(get("expired")).booleanValue();
    }
}
