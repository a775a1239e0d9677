/*
 * Holds the scheduler's log and error message templates as a list resource bundle. Each message is
 * stored under a string key of the form "137.N", where 137 is the facility number this class
 * reports. The int constants supply the N part, and getBundleCodeAsString turns such a number into
 * a full lookup key. Templates use {0} and {1} as argument slots and write a literal quote as a
 * doubled quote, which is the pattern syntax of java.text.MessageFormat.
 */
package com.wm.app.b2b.server.scheduler.resources;

import com.wm.util.B2BListResourceBundle;

public class SchedBundle extends B2BListResourceBundle {
    /**
     * Component code that the base bundle class reads through this override; it is a fixed
     * one-letter value.
     */
    public String getProdComponent() {
        return "S";
    }

    /**
     * Facility number 137, the same prefix that starts every key in contents and that
     * getBundleCodeAsString puts in front of a code.
     */
    public int getFacility() {
        return 137;
    }

    /**
     * Returns the shared static table itself rather than a copy, so any change to the returned
     * rows changes what every later lookup sees.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Builds a key by joining the facility and the index in decimal with a dot. For example, ind
     * 29 gives "137.29", the thread-throttle rollback message. The index is not checked against
     * the table.
     */
    public static String getBundleCodeAsString(int ind) {
        return 137 + "." + ind;
    }

    /**
     * Rows of {key, template} pairs that the bundle serves through getContents. Text in double
     * single quotes, such as ''deleted'', is the pattern form of one quoted word.
     */
    static final Object[][] contents =
            {
                    new Object[] {"137.0","[SCHED] {0}"},
                    new Object[] {"137.2","Scheduler: Unable to get pool for ISInternal"},
                    new Object[] {"137.3","Scheduler: Attempting to configure ISInternal to use embedded database."},
                    new Object[] {"137.4","Scheduler: Failed to configure ISInternal to use embedded database.  Scheduler is unable to start without a database."},
                    new Object[] {"137.5","Scheduler: Unable to determine database type for {0}"},
                    new Object[] {"137.6","Scheduler: Error initializing scheduler: {0}"},
                    new Object[] {"137.7","Scheduler: Unable to get a connection to the database."},
                    new Object[] {"137.8","Scheduler: Deleted tasks marked ''deleted'' from the database"},
                    new Object[] {"137.9","Scheduler: Error removing deleted tasks from the database: {0}"},
                    new Object[] {"137.10","Scheduler: Resources unavailable: {0}"},
                    new Object[] {"137.11","Scheduler: Exception: {0}"},
                    new Object[] {"137.12","Scheduler: Error inserting task into database: {0}"},
                    new Object[] {"137.13","Scheduler: Error updating task in database: {0}"},
                    new Object[] {"137.14","Scheduler: Error updating status in database: {0}"},
                    new Object[] {"137.15","Scheduler: Exception getting task from database: {0}"},
                    new Object[] {"137.16","Scheduler: Exception getting task IDs from database: {0}"},
                    new Object[] {"137.17","Scheduler: Exception getting tasks from database: {0}"},
                    new Object[] {"137.18","Scheduler: Exception while invoking ''{0}'': {1}"},
                    new Object[] {"137.20","Scheduler: Unable to get cluster members"},
                    new Object[] {"137.21","Invalid database vendor type: {0}"},
                    new Object[] {"137.22","No ISInternal JDBC Pool"},
                    new Object[] {"137.23","Could not get connection"},
                    new Object[] {"137.24","Namespace Dependency Manager is disabled"},
                    new Object[] {"137.25","Found unresolved dependent services: {0}"},
                    new Object[] {"137.24","Namespace Dependency Manager is disabled"},
                    new Object[] {"137.26","User {0} is disabled"},
                    new Object[] {"137.27","User {0} is removed"},
                    new Object[] {"137.28","Could not complete last run"},
                    new Object[] {"137.29","Rolling back due to scheduler thread throttle reached: {0}"},
                    new Object[] {"137.30","...<truncated>"},
                    new Object[] {"137.31","Invalid Target {0}"},
                    new Object[] {"137.32","Invalid task ID {0}"}
            };

    /**
     * Message indices written in hex, meant to be passed to getBundleCodeAsString. That method
     * prints them in decimal, so SCHED_DB_E_THREAD (0x0a) becomes "137.10" and
     * SCHED_DB_MSG_TRUNCATED (0x1e) becomes "137.30".
     */
    public static final int DEBUG = 0x00000000;
    public static final int SCHED_DB_WARN_NOPOOL = 0x00000001;
    public static final int SCHED_DB_W_NOPOOL = 0x00000002;
    public static final int SCHED_DB_I_DERBY = 0x00000003;
    public static final int SCHED_DB_C_NODERBY = 0x00000004;
    public static final int SCHED_DB_C_DBTYPE = 0x00000005;
    public static final int SCHED_DB_C_INITFAIL = 0x00000006;
    public static final int SCHED_DB_E_NOCONN = 0x00000007;
    public static final int SCHED_DB_I_DELETE = 0x00000008;
    public static final int SCHED_DB_E_DELETE = 0x00000009;
    public static final int SCHED_DB_E_THREAD = 0x0000000a;
    public static final int SCHED_DB_E_EXCEPTION = 0x0000000b;
    public static final int SCHED_DB_E_INSERT = 0x0000000c;
    public static final int SCHED_DB_E_UPDATE = 0x0000000d;
    public static final int SCHED_DB_E_STATUS = 0x0000000e;
    public static final int SCHED_DB_E_GETTASK = 0x0000000f;
    public static final int SCHED_DB_E_GETIDS = 0x00000010;
    public static final int SCHED_DB_E_GETTASKS = 0x00000011;
    public static final int SCHED_DB_E_INVOKE = 0x00000012;
    public static final int SCHEDU_DB_ISSUE = 0x00000013;
    public static final int SCHEDU_CLUSTER_ISSUE = 0x00000014;
    public static final int SCHED_DB_INVALID_DB_VENDOR_TYPE = 0x00000015;
    public static final int SCHED_DB_NO_ISINTERNAL_POOL = 0x00000016;
    public static final int SCHED_DB_NO_CONNECTION = 0x00000017;
    public static final int SCHED_DB_DISABLED_DEPENDENCY_MGR = 0x00000018;
    public static final int SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES = 0x00000019;
    public static final int SCHED_DB_DISABLED_USER = 0x0000001a;
    public static final int SCHED_DB_REMOVED_USER = 0x0000001b;
    public static final int SCHED_DB_COULD_NOT_COMPLETE_LAST_RUN = 0x0000001c;
    public static final int SCHED_DB_THREAD_THROTTLE_REACHED = 0x0000001d;
    public static final int SCHED_DB_MSG_TRUNCATED = 0x0000001e;
    public static final int SCHED_DB_INVALID_TARGET = 0x0000001f;
    public static final int SCHED_DB_INVALID_TASK_ID = 0x00000020;
}
