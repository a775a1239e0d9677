package com.wm.util.tx;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * One guaranteed-delivery job: its transaction id, time to live, status (NEW until a request runs
 * it, PENDING while it runs, DONE with its result, FAILED when a restart interrupted it and may
 * not retry it), the owner (server) that ran it and the server and port it was invoked on. Its
 * state is kept as values (tid, ttl, status, owner, server, port, timeCreated, timeUpdated, data),
 * as the job store saves and loads them.
 */
public class TXJob implements ValuesCodable
{
    public static final String NEW = "NEW";
    public static final String PENDING = "PENDING";
    public static final String DONE = "DONE";
    public static final String FAILED = "FAILED";

    protected Values values = new Values();

    public TXJob()
    {
    }

    public TXJob(String tid, long ttl)
    {
        long now = System.currentTimeMillis();
        values.put("tid", tid);
        values.put("ttl", Long.valueOf(ttl));
        values.put("status", NEW);
        values.put("timeCreated", Long.valueOf(now));
        values.put("timeUpdated", Long.valueOf(now));
    }

    public Values getValues()
    {
        return values;
    }

    public void setValues(Values vals)
    {
        values = new Values();
        if (vals != null) {
            String[] keys = vals.getValueKeys();
            for (int i = 0; i < keys.length; i++) {
                values.put(keys[i], vals.get(keys[i]));
            }
        }
    }

    public void setValue(String key, Object value)
    {
        values.put(key, value);
    }

    public String getTid()
    {
        return (String) values.get("tid");
    }

    public long getTtl()
    {
        return longValue("ttl");
    }

    public String getStatus()
    {
        return (String) values.get("status");
    }

    public String getOwner()
    {
        return (String) values.get("owner");
    }

    public String getInvokedServer()
    {
        return (String) values.get("server");
    }

    public void setInvokedServer(String server)
    {
        values.put("server", server);
    }

    public String getInvokedPort()
    {
        return (String) values.get("port");
    }

    public void setInvokedPort(String port)
    {
        values.put("port", port);
    }

    public long getTimeCreated()
    {
        return longValue("timeCreated");
    }

    public long getTimeUpdated()
    {
        return longValue("timeUpdated");
    }

    /** The service's result once the job is done (null until then, or until the store reads it). */
    public IData getData()
    {
        return (IData) values.get("data");
    }

    public void resetData()
    {
        values.remove("data");
    }

    public boolean isNew()
    {
        return NEW.equals(getStatus());
    }

    public boolean isPending()
    {
        return PENDING.equals(getStatus());
    }

    public boolean isDone()
    {
        return DONE.equals(getStatus());
    }

    public boolean isFailed()
    {
        return FAILED.equals(getStatus());
    }

    /** Past its time to live since it last changed. */
    public boolean isExpired()
    {
        return System.currentTimeMillis() - getTimeUpdated() > getTtl();
    }

    public boolean isMine(String owner)
    {
        return owner != null && owner.equals(getOwner());
    }

    /** The owner runs the job now. */
    public void start(String owner)
    {
        values.put("owner", owner);
        setStatus(PENDING);
    }

    /** The job ran; its result is kept for repeated requests. */
    public void done(IData out)
    {
        values.put("data", out);
        setStatus(DONE);
    }

    /** The job may run again. */
    public void reset()
    {
        setStatus(NEW);
    }

    public void fail()
    {
        setStatus(FAILED);
    }

    protected void setStatus(String status)
    {
        values.put("status", status);
        values.put("timeUpdated", Long.valueOf(System.currentTimeMillis()));
    }

    /** The job as the job log shows it: its id and status. */
    public String getStatusMsg()
    {
        return getTid() + " " + getStatus();
    }

    private long longValue(String key)
    {
        Object o = values.get(key);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof String) {
            try {
                return Long.parseLong((String) o);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
