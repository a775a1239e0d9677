/*
 * Holds, for each listed remote method of IRemoteRepoServer, the keys its arguments are sent
 * under. The class carries only static constants and cannot be instantiated.
 */
package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServer travel,
 * by method.
 */
public final class X_IRemoteRepoServer
{
    /**
     * The private constructor keeps this a holder of static arrays only.
     */
    private X_IRemoteRepoServer()
    {
    }

    /**
     * A key needs to be unique only within its own array: "max" is the key in setMaxDataExtents51,
     * setMaxIndexExtents52 and setMax66 alike.
     */
    public static final String[] getClusterCache10_args = { "clusterName" };
    public static final String[] setRepoLogFile49_args = { "logFile" };
    public static final String[] setSessionTimeoutParm50_args = { "newTimeout" };
    public static final String[] setMaxDataExtents51_args = { "max" };
    public static final String[] setMaxIndexExtents52_args = { "max" };
    public static final String[] setDataThreshold53_args = { "threshold" };
    public static final String[] setIndexThreshold54_args = { "threshold" };
    public static final String[] setJDBCConnRetryCount55_args = { "retries" };
    public static final String[] setJDBCConnRetryDelay56_args = { "delay" };
    public static final String[] setJDBCSweeperInterval57_args = { "interval" };
    public static final String[] setJDBCSweeperAge58_args = { "age" };
    public static final String[] setPriority59_args = { "priority" };
    public static final String[] setMax66_args = { "max" };
    public static final String[] setMin67_args = { "min" };
    public static final String[] setStepSize68_args = { "stepSize" };
    /**
     * stepTo69, stepUp75 and stepDown76 all send their one argument under the same key, "active".
     */
    public static final String[] stepTo69_args = { "active" };
    public static final String[] stepUp75_args = { "active" };
    public static final String[] stepDown76_args = { "active" };
}
