package com.wm.util.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the exceptions of the guaranteed delivery job manager and its job store.
 */
public class TXJobExceptionBundle extends ListResourceBundle
{
    /**
     * Keys are the numbers as strings, the form ListResourceBundle lookups take.
     * UtilExceptionBundle uses the same numbers, so a key means something only within its bundle.
     */
    public static final String TXJOB_TXMGR_CREATE_DUPTRANSID   = String.valueOf(9001);
    public static final String TXJOB_TXMGR_DUP_REQ             = String.valueOf(9002);
    public static final String TXJOB_TXMGR_RESTART_ACTIVEJOB   = String.valueOf(9003);
    public static final String TXJOB_TXMGR_CLEANUP             = String.valueOf(9004);
    public static final String TXJOB_TXMGR_CLEAN_RESTART       = String.valueOf(9005);
    public static final String TXJOB_TXMGR_OPEN_JOBSTORE       = String.valueOf(9006);
    public static final String TXJOB_TXMGR_UPDATE              = String.valueOf(9007);
    public static final String TXJOB_TXMGR_REMOVE_JOB          = String.valueOf(9008);
    public static final String TXJOB_TX_NO_DB                  = String.valueOf(9009);
    public static final String TXJOB_TX_LOAD_JOBS              = String.valueOf(9010);
    public static final String TXJOB_TX_BAD_LOCK               = String.valueOf(9011);
    public static final String TXJOB_TX_CHECK_DATA             = String.valueOf(9012);

    /**
     * Every key constant needs a row here, or getString throws MissingResourceException. {0} is a
     * MessageFormat placeholder for the caller's argument.
     */
    static final Object[][] contents = {
        { TXJOB_TXMGR_CREATE_DUPTRANSID, "A job with transaction ID {0} already exists." },
        { TXJOB_TXMGR_DUP_REQ,           "Duplicate request: the job has already been submitted." },
        { TXJOB_TXMGR_RESTART_ACTIVEJOB, "The job is still active and cannot be restarted." },
        { TXJOB_TXMGR_CLEANUP,           "Error while removing completed jobs from the job store." },
        { TXJOB_TXMGR_CLEAN_RESTART,     "Error while cleaning up the job store at restart." },
        { TXJOB_TXMGR_OPEN_JOBSTORE,     "Could not open the job store." },
        { TXJOB_TXMGR_UPDATE,            "Could not update the job in the job store." },
        { TXJOB_TXMGR_REMOVE_JOB,        "Could not remove the job from the job store." },
        { TXJOB_TX_NO_DB,                "No database connection pool is configured for the job store." },
        { TXJOB_TX_LOAD_JOBS,            "Could not load the jobs from the job store." },
        { TXJOB_TX_BAD_LOCK,             "Job {0} is locked by another server." },
        { TXJOB_TX_CHECK_DATA,           "Error while checking the data of the job store." },
    };

    /**
     * Returns the shared array itself; ListResourceBundle builds its lookup table from it.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
