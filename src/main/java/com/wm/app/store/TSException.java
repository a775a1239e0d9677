package com.wm.app.store;

import com.wm.util.BasisException;

/**
 * The transient store's exception. Its messages put the component id and the message id in the
 * first two places, so the caller's parameters are {2}, {3} and on.
 */
public class TSException extends BasisException
{
    private static final long serialVersionUID = 1L;

    static final String COMPONENT = "BAT";

    public TSException(String msg)
    {
        super(null, null, (String[]) null, msg);
    }

    public TSException(Throwable t)
    {
        super(t);
    }

    public TSException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, null, withIds(msgId, parms), defaultMsg);
    }

    static String[] withIds(String msgId, String[] parms)
    {
        int n = parms == null ? 0 : parms.length;
        String[] all = new String[n + 2];
        all[0] = COMPONENT;
        all[1] = msgId;
        for (int i = 0; i < n; i++)
            all[i + 2] = parms[i];
        return all;
    }
}
