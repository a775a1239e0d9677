package com.wm.util.tx;

import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.UUID;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Where the job manager keeps its jobs. A store knows who owns the jobs it runs: this server, as
 * its host and primary port ("host:port"), and this run of it (an instance id new at each start,
 * so that locks left by an earlier run can be told from live ones).
 */
public abstract class TXJobStore
{
    protected String ownerHost;
    protected String ownerPort;
    protected String ownerInstance;

    protected TXJobStore()
    {
        try {
            ownerHost = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            ownerHost = "localhost";
        }
        ownerPort = Config.getProperty("5555", "watt.server.port");
        ownerInstance = UUID.generate();
    }

    public String getOwnerHost()
    {
        return ownerHost;
    }

    public String getOwnerPort()
    {
        return ownerPort;
    }

    /** This server as the owner of the jobs it runs: "host:port". */
    public String getOwner()
    {
        return ownerHost + ":" + ownerPort;
    }

    /** Reads the stored jobs: tid to TXJob. */
    public abstract Hashtable loadJobs() throws TXJobException;

    /** Stores a new job; false when the id is taken. */
    public abstract boolean addJob(String tid, TXJob job) throws TXJobException;

    /** The job, locked for the caller until releaseJob or an update. */
    public abstract Object getJob(String tid) throws TXJobException;

    /** The job without locking it. */
    public abstract Object viewJob(String tid);

    /** The job if this server owns it, locked; otherwise null. */
    public abstract Object getJobIfMine(String tid) throws TXJobException;

    /** True once the job has left the store. */
    public abstract boolean jobGone(String tid);

    public abstract boolean jobExists(String tid) throws TXJobException;

    /** The job's result, read from the store when not in memory. */
    public abstract IData getJobData(TXJob job) throws TXJobException;

    public abstract void releaseJob(String tid) throws TXJobException;

    public abstract void updateJob(TXJob job) throws TXJobException;

    public abstract void updateJob(TXJob job, boolean retainLock, boolean bReverseupdateallowed) throws TXJobException;

    public abstract void removeJob(String tid) throws TXJobException;

    public abstract Enumeration jobKeys();

    /** False when another sweep runs now. */
    public abstract boolean startSweep() throws TXJobException;

    public abstract void endSweep() throws TXJobException;

    public abstract void cleanup();

    public abstract void shutdown();
}
