/*
 * Declares the repository server as S_IRemoteRepoServer serves it over a connection. It covers
 * liveness, primary role, state, sessions and cluster cache, then the store and JDBC settings with
 * their getters and setters, then the step, priority and suspend controls that throw
 * ControlException. The skeleton registers one remote name per method, built from the method name
 * and its place in this declaration order, from isAlive0 to getIdentity78, so overloads get
 * different numbers. Only the calls from isAlive down to getClusterCache declare
 * RepositoryException.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoServerConn;
import com.wm.app.repov4.util.RepoServerConnections;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * A repository server as it is called over a connection: its state and settings, its sessions and the
 * cluster of servers it belongs to.
 */
public interface IRemoteRepoServer
{
    /**
     * isAlive, isPrimaryServer and getServerState reach the caller boxed by the skeleton, the
     * booleans as the Boolean constants and the state as an Integer.
     */
    public boolean isAlive() throws RepositoryException;

    public boolean isPrimaryServer() throws RepositoryException;

    public int getServerState() throws RepositoryException;

    /**
     * Object results such as this one, the session and the cluster cache are passed through
     * StubSupport.ref by the skeleton rather than put directly.
     */
    public RepoServerConn getServerConnInfo() throws RepositoryException;

    public void shutdownRepositoryServer() throws RepositoryException;

    public int getRemoteServerVersion() throws RepositoryException;

    public Object getPrimaryConnInfo() throws RepositoryException;

    /**
     * The session is reached through IRemoteRepoServerSession, whose calls carry no transaction
     * context id, unlike the directory calls it leads to.
     */
    public IRemoteRepoServerSession getSession() throws RepositoryException;

    public void renegotiatePrimary() throws RepositoryException;

    public void notifyRefreshCache() throws RepositoryException;

    /**
     * The skeleton reads this single argument from the request under the first entry of
     * X_IRemoteRepoServer.getClusterCache10_args.
     */
    public RepoServerConnections getClusterCache(String id) throws RepositoryException;

    /**
     * From here to getModeParm the getters, and the setters after them, declare no checked
     * exception, so any failure they raise can only be unchecked.
     */
    public int getConnThreadMin();

    public int getConnThreadMax();

    public int getConnRetryCount();

    public int getConnRetryDelay();

    public void shutdown();

    public String getStoreTypeParm();

    public int getMaxDataExtentsParm();

    public int getMaxIndexExtentsParm();

    public int getDataThresholdParm();

    public int getIndexThresholdParm();

    public String getDBNameParm();

    public String getDBGroupParm();

    public String getLogGroupParm();

    public int getLogSizeParm();

    public int getDBSizeParm();

    public int getAvgBlkSizeParm();

    public int getEstNumEntriesParm();

    public String getJDBCDriverParm();

    public String getJDBCUrlParm();

    public String getJDBCUserParm();

    public int getJDBCSweeperIntervalParm();

    public int getJDBCSweeperAgeParm();

    public int getJDBCSegmentSizeParm();

    public int getJDBCMaxCacheParm();

    public String getJDBCErrorLogParm();

    public int getJDBCMaxConnRetryParm();

    public int getJDBCConnRetryIntervalParm();

    public IData getJDBCVendorPropsParm();

    public String getConsistencyCheckParmParm();

    public boolean getAttemptRepairParmParm();

    public int getAvailIndexCnt();

    /**
     * The only long result in the interface; the skeleton boxes it as a Long and every other
     * numeric result as an Integer.
     */
    public long getAvailDataSpace();

    public int getCurrentDataExtents();

    public int getCurrentIndexExtents();

    public int getSessionTimeoutParm();

    public String getRepoLogFileParm();

    public String getPersistStoreParm();

    public String getModeParm();

    public void setRepoLogFile(String logFile);

    public void setSessionTimeoutParm(int newTimeout);

    public void setMaxDataExtents(int max);

    public void setMaxIndexExtents(int max);

    public void setDataThreshold(int threshold);

    public void setIndexThreshold(int threshold);

    public void setJDBCConnRetryCount(int retries);

    public void setJDBCConnRetryDelay(int delay);

    public void setJDBCSweeperInterval(int interval);

    public void setJDBCSweeperAge(int age);

    /**
     * setPriority and every call after it declare ControlException instead of RepositoryException.
     */
    public void setPriority(int priority) throws ControlException;

    public int getMax() throws ControlException;

    public int getMin() throws ControlException;

    public int getActive() throws ControlException;

    public int getStepSize() throws ControlException;

    public boolean isSuspended() throws ControlException;

    public boolean isActive() throws ControlException;

    public void setMax(int max) throws ControlException;

    public void setMin(int min) throws ControlException;

    public void setStepSize(int stepSize) throws ControlException;

    public void stepTo(int active) throws ControlException;

    public int getPriority() throws ControlException;

    public void resume() throws ControlException;

    public void suspend() throws ControlException;

    public void reset() throws ControlException;

    public void stepUp() throws ControlException;

    /**
     * stepUp(int) comes after stepUp(), so the skeleton registers it as stepUp75 and the
     * no-argument form as stepUp74.
     */
    public void stepUp(int active) throws ControlException;

    /**
     * stepDown(int) is declared before stepDown(), so it becomes stepDown76 and the no-argument
     * form stepDown77, the reverse of the stepUp pair.
     */
    public void stepDown(int active) throws ControlException;

    public void stepDown() throws ControlException;

    public String getIdentity() throws ControlException;
}
