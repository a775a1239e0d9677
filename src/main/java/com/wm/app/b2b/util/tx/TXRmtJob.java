package com.wm.app.b2b.util.tx;

import com.wm.util.coder.Codable;
import com.wm.util.tx.TXJob;

/**
 * A job that delivers a service invocation to a remote server: the remote transaction id, the job
 * it follows, the retries allowed and done, the remote interface and service, whether it is one
 * way, and the client context it connects with. Waiters synchronize on an object of its own.
 */
public class TXRmtJob extends TXJob
{
    /**
     * Transient, so it is not part of the job's serialized state. Waiters may share one lock
     * object through setObjectToSync.
     */
    private transient Object objectToSync = new Object();

    public TXRmtJob()
    {
    }

    public TXRmtJob(String tid, long ttl)
    {
        super(tid, ttl);
    }

    public String getRmtTid()
    {
        return (String) values.get("rmtTid");
    }

    public String getFollowTid()
    {
        return (String) values.get("followTid");
    }

    public int getRetryLimit()
    {
        return intValue("retryLimit");
    }

    public int getRetries()
    {
        return intValue("retries");
    }

    public String getIfc()
    {
        return (String) values.get("ifc");
    }

    public String getSvc()
    {
        return (String) values.get("svc");
    }

    public boolean isOneWay()
    {
        // Accepts Boolean.TRUE or the string "true". A missing value becomes "null", and "TRUE"
        // does not match, so both give false.
        return "true".equals(String.valueOf(values.get("oneWay")));
    }

    public Codable getContext()
    {
        return (Codable) values.get("context");
    }

    public Object getObjectToSync()
    {
        return objectToSync;
    }

    public void setObjectToSync(Object o)
    {
        objectToSync = o;
    }

    /**
     * Numbers are truncated (3.7 gives 3), and a Long beyond int range wraps. Strings are parsed
     * ("5" gives 5). Missing or unparsable values (" 5", "x") give 0.
     */
    private int intValue(String key)
    {
        Object o = values.get(key);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? 0 : Integer.parseInt(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
