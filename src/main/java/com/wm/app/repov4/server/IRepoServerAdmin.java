/*
 * Declares the settings, storage figures and run controls of a repository server: the getters
 * ordered by name, then the setters, then the calls that throw ControlException. Every method here
 * is also declared with the same signature on IRemoteRepoServer, which does not extend this
 * interface, so the compiler does not carry a change made to one over to the other.
 */
package com.wm.app.repov4.server;

import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * The settings and the control of a repository server.
 */
public interface IRepoServerAdmin
{
    /**
     * No method in this interface declares RepositoryException, and the settings calls declare no
     * checked exception at all.
     */
    public boolean getAttemptRepairParmParm();

    /**
     * The only long value here; the other figures and settings are int, String, boolean or IData.
     */
    public long getAvailDataSpace();

    public int getAvailIndexCnt();

    public int getAvgBlkSizeParm();

    public String getConsistencyCheckParmParm();

    public int getCurrentDataExtents();

    public int getCurrentIndexExtents();

    public int getDataThresholdParm();

    public String getDBGroupParm();

    public String getDBNameParm();

    public int getDBSizeParm();

    public int getEstNumEntriesParm();

    public int getIndexThresholdParm();

    public int getJDBCConnRetryIntervalParm();

    public String getJDBCDriverParm();

    public String getJDBCErrorLogParm();

    public int getJDBCMaxCacheParm();

    public int getJDBCMaxConnRetryParm();

    public int getJDBCSegmentSizeParm();

    public int getJDBCSweeperAgeParm();

    public int getJDBCSweeperIntervalParm();

    public String getJDBCUrlParm();

    public String getJDBCUserParm();

    public IData getJDBCVendorPropsParm();

    public String getLogGroupParm();

    public int getLogSizeParm();

    public int getMaxDataExtentsParm();

    public int getMaxIndexExtentsParm();

    public String getModeParm();

    public String getPersistStoreParm();

    public String getRepoLogFileParm();

    public int getSessionTimeoutParm();

    public String getStoreTypeParm();

    /**
     * Not every getter has a setter: the setters cover the thresholds, maximum extents, JDBC retry
     * and sweeper values, the log file and the session timeout.
     */
    public void setDataThreshold(int dt);

    public void setIndexThreshold(int it);

    public void setJDBCConnRetryCount(int rc);

    public void setJDBCConnRetryDelay(int rd);

    public void setJDBCSweeperAge(int sa);

    public void setJDBCSweeperInterval(int si);

    public void setMaxDataExtents(int mde);

    public void setMaxIndexExtents(int mie);

    public void setRepoLogFile(String lf);

    public void setSessionTimeoutParm(int to);

    public int getActive() throws ControlException;

    public int getMax() throws ControlException;

    public int getMin() throws ControlException;

    public int getStepSize() throws ControlException;

    public boolean isActive() throws ControlException;

    public boolean isSuspended() throws ControlException;

    public void setMax(int max) throws ControlException;

    public void setMin(int min) throws ControlException;

    public void setPriority(int p) throws ControlException;

    public void setStepSize(int size) throws ControlException;

    public void stepTo(int value) throws ControlException;

    public String getIdentity() throws ControlException;

    public int getPriority() throws ControlException;

    public void reset() throws ControlException;

    public void resume() throws ControlException;

    public void stepDown() throws ControlException;

    /**
     * stepDown and stepUp each have a no-argument form and one taking an int named units.
     */
    public void stepDown(int units) throws ControlException;

    public void stepUp() throws ControlException;

    public void stepUp(int units) throws ControlException;

    public void suspend() throws ControlException;
}
