/*
 * Stores scheduler tasks as rows of IS_USER_TASKS and drives their execution through JDBC. init
 * takes the vendor type from the ISInternal pool, builds the vendor-specific SQL in SQL_STRINGS,
 * and repairs rows this node left running; every string getter depends on that order. runNextTask
 * locks the earliest due row for this node, checks it, marks it running and hands a
 * ScheduledService to the thread pool, whose completion calls completeTask to reset state, next
 * run and last error. A '$all' task is one master row plus one child row per cluster host linked
 * by UUIDREF, rebuilt on each update and regrouped by reArrangeRows when read. The static
 * runningTasks set and threadsConsumed counter are shared between the polling path and the task
 * threads.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.diagnostic.DiagUtil;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

/***
*  Purpose: Everything that resolves to a JDBC call
***/
public class ScheduleDB {

    /**
     * Wait passed to the pool's getConnection, narrowed to int; nothing in this class changes it.
     */
    private static long            gTimeout                     = 30000;
    /**
     * Values for getConnection's autocommit flag; NOAUTOCOMMIT is used wherever several statements
     * must commit or roll back together.
     */
    public static final boolean    AUTOCOMMIT                   = true;
    public static final boolean    NOAUTOCOMMIT                 = false;

    /**
     * Vendor type 0 to 4 that picks the SQL dialect in initializeSQLStrings and the per-vendor
     * branches below: a two-step select for 0, a table lock for 4, and error-text truncation for
     * every type but 0. init sets it from the pool; setDBType and main set it directly.
     */
    private static int             gDBType;
    /**
     * UUIDs of tasks whose service runNextTask has handed to a thread; completeTask removes them.
     * runNextTask reads it to tell a run-from-end task still running on this node from one left
     * running elsewhere. The synchronized wrapper serializes the individual add, remove and
     * contains calls.
     */
    private static Set             runningTasks                 = Collections.synchronizedSet(new HashSet());
    /**
     * Count of scheduler threads currently handed out, compared with
     * ScheduleManager.getThreadThrottle() before each run.
     */
    private static int             threadsConsumed              = 0;


    /**
     * Maps the SQL_* keys below to statement text for the current vendor. Only
     * initializeSQLStrings fills it and nothing clears it, so a key a vendor does not set keeps
     * whatever an earlier call stored, and every key is null before the first call.
     */
    private static HashMap<String, String> SQL_STRINGS =
            new HashMap<String, String>();

    // Here the SQL String keys are defined.
    public static final String SQL_CREATE                     = "create";
    /**
     * Each key names one statement; the public getters below look them up, so callers never build
     * SQL themselves.
     */
    public static final String SQL_INSERT                     = "insert";
    public static final String SQL_UPDATE                     = "update";
    public static final String SQL_DELSUB                     = "deletesubtasks";
    public static final String SQL_UPDATESTATUS               = "updatestatus";
    public static final String SQL_DUMP                       = "dump";
    public static final String SQL_DELETE                     = "delete";
    public static final String SQL_TASKIDS                    = "taskids";
    public static final String SQL_RUNNING_TASKIDS            = "rntaskids";
    public static final String SQL_DELETE_TASK                = "deleteTask";
    public static final String SQL_INCONSISTENT_TASKS_FORUPDATE = "inconsistentTaskForUpdate";
    public static final String SQL_ALLTASKS                   = "alltasks";
    public static final String SQL_SELECTTASK                 = "selecttask";
    public static final String SQL_SELECTMINNEXTRUN           = "selectminnextrun";
    public static final String SQL_SELECTFORUPDATE            = "selectforupdate";
    public static final String SQL_SELECTUUIDFORUPDATE        = "selectuuidforupdate";
    public static final String SQL_SELECTCHILDSTATE           = "selectchildstate";
    public static final String SQL_UPDATE_NON_PINNABLE        = "updateNonPinnableProperty";
    public static final String SQL_UPDATE_PINNABLE_NODES      = "updatePinnableNodes";

    // Escape character for wildcard characters that have to be matched literally
    // in a LIKE expression of a database query (see escape()).
    public static final String LIKE_ESCAPE_CHARACTER          = "$";

    /**
     * Looks up a message in the scheduler resource bundle by numeric code and fills its
     * placeholders from args.
     */
    private static String formatMessage(int code, Object args[]) {
        return BundleUtil.getString(BundleUtil.getBundle(
                SchedBundle.class.getName()),
                                    SchedBundle.getBundleCodeAsString(code),
                                    args);
    }

    /**
     * Same bundle lookup, for messages without placeholder arguments.
     */
    private static String formatMessage(int code) {
        return BundleUtil.getString(BundleUtil.getBundle(
                SchedBundle.class.getName()),
                SchedBundle.getBundleCodeAsString(code));
    }

    /**
     * Accepts only the five vendor types 0 to 4 that initializeSQLStrings knows and rejects others
     * with a localized IllegalArgumentException. It does not rebuild SQL_STRINGS, so
     * initializeSQLStrings must be called afterwards for the change to take effect.
     */
    public static void setDBType(int type){
        if( type != 0 &&
            type != 1 &&
            type != 2 &&
            type != 3 &&
            type != 4 ) {
            throw new IllegalArgumentException(formatMessage(SchedBundle.SCHED_DB_INVALID_DB_VENDOR_TYPE,   new Object[]{type}));
        } else {
            gDBType = type;
        }
    }

    /**
     * Fills SQL_STRINGS for gDBType. All full-row statements share the column order from
     * enumerateColumns, so the positional reads in getTaskFromResultSet and the COL_* indices stay
     * valid. The branches differ in row locking: FOR UPDATE for types 0, 1 and 3, UPDLOCK and
     * NOLOCK table hints for type 2, and none for type 4, whose callers take a table lock in
     * acquireExclusiveLock instead. An unknown gDBType leaves the map unchanged.
     */
    public static void initializeSQLStrings() {

        switch(gDBType){
        // Derby
        case 0:
          // Binds one value per entry of columns, in that order, so stickTheTaskInTheDB and
          // updateTheTaskInTheDB must set exactly 26 parameters.
          SQL_STRINGS.put(SQL_INSERT,
                            "INSERT INTO " +
                            tasks + " " +
                            "(" + enumerateColumns() + ") " +
                            "VALUES (" + enumerateValues() + ")");

          // Rewrites every column except UUID, LASTERROR and LASTSTACKTRACE, keyed by UUID; this
          // vendor's form takes 24 parameters, in the order updateTheTaskInTheDB binds them.
          SQL_STRINGS.put(SQL_UPDATE,
                            "UPDATE " +  tasks + " SET " +
                            "                   DESCRIPTION=? , " +
                            "                   SERVICE=? , " +
                            "                   TARGET=? , " +
                            "                   RUNASUSER=? , " +
                            "                   RUNFROMEND=? , " +
                            "                   TASKTYPE=? , " +
                            "                   STARTTIME=? , " +
                            "                   ENDTIME=? , " +
                            "                   TIMEINTERVAL=? , " +
                            "                   MONTHMASK=? , " +
                            "                   DAYOFWEEKMASK=? , " +
                            "                   DAYOFMONTHMASK=? , " +
                            "                   HOURMASK=? , " +
                            "                   MINUTEMASK=? , " +
                            "                   STATE=? , " +
                            "                   RUNNINGON=? , " +
                            "                   UUIDREF=? , " +
                            "                   NEXTRUN=? , " +
                            "                   LATENESS=? , " +
                            "                   LATENESSACTION=? , " +
                            "                   INPUTS=? , " +
                            "                   INCLUDECLUSTERNODES=? , " +
                            "                   INTERNALTASK=? " +
                            "              WHERE UUID=? ");

          // Removes only the row with the given UUID; deleteTaskFromDb pairs it with SQL_DELSUB to
          // drop that row's children.
          SQL_STRINGS.put(SQL_DELETE_TASK,
          "DELETE FROM " + tasks + " " +
          "WHERE UUID=?");

          // Deletes child rows, those whose UUIDREF holds the given master UUID.
          SQL_STRINGS.put(SQL_DELSUB,
                            "DELETE FROM " + tasks + " " +
                            "WHERE UUIDREF=?");

          // Sets the state of a master and all of its children in one statement, leaving rows
          // whose STATE is 3 untouched; the UUID is bound twice, once for each side of the OR.
          SQL_STRINGS.put(SQL_UPDATESTATUS,
                          "UPDATE " + tasks + " " +
                          "SET STATE=? " +
                          "WHERE (UUID=? OR UUIDREF=?) " +
                          "AND STATE <> 3");

          // Reads every row regardless of state, for dumpDatabase.
          SQL_STRINGS.put(SQL_DUMP, "SELECT " +
                              enumerateColumns() + " " +
                              "FROM " + tasks);

          // Purges every row whose STATE is 3, as run by deleteDeleted.
          SQL_STRINGS.put(SQL_DELETE, "DELETE FROM " +
                              tasks + " " +
                              "WHERE STATE = 3");

          // Both placeholders get the same value, 'Y' or 'N', and only one side of the OR can
          // hold. 'Y' keeps rows with INTERNALTASK 'Y'; 'N' keeps rows where it is 'N' or NULL.
          // Example: binding 'N','N' makes the first branch false and the second select ordinary
          // tasks, including children whose flag is NULL.
          SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID " +
                               "FROM " + tasks +" "
                               + "WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                               + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          // Same internal-flag filter, limited to rows with STATE 1; taskidsString(true) returns
          // it.
          SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID " +
                  "FROM " + tasks + " "
                  + "WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          // All rows whose STATE is not 3, filtered by the internal flag as in SQL_TASKIDS;
          // getTasks reads them in enumerateColumns order.
          SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " +
                                  enumerateColumns() + " " +
                                  "FROM " + tasks + " " +
                                  "WHERE STATE <> 3 "
                                  + "AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          // One task by UUID in full column order; a row with STATE 3 counts as absent, so
          // getTaskFromDB then reports an invalid id.
          SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " +
                          enumerateColumns() + " " +
                          "FROM " + tasks + " " +
                          "WHERE UUID=? AND STATE <> 3");

          // First half of the two-step pick used only for vendor type 0: the earliest NEXTRUN
          // among rows this node may run. A row qualifies when TARGET is '$any' or this node,
          // STATE is 0 or STATE is 1 with TASKTYPE not 0, ENDTIME is unset or in the future, and
          // INCLUDECLUSTERNODES is NULL or contains ';node;'. Parameters: node name, then the
          // escaped LIKE pattern.
          SQL_STRINGS.put(SQL_SELECTMINNEXTRUN,
                                 "SELECT MIN(NEXTRUN)       " +
                                 " FROM "+ tasks + "       " +
                                 " WHERE (TARGET='$any'             " +
                                 " OR TARGET=?)             " +
                                 "AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  ) " +
                                 "   AND (ENDTIME IS NULL OR ENDTIME > CURRENT_TIMESTAMP) " +
                                 "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                 "AND INCLUDECLUSTERNODES LIKE ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                 "OR   INCLUDECLUSTERNODES IS NULL)");

          // Second half for type 0: locks the full rows whose NEXTRUN equals the minimum found
          // first, under the same filter. Parameters: that NEXTRUN, the node name, the LIKE
          // pattern.
          SQL_STRINGS.put(SQL_SELECTFORUPDATE,
                                 "SELECT " + enumerateColumns() +
                                 " FROM " + tasks + " "  +
                                 "       WHERE NEXTRUN=?" +
                                 "             AND (TARGET='$any'" +
                                 "                  OR TARGET=?)" +
                                 "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  ) " +
                                 "AND (ENDTIME IS NULL OR ENDTIME > CURRENT_TIMESTAMP) " +
                                 "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                 "AND INCLUDECLUSTERNODES LIKE ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                 "OR   INCLUDECLUSTERNODES IS NULL)" +
                                 "FOR UPDATE");

          // Locks one row by UUID with no state filter, so completeTask can change it through the
          // result set.
          SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + enumerateColumns() + " " +
                                          "FROM " + tasks +
                                          " WHERE UUID=? FOR UPDATE");

          // Target, state and next run of each child of a master, read by position in
          // updateTheTaskInTheDB during init.
          SQL_STRINGS.put(SQL_SELECTCHILDSTATE,
                            "SELECT TARGET, STATE, NEXTRUN FROM "
                            + tasks + " WHERE UUIDREF=?");

          // Rows this node left with STATE 1, locked so checkTaskForConsistency can change their
          // state in place. It selects only three columns, so that code reads them by column name
          // rather than by COL_* position.
          SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE,  " SELECT TASKTYPE , STATE, ENDTIME " +
                            " FROM " + tasks + " " +
                            " WHERE STATE = 1 AND RUNNINGON=? FOR UPDATE");

          // Clears the pinned node list of one task, which getTaskFromResultSet then reads back as
          // not pinnable.
          SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = NULL "
            + "WHERE UUID=?"
        );

           // Stores a new pinned node list; parameters are the list string, then the UUID.
           SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = ? "
            + "WHERE UUID=?"
        );
        break;
        // Oracle, DB2
        case 1:
        // Types 1 and 3 share one dialect: the same statements as type 0 except
        // SQL_SELECTFORUPDATE, which folds the minimum NEXTRUN into a subquery, and no
        // SQL_SELECTMINNEXTRUN entry.
        case 3:

          SQL_STRINGS.put(SQL_INSERT,
                            "INSERT INTO " +
                            tasks + " " +
                            "(" + enumerateColumns() + ") " +
                            "VALUES (" + enumerateValues() + ")");

          SQL_STRINGS.put(SQL_UPDATE,
                            "UPDATE " +  tasks + " SET " +
                            "                   DESCRIPTION=? , " +
                            "                   SERVICE=? , " +
                            "                   TARGET=? , " +
                            "                   RUNASUSER=? , " +
                            "                   RUNFROMEND=? , " +
                            "                   TASKTYPE=? , " +
                            "                   STARTTIME=? , " +
                            "                   ENDTIME=? , " +
                            "                   TIMEINTERVAL=? , " +
                            "                   MONTHMASK=? , " +
                            "                   DAYOFWEEKMASK=? , " +
                            "                   DAYOFMONTHMASK=? , " +
                            "                   HOURMASK=? , " +
                            "                   MINUTEMASK=? , " +
                            "                   STATE=? , " +
                            "                   RUNNINGON=? , " +
                            "                   UUIDREF=? , " +
                            "                   NEXTRUN=? , " +
                            "                   LATENESS=? , " +
                            "                   LATENESSACTION=? , " +
                            "                   INPUTS=? , " +
                            "                   INCLUDECLUSTERNODES=? , " +
                            "                   INTERNALTASK=? " +
                            "              WHERE UUID=? ");

          SQL_STRINGS.put(SQL_DELETE_TASK,
                 "DELETE FROM " + tasks + " " +
                 "WHERE UUID=?");

          SQL_STRINGS.put(SQL_DELSUB,
                            "DELETE FROM " + tasks + " " +
                            "WHERE UUIDREF=?");

          SQL_STRINGS.put(SQL_UPDATESTATUS,
                          "UPDATE " + tasks + " " +
                          "SET STATE=? " +
                          "WHERE (UUID=? OR UUIDREF=?) " +
                          "AND STATE <> 3");

          SQL_STRINGS.put(SQL_DUMP, "SELECT " +
                              enumerateColumns() + " " +
                              "FROM " + tasks);

          SQL_STRINGS.put(SQL_DELETE, "DELETE FROM " +
                              tasks + " " +
                              "WHERE STATE = 3");

          SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID " +
                               "FROM " + tasks +" "
                               + "WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                               + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID " +
                               "FROM " + tasks + " "
                               + "WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                               + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " +
                                  enumerateColumns() + " " +
                                  "FROM " + tasks + " " +
                                  "WHERE STATE <> 3 "
                                  + "AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " +
                          enumerateColumns() + " " +
                          "FROM " + tasks + " " +
                          "WHERE UUID=? AND STATE <> 3");

          SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + enumerateColumns() + " " +
                          "FROM " + tasks +
                          " WHERE UUID=? FOR UPDATE");

          SQL_STRINGS.put(SQL_SELECTCHILDSTATE,
                            "SELECT TARGET, STATE, NEXTRUN FROM "
                            + tasks + " WHERE UUIDREF=?");

          SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE,  " SELECT TASKTYPE , STATE, ENDTIME " +
                            " FROM " + tasks + " " +
                            " WHERE STATE = 1 AND RUNNINGON=? FOR UPDATE");

          SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = NULL "
            + "WHERE UUID=?"
        );

           SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = ? "
            + "WHERE UUID=?"
        );

          // Picks and locks the earliest due rows in one statement; the subquery computes
          // MIN(NEXTRUN) under the same filter as the outer query. runNextTask therefore binds
          // four parameters: node name and LIKE pattern for the subquery, then the same two for
          // the outer query.
          SQL_STRINGS.put(SQL_SELECTFORUPDATE,
                                 "SELECT " + enumerateColumns() +
                                 " FROM " + tasks + " " +
                                 "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                 "                             FROM " + tasks + " " +
                                 "                             WHERE (TARGET='$any'" +
                                 "                                    OR TARGET=?)" +
                                 "                                AND ( STATE = 0" +
                                 " OR (STATE = 1 AND TASKTYPE <> 0)  )" +
                                 "     AND (ENDTIME IS NULL OR ENDTIME > CURRENT_TIMESTAMP)" +
                                 "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                 "AND INCLUDECLUSTERNODES LIKE  ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                 "OR   INCLUDECLUSTERNODES IS NULL)" +
                                 "                     )" +
                                 "             AND (TARGET='$any'" +
                                 "                  OR TARGET=?)" +
                                 "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0)  )     AND (ENDTIME IS NULL OR ENDTIME > CURRENT_TIMESTAMP) " +
                                 "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                 "AND INCLUDECLUSTERNODES LIKE  ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                 "OR   INCLUDECLUSTERNODES IS NULL) " +
                                 "FOR UPDATE");

        break;
        // SQL Server
        case 2:

          SQL_STRINGS.put(SQL_INSERT,
                            "INSERT INTO " +
                            tasks + " " +
                            "(" + enumerateColumns() + ") " +
                            "VALUES (" + enumerateValues() + ")");

          // Same columns and parameter order as the other vendors; the UPDLOCK hint takes update
          // locks on the rows it touches.
          SQL_STRINGS.put(SQL_UPDATE,
                            "UPDATE " +  tasks + " WITH (UPDLOCK) SET " +
                            "                   DESCRIPTION=? , " +
                            "                   SERVICE=? , " +
                            "                   TARGET=? , " +
                            "                   RUNASUSER=? , " +
                            "                   RUNFROMEND=? , " +
                            "                   TASKTYPE=? , " +
                            "                   STARTTIME=? , " +
                            "                   ENDTIME=? , " +
                            "                   TIMEINTERVAL=? , " +
                            "                   MONTHMASK=? , " +
                            "                   DAYOFWEEKMASK=? , " +
                            "                   DAYOFMONTHMASK=? , " +
                            "                   HOURMASK=? , " +
                            "                   MINUTEMASK=? , " +
                            "                   STATE=? , " +
                            "                   RUNNINGON=? , " +
                            "                   UUIDREF=? , " +
                            "                   NEXTRUN=? , " +
                            "                   LATENESS=? , " +
                            "                   LATENESSACTION=? , " +
                            "                   INPUTS=? , " +
                            "                   INCLUDECLUSTERNODES=? , " +
                            "                   INTERNALTASK=? " +
                            "              WHERE UUID=? ");

          // Type 2 has no FOR UPDATE in these statements; it puts UPDLOCK on its deletes and
          // updates and NOLOCK on several plain reads instead.
          SQL_STRINGS.put(SQL_DELETE_TASK,
                         "DELETE FROM " + tasks + " " +
                         "WITH (UPDLOCK) " +
                         "WHERE UUID=?");

          SQL_STRINGS.put(SQL_DELSUB,
                            "DELETE FROM " + tasks + " " +
                            "WITH (UPDLOCK) " +
                            "WHERE UUIDREF=?");

          SQL_STRINGS.put(SQL_UPDATESTATUS,
                          "UPDATE " + tasks + " " +
                          "WITH (UPDLOCK) " +
                          "SET STATE=? " +
                          "WHERE (UUID=? OR UUIDREF=?) " +
                          "AND STATE <> 3");

          // NOLOCK lets the dump read without taking shared locks, so it does not wait on rows a
          // running pick has locked.
          SQL_STRINGS.put(SQL_DUMP, "SELECT " +
                              enumerateColumns() + " " +
                              "FROM " + tasks + " WITH (NOLOCK)");

          SQL_STRINGS.put(SQL_DELETE, "DELETE FROM " +
                              tasks + " " +
                              "WITH (UPDLOCK) " +
                              "WHERE STATE = 3");

          SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID " +
                               "FROM " + tasks + " WITH (NOLOCK)"
                               + " WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                               + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID " +
                  "FROM " + tasks + " WITH (NOLOCK)"
                  + " WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " +
                                  enumerateColumns() + " " +
                                  "FROM " + tasks + " " +
                                  "WHERE STATE <> 3 "
                                  + "AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " +
                          enumerateColumns() + " " +
                          "FROM " + tasks + " WITH (NOLOCK) " +
                          "WHERE UUID=? AND STATE <> 3");

          SQL_STRINGS.put(SQL_SELECTCHILDSTATE,
                            "SELECT TARGET, STATE, NEXTRUN FROM "
                            + tasks + " WHERE UUIDREF=?");


          // The UPDLOCK hint stands in for FOR UPDATE and locks this node's STATE 1 rows while
          // checkTaskForConsistency rewrites them.
          SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE,  " SELECT TASKTYPE , STATE, ENDTIME " +
                            " FROM " + tasks + " WITH (UPDLOCK)" +
                            " WHERE STATE = 1 AND RUNNINGON=?");



          // Same four-parameter subquery form as types 1 and 3, with UPDLOCK on the outer table
          // instead of a FOR UPDATE clause.
          SQL_STRINGS.put(SQL_SELECTFORUPDATE,
                            "SELECT " + enumerateColumns() + " " +
                                  "FROM " + tasks + " WITH (UPDLOCK)" +
                                  "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                  "                             FROM " + tasks + " " +
                                  "                             WHERE (TARGET='$any'" +
                                  "                                    OR TARGET=?)" +
                                  "                                   AND ( STATE = 0" +
                                  " OR (STATE = 1 AND TASKTYPE <> 0)  )" +
                                  "                          AND (ENDTIME IS NULL OR ENDTIME > CURRENT_TIMESTAMP)" +
                                  "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                  "AND INCLUDECLUSTERNODES LIKE ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                  "OR   INCLUDECLUSTERNODES IS NULL)" +
                                  "                     )" +
                                  "             AND (TARGET='$any'" +
                                  "                  OR TARGET=?)" +
                                  "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0) ) " +
                                  "     AND (ENDTIME IS NULL OR ENDTIME > CURRENT_TIMESTAMP) " +
                                  "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                  "AND INCLUDECLUSTERNODES LIKE ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                  "OR   INCLUDECLUSTERNODES IS NULL)");

          // UPDLOCK stands in for FOR UPDATE in completeTask's single-row lock.
          SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + enumerateColumns() + " " +
                                          "FROM " + tasks + " WITH (UPDLOCK) " +
                                          "WHERE UUID=?");

          SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = NULL "
            + "WHERE UUID=?"
        );

           SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = ? "
            + "WHERE UUID=?"
        );

          break;
        // Sybase
        case 4:

          SQL_STRINGS.put(SQL_INSERT,
                            "INSERT INTO " +
                            tasks + " " +
                            "(" + enumerateColumns() + ") " +
                            "VALUES (" + enumerateValues() + ")");

          // Type 4 also sets LASTERROR, so this update has 25 parameters; updateTheTaskInTheDB
          // binds task.getLastError() before the UUID for this vendor only.
          SQL_STRINGS.put(SQL_UPDATE,
                            "UPDATE " +  tasks + " SET " +
                            "                   DESCRIPTION=? , " +
                            "                   SERVICE=? , " +
                            "                   TARGET=? , " +
                            "                   RUNASUSER=? , " +
                            "                   RUNFROMEND=? , " +
                            "                   TASKTYPE=? , " +
                            "                   STARTTIME=? , " +
                            "                   ENDTIME=? , " +
                            "                   TIMEINTERVAL=? , " +
                            "                   MONTHMASK=? , " +
                            "                   DAYOFWEEKMASK=? , " +
                            "                   DAYOFMONTHMASK=? , " +
                            "                   HOURMASK=? , " +
                            "                   MINUTEMASK=? , " +
                            "                   STATE=? , " +
                            "                   RUNNINGON=? , " +
                            "                   UUIDREF=? , " +
                            "                   NEXTRUN=? , " +
                            "                   LATENESS=? , " +
                            "                   LATENESSACTION=? , " +
                            "                   INPUTS=? , " +
                            "                   INCLUDECLUSTERNODES=? , " +
                            "                   INTERNALTASK=? , " +
                            "                   LASTERROR=? " +
                            "              WHERE UUID=? ");

          SQL_STRINGS.put(SQL_DELETE_TASK,
                         "DELETE FROM " + tasks + " " +
                         "WHERE UUID=?");

          SQL_STRINGS.put(SQL_DELSUB,
                            "DELETE FROM " + tasks + " " +
                            "WHERE UUIDREF=?");

          SQL_STRINGS.put(SQL_UPDATESTATUS,
                          "UPDATE " + tasks + " " +
                          "SET STATE=? " +
                          "WHERE (UUID=? OR UUIDREF=?) " +
                          "AND STATE <> 3");

          SQL_STRINGS.put(SQL_DUMP, "SELECT " +
                              enumerateColumns() + " " +
                              "FROM " + tasks);

          SQL_STRINGS.put(SQL_DELETE, "DELETE FROM " +
                              tasks + " " +
                              "WHERE STATE = 3");

          SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID " +
                               "FROM " + tasks + " "
                               + "WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                               + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID " +
                  "FROM " + tasks + " "
                  + "WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " +
                                  enumerateColumns() + " " +
                                  "FROM " + tasks + " " +
                                  "WHERE STATE <> 3 "
                                  + "AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) "
                                  + "OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

          SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " +
                          enumerateColumns() + " " +
                          "FROM " + tasks + " " +
                          "WHERE UUID=? AND STATE <> 3");


          // No row-locking clause here; runNextTask and completeTask take a table lock through
          // acquireExclusiveLock before running it. GETDATE() stands in for CURRENT_TIMESTAMP in
          // the ENDTIME checks.
          SQL_STRINGS.put(SQL_SELECTFORUPDATE,
                            "SELECT " + enumerateColumns() + " " +
                                  "FROM " + tasks +
                                  "       WHERE NEXTRUN=(SELECT MIN(NEXTRUN) " +
                                  "                             FROM " + tasks + " " +
                                  "                             WHERE (TARGET='$any'" +
                                  "                                    OR TARGET=?)" +
                                  "                                   AND ( STATE = 0" +
                                  " OR (STATE = 1 AND TASKTYPE <> 0)  )" +
                                  "                          AND (ENDTIME IS NULL OR ENDTIME > GETDATE())" +
                                  "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                  "AND INCLUDECLUSTERNODES LIKE ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                  "OR   INCLUDECLUSTERNODES IS NULL)" +
                                  "                     )" +
                                  "             AND (TARGET='$any'" +
                                  "                  OR TARGET=?)" +
                                  "             AND ( STATE = 0 OR (STATE = 1 AND TASKTYPE <> 0) ) " +
                                  "     AND (ENDTIME IS NULL OR ENDTIME > GETDATE()) " +
                                  "AND (( INCLUDECLUSTERNODES IS NOT NULL " +
                                  "AND INCLUDECLUSTERNODES LIKE ? ESCAPE '" + LIKE_ESCAPE_CHARACTER+ "')" +
                                  "OR   INCLUDECLUSTERNODES IS NULL)");

          // Single-row read for completeTask, which relies on that same table lock.
          SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE, "SELECT " + enumerateColumns() + " " +
                                          "FROM " + tasks + " " +
                                          "WHERE UUID=?");

          SQL_STRINGS.put(SQL_SELECTCHILDSTATE,
                          "SELECT TARGET, STATE, NEXTRUN FROM "
                          + tasks + " WHERE UUIDREF=?");

          SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = NULL "
            + "WHERE UUID=?"
        );

         SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
            "  UPDATE "+tasks + " SET "
            + "INCLUDECLUSTERNODES" + " = ? "
            + "WHERE UUID=?"
        );

          // A plain select here; checkTaskForConsistency still asks for an updatable result set on
          // it.
          SQL_STRINGS.put(SQL_INCONSISTENT_TASKS_FORUPDATE,  " SELECT TASKTYPE , STATE, ENDTIME " +
                            " FROM " + tasks + " " +
                            " WHERE STATE = 1 AND RUNNINGON=?");
          break;
        }


    }

    /**
     * Each getter returns the statement for the vendor chosen at initialization, or null if
     * initializeSQLStrings has not run or the vendor set no such key.
     */
    public static final String insertString() {
        return SQL_STRINGS.get(SQL_INSERT);
    }

    public static final String updateString() {
        return SQL_STRINGS.get(SQL_UPDATE);
    }

    public static final String deleteTaskString() {
        return SQL_STRINGS.get(SQL_DELETE_TASK);
    }

    public static final String deletesubtasksString() {
        return SQL_STRINGS.get(SQL_DELSUB);
    }

    public static final String updatestatusString() {
        return SQL_STRINGS.get(SQL_UPDATESTATUS);
    }

    public static final String dumpString() {
        return SQL_STRINGS.get(SQL_DUMP);
    }

    public static final String deleteDeletedString() {
        return SQL_STRINGS.get(SQL_DELETE);
    }

    /**
     * true selects only rows with STATE 1; both statements take the internal-flag value twice.
     */
    public static final String taskidsString(boolean running) {
        if (running) {
            return SQL_STRINGS.get(SQL_RUNNING_TASKIDS);
        } else {
            return SQL_STRINGS.get(SQL_TASKIDS);
        }
    }

    public static final String alltasksString() {
        return SQL_STRINGS.get(SQL_ALLTASKS);
    }

    public static final String selecttaskString() {
        return SQL_STRINGS.get(SQL_SELECTTASK);
    }

    /**
     * Only vendor type 0 stores this key, and runNextTask calls this getter only when gDBType is
     * 0.
     */
    public static final String selectminnextrunString() {
        return SQL_STRINGS.get(SQL_SELECTMINNEXTRUN);
    }

    public static final String selectforupdateString() {
        return SQL_STRINGS.get(SQL_SELECTFORUPDATE);
    }

    public static final String selectuuidforupdateString() {
        return SQL_STRINGS.get(SQL_SELECTUUIDFORUPDATE);
    }

    public static final String inconsistentTaskForUpdateString() {
        return SQL_STRINGS.get(SQL_INCONSISTENT_TASKS_FORUPDATE);
    }

    public static final String selectChildState(){
        return SQL_STRINGS.get(SQL_SELECTCHILDSTATE);
    }

    public static final String unPinString(){
        return SQL_STRINGS.get(SQL_UPDATE_NON_PINNABLE);
    }

    public static final String updatePinnableNodesString(){
        return SQL_STRINGS.get(SQL_UPDATE_PINNABLE_NODES);
    }

    /**
     * Table name built into the statements above; acquireExclusiveLock and reArrangeRows spell it
     * out in their own SQL.
     */
    public static final String tasks = "IS_USER_TASKS";

// NOTE: INTERNALTASK holds 'Y' or 'N'
    public final static String[] columns = {

        "UUID" ,                        // 1
        "DESCRIPTION" ,                 // 2
        "SERVICE" ,                     // 3
        "TARGET" ,                      // 4
        "RUNASUSER" ,                   // 5
        "RUNFROMEND" ,                  // 6
        "TASKTYPE" ,                    // 7
        "STARTTIME" ,                   // 8
        "ENDTIME" ,                     // 9
        "TIMEINTERVAL" ,                // 10
        "MONTHMASK" ,                   // 11
        "DAYOFWEEKMASK" ,               // 12
        "DAYOFMONTHMASK" ,              // 13
        "HOURMASK" ,                    // 14
        "MINUTEMASK" ,                  // 15
        "STATE" ,                       // 16
        "RUNNINGON" ,                   // 17
        "UUIDREF" ,                     // 18
        "NEXTRUN" ,                     // 19
        "LATENESS",                     // 20
        "LATENESSACTION",               // 21
        "LASTERROR",                    // 22
        "LASTSTACKTRACE",               // 23
        "INPUTS",                       // 24
        "INCLUDECLUSTERNODES",          // 25
        "INTERNALTASK"                  // 26
    };

    /**
     * 1-based positions in the columns array and in every SELECT built from enumerateColumns, so
     * they work directly as JDBC column indices on those result sets; subtract 1 to index columns
     * itself. Reordering columns means changing these, the bind order in the insert and update
     * code, and getTaskFromResultSet together.
     */
    public final static int COL_STRING_UUID              = 1;
    public final static int COL_STRING_DESC              = 2;
    public final static int COL_STRING_SVC               = 3;
    public final static int COL_STRING_TARGET            = 4;
    public final static int COL_STRING_USER              = 5;
    public final static int COL_INTEGER_RFE              = 6;
    public final static int COL_INT_TYPE                 = 7;
    public final static int COL_TIMESTAMP_START          = 8;
    public final static int COL_TIMESTAMP_END            = 9;
    public final static int COL_LONG_INTERVAL            = 10;
    public final static int COL_INT_MONTHMASK            = 11;
    public final static int COL_INT_DOWMASK              = 12;
    public final static int COL_INT_DOMMASK              = 13;
    public final static int COL_INT_HOURMASK             = 14;
    public final static int COL_LONG_MINMASK             = 15;
    public final static int COL_INT_STATE                = 16;
    public final static int COL_STRING_ON                = 17;
    public final static int COL_STRING_UUIDREF           = 18;
    public final static int COL_TIMESTAMP_NEXTRUN        = 19;
    public final static int COL_LONG_LATENESS            = 20;
    public final static int COL_INT_ACTION               = 21;
    public final static int COL_STRING_LASTERROR         = 22;
    public final static int COL_STRING_LASTSTACKTRACE    = 23;
    public final static int COL_BIN_INPUTS               = 24;
    public final static int COL_INCLUDE_CLUSTER_NODES    = 25;
    public final static int COL_INTERNAL_TASK            = 26;


    /**
     * Joins columns with ', ', for example 'UUID, DESCRIPTION, ..., INTERNALTASK'; an empty array
     * would fail on columns[0].
     */
    public static final String enumerateColumns() {
        StringBuffer sb = new StringBuffer();
        sb.append(columns[0]);
        for (int i=1; i < columns.length; i++) {
            sb.append(", ").append(columns[i]);
        }
        return sb.toString();
    }

    /**
     * One '?' per column, 26 in all, so the insert's placeholders match enumerateColumns.
     */
    public static final String enumerateValues() {
        StringBuffer sb = new StringBuffer();
        sb.append('?');
        for (int i=1; i < columns.length; i++) {
            sb.append(", ").append('?');
        }
        return sb.toString();
    }

    /**
     * Internal connection pool set by init; getConnection, releaseConnection and removeConnection
     * all go through it, so they fail until init has set it.
     */
    private static IJDBCConnPool gPool = null;

    /**
     * Must run before the other database methods. The vendor type comes from the pool, the SQL map
     * is built from it, then stale STATE 1 rows of this node are repaired and, in a cluster,
     * '$all' tasks are rebuilt with their child states kept. Errors after the connection is taken
     * are logged and the connection discarded, and true is still returned; false comes only from
     * the conn == null branch.
     */
    public static boolean init() throws
    SQLException, IOException, ServiceException
    {
        // if the JDBC login timeout is unset, use the configured value or 10

        if (DriverManager.getLoginTimeout() == 0 ) {
            // Example: property '20' gives 20; an empty or missing property keeps 10; 'abc' is
            // swallowed by the NumberFormatException catch and also keeps 10. A non-zero timeout
            // set elsewhere is left alone.
            int timeout = 10;

            try {
                String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
                    if (sTimeout != null && sTimeout.length() > 0) {
                            timeout = Integer.parseInt(sTimeout); }
                   }
                catch (NumberFormatException nfe) { }
                   DriverManager.setLoginTimeout(timeout);
        }


        try {
            // A failure to look up the pool is only logged here; the null check below turns it
            // into an IllegalStateException.
            gPool = JDBCConnectionManager.getConnPool("ISInternal");
        } catch (Exception e){
            JournalLogger.logWarning(2, 137);
            Server.logError(e);
        }



        if (gPool == null) {
            throw new IllegalStateException(formatMessage(SchedBundle.SCHED_DB_NO_ISINTERNAL_POOL));
        }

        // Takes the vendor from the pool, overriding anything set through setDBType.
        gDBType = gPool.getDBVendor();

        Connection conn = getConnection();

        try {
            if (conn != null) {
                // Must come before checkTaskForConsistency and updateAllTargetTask, which fetch
                // their SQL from the map.
                initializeSQLStrings();
                checkTaskForConsistency(conn);
                // Child rows for '$all' tasks are rebuilt from the current host list only when
                // cluster aware; init=true makes updateTheTaskInTheDB carry over each node's child
                // state.
                if (ClusterManager.isClusterAware()) {
                    updateAllTargetTask(conn, true);
                }
            } else {
                JournalLogger.logError(7, 137);
                return false;
            }
        } catch (Exception sql) {
            // Discarding instead of releasing keeps a half-done transaction on this connection out
            // of the pool.
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(6, 137, sql.getMessage());
            Server.logError(sql);
        } finally {
            if (conn != null) releaseConnection(conn);
        }
        return true;
    }

     /**
      * Opens an embedded Derby connection straight from DriverManager, outside gPool, and sets
      * autocommit as asked. A null result becomes an SQLException with the localized no-connection
      * message, so callers get either a connection or an exception.
      */
     static Connection getDerbyConnection(boolean autocommit) throws SQLException
     {
         Connection conn = null;
         try {
              conn = DriverManager.getConnection("jdbc:derby:embedded", new Properties());
              if (conn == null) {
                  ScheduleManager.debug ( "ScheduleDB.getConnection() Couldn't get connection to Derby");

              }

              if (conn != null) {
                  conn.setAutoCommit(autocommit);
              }

         } catch( SQLException sql ) {
              ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.getConnection() Exception: " + sql.getMessage());
              Server.logError(sql);
              throw sql;
         }

         if ( conn == null ) {
             throw
                 new SQLException (formatMessage(SchedBundle.SCHED_DB_NO_CONNECTION) );
         }

         return conn;
     }

    // get Connection and set autocommit to true
    static Connection getConnection() throws SQLException {
        return getConnection(true);
    }

    // get Connection with autocommit set accordingly
    static Connection getConnection(boolean autocommit) throws SQLException {
        Connection conn = null;

        try {
            // Waits up to gTimeout, cast to int, for a pooled connection.
            conn = gPool.getConnection((int) gTimeout);
            if (conn == null) {
                ScheduleManager.debug ( "ScheduleDB.getConnection() Couldn't get connection from Pool");
            }

            if (conn != null) {
                // setAutoCommit is called only when the mode differs; a connection already in the
                // wanted mode is returned untouched.
                if (autocommit != conn.getAutoCommit()){
                    conn.setAutoCommit(autocommit);
                }
            }

         } catch( SQLException sql ) {
              ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.getConnection() Exception: " + sql.getMessage());
              Server.logError(sql);
              throw sql;
         }

         // A null from the pool becomes an SQLException, so callers never receive null.
         if ( conn == null ) {
             throw
                 new SQLException (formatMessage(SchedBundle.SCHED_DB_NO_CONNECTION) );
         }

         return conn;
     }

    /**
     * Acts only for vendor type 4 inside a manual transaction: it locks the whole table
     * exclusively, giving runNextTask and completeTask the serialization the other vendors get
     * from FOR UPDATE or UPDLOCK. The lock belongs to the current transaction, so the caller's
     * commit or rollback ends it.
     */
    private static void acquireExclusiveLock(Connection con) throws SQLException{
        PreparedStatement stmt = null;
         try {
             if (gDBType == 4 && !con.getAutoCommit() ) {
                 stmt = con.prepareStatement("LOCK TABLE IS_USER_TASKS IN EXCLUSIVE MODE");
                 stmt.executeUpdate();
             }
         } finally {
             if (stmt != null) stmt.close();
         }
    }

    // if autocommit give it back with autocommit set to true
    static void releaseConnection(Connection conn) {
        try {
            // Autocommit is switched back on before the connection returns to the pool, so the
            // next borrower starts in the default mode. For vendor type 0 a connection the wrapper
            // reports as dirty keeps its mode; the cast requires the pool to hand out
            // JDBCConnection objects.
            if (gDBType == 0) {
                if (!conn.isClosed() && !((JDBCConnection)conn).isDirty() ) {
                    conn.setAutoCommit(true);
                }
            } else {
                if (!conn.isClosed()) {
                    conn.setAutoCommit(true);
                }
            }
            gPool.releaseConnection(conn);
        } catch( SQLException sql ) {
            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.releaseConnection() Exception: " + sql.getMessage());
            Server.logError(sql);
        }
     }

    /**
     * For connections that may be broken or mid-transaction: rolls back any manual transaction,
     * then asks the pool to drop the connection instead of reusing it. Each step logs its own
     * SQLException, so a failed rollback still lets the removal run; null is ignored.
     */
    static void removeConnection(Connection conn) {
        if (conn == null) return;
         try {
             if (!conn.isClosed() && !conn.getAutoCommit() ) {
                 conn.rollback();
             }
         } catch( SQLException sql ) {
             ScheduleManager.debug ( "ScheduleDB.removeConnection() Rollback Exception: " + sql.getMessage());
         Server.logError(sql);
         }

         try {
             gPool.removeConnection(conn);
         } catch ( SQLException sql ) {
             ScheduleManager.debug ( "ScheduleDB.removeConnection() Close Exception: " + sql.getMessage());
         Server.logError(sql);
         }
     }

    /**
     * Rebuilds the children of every '$all' task, first among ordinary tasks and then among
     * internal ones, because getTasks filters by the internal flag. Each getTasks call borrows its
     * own connection; the updates use conn.
     */
    private static void updateAllTargetTask(Connection conn, boolean init) throws SQLException, IOException, ServiceException {
        ScheduledTask[] tasks = getTasks(false);
        updateAllTargetTask(conn, init, tasks);
        // update internalTasks as well
        tasks = getTasks(true);
        updateAllTargetTask(conn, init, tasks);
    }

    private static void updateAllTargetTask(Connection conn, boolean init, ScheduledTask[] tasks) throws SQLException, IOException, ServiceException {

        for (int i = 0; i < tasks.length; i++) {
            // Masters carry '$all' as target, while children carry a concrete host name and are
            // skipped; the match ignores case.
            if ( tasks[i].getTarget().equalsIgnoreCase("$all") ) {
                updateTheTaskInTheDB(tasks[i], conn, init);
            }
        }
    }

    /**
     * Repairs rows that this node left with STATE 1, as found when init runs. One-time tasks
     * become suspended; repeating tasks become ready unless their ENDTIME has passed, in which
     * case they are suspended. Example: ENDTIME one hour ahead gives STATE_READY, ENDTIME
     * yesterday gives STATE_SUSPENDED, and no ENDTIME gives STATE_READY.
     */
    private static void checkTaskForConsistency(Connection conn) throws SQLException, CMException, UnknownHostException{
        PreparedStatement s = null;
        try{
            // The node name is the value runNextTask stores in RUNNINGON when it starts a task
            // here.
            String localhost = ScheduleManager.getNodeName();
            String query = ScheduleDB.inconsistentTaskForUpdateString();
            s = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
                                     ResultSet.CONCUR_UPDATABLE);

            s.setString(1, localhost);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                // Read by column name because this query returns only three columns, so the COL_*
                // positions would not line up.
                int taskType = rs.getInt(ScheduleDB.columns[ScheduleDB.COL_INT_TYPE - 1]);
                if (taskType == ScheduledTask.TYPE_ONETIME) {
                    rs.updateInt(ScheduleDB.columns[ScheduleDB.COL_INT_STATE - 1],
                                 ScheduledTask.STATE_SUSPENDED);
                } else {
                    Timestamp endTime = rs.getTimestamp(ScheduleDB.columns[ScheduleDB.COL_TIMESTAMP_END - 1]);
                    if (endTime != null) {
                        Timestamp now = new Timestamp(System.currentTimeMillis());
                        if (endTime.getTime() > now.getTime()) {
                            rs.updateInt(ScheduleDB.columns[ScheduleDB.COL_INT_STATE - 1],
                                        ScheduledTask.STATE_READY);
                        }else {
                            rs.updateInt(ScheduleDB.columns[ScheduleDB.COL_INT_STATE - 1],
                                         ScheduledTask.STATE_SUSPENDED);
                        }
                    } else {
                            rs.updateInt(ScheduleDB.columns[ScheduleDB.COL_INT_STATE - 1],
                                         ScheduledTask.STATE_READY);
                        }
                }
              // Each row is written back as it is visited, through the updatable result set on
              // init's autocommit connection.
              rs.updateRow();
            }
        rs.close();
        s.close();
        } catch (SQLException ex) {
            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.checkTaskForConsistency: exception: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     ** dump the database
    **/
    public static void dumpDatabase() {
        Connection conn = null;
        Statement s = null;
        try {
        	// Uses an autocommit connection; each column of each row goes to standard output and
        	// the scheduler debug log as Row[r]['COLUMN']=value.
        	conn = getConnection();
            s = conn.createStatement();
            ResultSet rs = s.executeQuery(ScheduleDB.dumpString());
            int r = 0;
            while (rs.next()) {
                // Reads columns.length values by position, relying on SQL_DUMP selecting
                // enumerateColumns in that order.
                for (int i = 1; i <= columns.length; i++) {
                    Object o = rs.getObject(i);
                    System.out.println(Thread.currentThread().hashCode() + "-" + "Row[" + r + "][\'" + columns[i - 1] + "\']=" + o);
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-" + "Row[" + r + "][\'" + columns[i - 1] + "\']=" + o);
                }
                r++;
            }
            if (rs != null) rs.close();
        } catch( Exception sql ) {
            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-" + "ScheduleDB.dumpDatabase: exception: " + sql.getMessage());
            Server.logError(sql);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
                try {
                    s.close();
                } catch( SQLException ex ) {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-" + "ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
                Server.logError(ex);
                }
                
            }
        }
    }
    
    /**
     * Deletes this node's child rows: those with a UUIDREF whose TARGET equals this node name;
     * deleteTaskFromDb also removes rows that refer to them. A node-name lookup failure only
     * prints a stack trace and the loop goes on; an SQLException discards the connection and is
     * rethrown.
     */
    static void deleteAllTaskFromDb() throws SQLException{
    	Connection conn = null;
    	
    	try {
    		conn = getConnection();
    		ScheduledTask[] tasks = getTasks(conn, false);
    		for(ScheduledTask task:tasks){
    			try {
	    			// Masters have a null UUIDREF, so only children pass the first test.
	    			if(task.getUUIDRef() != null && ScheduleManager.getNodeName().equals(task.getTarget())){
	    				deleteTaskFromDb(task.getUUID(), conn);
	    			}
    			} catch(CMException ex){
    				ex.printStackTrace();
    			} catch (UnknownHostException e){
    				e.printStackTrace();
    			}
    		}
        } catch( SQLException sql ) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, sql.getMessage());

            Server.logError(sql);
            throw sql;
        } finally {
            if (conn != null) releaseConnection(conn);
        }
    }

    /**
     * Purges rows with STATE 3 on an autocommit connection; success and failure are both journaled
     * and nothing reaches the caller.
     */
    public static void deleteDeleted(){
        Connection conn = null;
        Statement s = null;
        try {
            conn = getConnection();
            s = conn.createStatement();
            s.execute(ScheduleDB.deleteDeletedString());
            JournalLogger.logInfo(8, 137);
        } catch (Exception sql) {
            JournalLogger.logInfo(9, 137, sql.getMessage());
            Server.logError(sql);
        } finally {
            if (conn != null) {
                releaseConnection(conn);
                try {
                    s.close();
                } catch( SQLException ex ) {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-" + "ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
                Server.logError(ex);
                }
            }
        }
    }

    /**
     * Walks the dependency tree of the named service and appends the names of unresolved
     * references to invalidRefs. Returns quietly when nothing is referenced; throws when the
     * dependency manager is missing or disabled. The caller treats a non-empty list as reason to
     * suspend the task.
     */
    private static void checkDependency(String sName, List<String> invalidRefs) throws Exception {
        Object node = Namespace.current().getNode(NSName.create(sName));
        DependencyManager dm = NSDependencyManager.current();

        if(dm != null && dm.isEnabled()){
            IData in = IDataFactory.create();
            IDataCursor cur = in.getCursor();
            // The filter input holds a 'package' key with a null value; NSFilter.create decides
            // what that means.
            cur.insertAfter("package",null);
            cur.destroy();

            NSDependencyManager.NSFilter filter = NSDependencyManager.NSFilter.create(in);
            IData referenced = dm.getReferenced( node, filter);

            if(referenced == null) return;

            // Wraps the result under the service name so the walk below starts from a single
            // entry.
            IData result = IDataFactory.create(1);
            IDataUtil.put(result.getCursor(), sName, referenced);

            cur.destroy();

            String status;
            IData[] refs;
            String svcName = null;
            cur=result.getCursor();
            if(cur.first(sName)){
                IData srv = (IData)cur.getValue();
                cur.destroy();

                // Depth-first walk with an explicit stack: each popped entry whose status is
                // 'reference' has its 'reference' list scanned, and nested references are pushed
                // for later rounds.
                Stack stack = new Stack();
                stack.push(srv);
                while(!stack.isEmpty()){
                    srv = (IData)stack.pop();
                    cur = srv.getCursor();
                    if(cur.first("status")){
                        status = (String)cur.getValue();
                        if(status.equalsIgnoreCase("reference")){
                            cur.first("reference");
                            refs =(IData[])cur.getValue();
                            cur.destroy();
                            for(int i=0;i<refs.length;i++){
                                IData ref = refs[i];
                                cur = ref.getCursor();
                                cur.next("name");
                                svcName = (String)cur.getValue();

                                if(cur.first("status")){
                                    status = (String)cur.getValue();
                                    // Example: refs [a with status 'unresolved', b with status
                                    // 'reference'] adds 'a' to invalidRefs and pushes b for the
                                    // next round.
                                    if(status.equalsIgnoreCase("unresolved")) {
                                        invalidRefs.add(svcName); // add to the list of unresolved refs.
                                    }
                                    else if(status.equalsIgnoreCase("reference"))
                                        stack.add(ref);
                                }
                                cur.destroy();
                            }
                        }
                    }
                }
            }
            return;
        }
        // Reached only when the dependency manager is null or disabled; runNextTask's catch turns
        // this into a rollback and a return of 0.
        throw new Exception(formatMessage(SchedBundle.SCHED_DB_DISABLED_DEPENDENCY_MGR));
    }


    /**
     * Picks at most one due task for this node, claims it in the database and starts it on a pool
     * thread. The return value is how long the caller should wait before calling again, in the
     * millisecond units of the timestamps compared here, capped at ScheduleManager.getMaxWait(); 0
     * asks for an immediate retry, as after a task was started, suspended or rescheduled. All row
     * changes happen in one manual transaction that is committed or rolled back before most
     * returns, so the lock taken by the select is held until then.
     */
    public static long runNextTask() {
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;

        // true sends row changes through the locked, updatable result set; otherwise
        // updateTheTaskInTheDB writes them on the same connection.
        boolean upd = true; // update rows through the result set

        ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): gDBType is " + gDBType);

        try {
            // A manual transaction keeps the lock from the select until the commit or rollback
            // below.
            conn = getConnection(NOAUTOCOMMIT);
            // Vendor type 4's select has no locking clause, so the whole table is locked for this
            // transaction.
            if (gDBType == 4) {
                acquireExclusiveLock(conn);
            }

            String logicalHostName = ScheduleManager.getNodeName();

            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): local node is " + logicalHostName );

            // Vendor type 0 runs two statements: the earliest NEXTRUN first, then the rows with
            // exactly that NEXTRUN locked for update.
            if (gDBType == 0) {

                String selectmin = ScheduleDB.selectminnextrunString();

                s = conn.prepareStatement(selectmin);
                s.setString(1, logicalHostName);
                // Builds the LIKE pattern for INCLUDECLUSTERNODES. Example: node 'n_1' becomes
                // '%;n$_1;%', so the underscore matches only itself; the list ';n_1;m;' matches
                // while ';nx1;' does not.
                s.setString(2, "%;" + escape(logicalHostName, LIKE_ESCAPE_CHARACTER) +";%");
                rs = s.executeQuery();

                Timestamp nextrun = null;

                // Derby: look up the earliest next run first, then select that row for update
                try {
                    if (!rs.next()) {
                        ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): no tasks scheduled");
                        conn.rollback();
                        return ScheduleManager.getMaxWait();
                    }
                    nextrun = rs.getTimestamp(1);
                } finally { if (rs != null) rs.close(); if (s != null) s.close();}
                // MIN over no qualifying rows yields one row holding NULL, so nothing is due and
                // the maximum wait is returned.
                if (nextrun == null) return ScheduleManager.getMaxWait();


                String su = ScheduleDB.selectforupdateString();

                // A forward-only, updatable result set lets the current row be changed and written
                // with updateRow under the lock the select takes.
                s = conn.prepareStatement(su,
                                     ResultSet.TYPE_FORWARD_ONLY,
                                     ResultSet.CONCUR_UPDATABLE);

                s.setTimestamp(1, nextrun);
                s.setString(2, logicalHostName);
                s.setString(3, "%;" + escape(logicalHostName, LIKE_ESCAPE_CHARACTER) +";%");

            } else {

                // The other vendors fold the minimum into a subquery, so the node name and pattern
                // are bound for both the subquery and the outer query.
                String su = ScheduleDB.selectforupdateString();

                s = conn.prepareStatement(su,
                                     ResultSet.TYPE_FORWARD_ONLY,
                                     ResultSet.CONCUR_UPDATABLE);

                s.setString(1, logicalHostName);
                s.setString(2, "%;" + escape(logicalHostName, LIKE_ESCAPE_CHARACTER) +";%");
                s.setString(3, logicalHostName);
                s.setString(4, "%;" + escape(logicalHostName, LIKE_ESCAPE_CHARACTER) +";%");
            }

            ScheduledTask task = null;
            // One clock reading, used for all due-time and lateness arithmetic below.
            Timestamp ts = new Timestamp(System.currentTimeMillis());

            rs = s.executeQuery();

            // When this property is true, the dependency check below is skipped.
            boolean ignoreReferenceValidationErrors = Config.getBooleanProperty(false, "watt.server.scheduler.ignoreReferenceValidationErrors");
            long delta = 0;
            try {
            if (!rs.next()) {

                // run the query once more before giving up
                rs = s.executeQuery();
                if (!rs.next()) {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): no tasks scheduled" );
                    conn.rollback();
                    if (gDBType == 0) {
                        // Derby: check again right away
                        return 0;
                    }
                    return ScheduleManager.getMaxWait();
                }
            }
                // Builds the task from the current row by position; the row stays current, so
                // later rs.update* calls change it.
                task = getTaskFromResultSet(rs);

                // check the references of the service unless
                // "watt.server.scheduler.ignoreReferenceValidationErrors" is set
                if (!ignoreReferenceValidationErrors) {
                    String serviceName = task.getService();

                    try{
                        List<String> unresolvedRefs = new ArrayList<String>();
                        checkDependency(serviceName, unresolvedRefs);
                        // Unresolved names are joined with commas, for example ['a','b'] gives
                        // 'a,b', and stored as the task's last error while it is suspended.
                        if(unresolvedRefs.size()>0){
                            StringBuffer tmp = new StringBuffer();
                            for(int i = 0; i < unresolvedRefs.size(); i++) {
                                tmp.append(unresolvedRefs.get(i));
                                // don't add comma behind the last element
                                if ( (i+1) !=  unresolvedRefs.size() ) {
                                    tmp.append(",");
                                }

                            }
                            // Both the in-memory task and the row get the suspended state and
                            // message; the commit below keeps them even though the service is not
                            // run.
                            task.setState(ScheduledTask.STATE_SUSPENDED);
                            task.setError(formatMessage(SchedBundle.SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES, new Object[]{tmp.toString()}), "");

                            if (upd) {
                                // COL_INT_STATE and COL_STRING_LASTERROR are positions in this
                                // result set, which selects every column in enumerateColumns
                                // order.
                                rs.updateInt(ScheduleDB.COL_INT_STATE,
                                             ScheduledTask.STATE_SUSPENDED);

                                rs.updateString(ScheduleDB.COL_STRING_LASTERROR,
                                               formatMessage(SchedBundle.SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES, new Object[]{tmp.toString()}));
                                rs.updateRow();

                            } else {
                                updateTheTaskInTheDB(task, conn);

                            }
                            // the task is not run because of the unresolved references,
                            // but commit the updated task state
                            conn.commit();

                            return 0;

                        }
                    }
                    catch (Exception ue){
                        Server.logError(ue);
                        conn.rollback();
                        return 0;
                    }
                }

                // The run-as user is resolved now; an unknown or disabled user suspends the task
                // with a message naming that user instead of running it.
                User user = UserManager.getUser( task.getUser() );

                if(user == null) {
                    task.setState(ScheduledTask.STATE_SUSPENDED);
                    task.setError(formatMessage(SchedBundle.SCHED_DB_REMOVED_USER, new Object[]{task.getUser()}), "");

                    if (upd) {
                        rs.updateInt(ScheduleDB.COL_INT_STATE,
                             ScheduledTask.STATE_SUSPENDED);
                        rs.updateString(ScheduleDB.COL_STRING_LASTERROR,
                                    formatMessage(SchedBundle.SCHED_DB_REMOVED_USER, new Object[]{task.getUser()}));
                        rs.updateRow();

                    } else {
                        updateTheTaskInTheDB(task, conn);

                    }
                    // the task is not run because the run user is unknown,
                    // but commit the updated task state
                    conn.commit();
                    return 0;
                } else if ( !user.isEnabled() ) {
                    // Same handling as for an unknown user, with the disabled-user message.
                    task.setState(ScheduledTask.STATE_SUSPENDED);
                    task.setError(formatMessage(SchedBundle.SCHED_DB_DISABLED_USER, new Object[]{task.getUser()}), "");
                    if (upd) {
                        rs.updateInt(ScheduleDB.COL_INT_STATE,
                             ScheduledTask.STATE_SUSPENDED);
                        rs.updateString(ScheduleDB.COL_STRING_LASTERROR,
                                        formatMessage(SchedBundle.SCHED_DB_DISABLED_USER, new Object[]{task.getUser()}));
                        rs.updateRow();
                    } else {
                        updateTheTaskInTheDB(task, conn);
                    }
                    // the task is not run because the run user is disabled,
                    // but commit the updated task state
                    conn.commit();
                    return 0;
                }


                ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): getTaskFromResultSet: " + task);
                ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): Next run: " + task.getNextRun());
                ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): Current Time: " + ts.getTime());

                // A positive delta means the task is not due yet. Example: next run 10,000 and now
                // 9,000 give delta 1,000, so the transaction is rolled back and the caller waits
                // min(1,000, maxWait).
                delta = task.getNextRun() - ts.getTime();

                // not due yet
                if (delta > 0) {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): sleeping for " + Math.min(delta, ScheduleManager.getMaxWait()));

                    conn.rollback(); // Sleep for at most ScheduleManager.getMaxWait() before checking for more work
                    return (Math.min(delta, ScheduleManager.getMaxWait()));
                }

                // a running task that is scheduled from the end of its last run
                if (task.getState() == ScheduledTask.STATE_RUNNING &&
                    task.getRunFromEnd()) {
                    // Handles a run-from-end task whose row still says running. If this node is
                    // not running it, it is overdue by more than the maximum wait, and RUNNINGON
                    // is null, empty or this node, the last run is taken as lost: the next run is
                    // recomputed and the task made ready with an error message. If this node is
                    // still running it, only NEXTRUN moves on, so the row stops coming up as due.
                    // Otherwise nothing changes.
                    try {
                        // not running here and overdue for longer than the maximum wait
                        if (!runningTasks.contains(task.getUUID()) &&
                            ( (-delta) > ScheduleManager.getMaxWait() ) &&
                            ( task.getRunningOn() == null || "".equalsIgnoreCase(task.getRunningOn()) || logicalHostName.equalsIgnoreCase(task.getRunningOn()) ) ) {
                            long nextrun = task.updateNextRun();

                            task.setState(ScheduledTask.STATE_READY);
                            task.setError(formatMessage(SchedBundle.SCHED_DB_COULD_NOT_COMPLETE_LAST_RUN), "");
                            if (upd) {
                                rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN,
                                                   new Timestamp(nextrun));

                                rs.updateInt(ScheduleDB.COL_INT_STATE,
                                                ScheduledTask.STATE_READY);

                                rs.updateString(ScheduleDB.COL_STRING_LASTERROR,
                                                formatMessage(SchedBundle.SCHED_DB_COULD_NOT_COMPLETE_LAST_RUN));
                                rs.updateRow();

                            } else {
                                updateTheTaskInTheDB(task, conn);

                            }
                            conn.commit();

                        // still running here: only move the next run on
                        } else if (runningTasks.contains(task.getUUID())) {

                            long nextrun = task.updateNextRun();

                            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): HB updating nextrun to: " + nextrun);

                            task.setNextRun(nextrun);
                            if (upd) {
                                rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN, new Timestamp(nextrun));
                                rs.updateRow();

                            } else {
                                updateTheTaskInTheDB(task, conn);

                            }
                            conn.commit();
                        }
                    } catch (ServiceException e) {
                        // A failure computing the next run suspends the task and saves it through
                        // updateTheTaskInTheDB on a connection of its own.
                        task.setState(ScheduledTask.STATE_SUSPENDED);
                        task.setError(e.getMessage(), e.toString());
                        // save the task in the database before close
                        try {
                            updateTheTaskInTheDB(task);
                        } catch (Exception sql) {
                            Server.logError(sql);
                        }
                    }
                    return (Math.min(delta, ScheduleManager.getMaxWait()));
                }

                // Check whether a lateness action applies
                long lateness = task.getLateness();
                // A lateness action applies only when lateness is positive and the task is overdue
                // by more than it. Example: lateness 5,000 and delta -7,000 give 7,000 > 5,000, so
                // the configured action runs; with delta -3,000 the task runs normally.
                try {
                    long nextRun = 0;

                    if ( ( (-delta) > lateness ) &&
                         ( lateness > 0) ) {
                        switch (task.getLatenessAction()) {
                        // Skips this run: NEXTRUN moves forward and a one-time task is marked
                        // deleted, then the change is committed without starting the service.
                        case ScheduledTask.LATENESS_NOW:
                            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask() task is late, rescheduling it for later" );
                            // Calculate next runtime, update the Result Set, and commit
                            nextRun = task.updateNextRun();

                            if (upd) {
                                rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN,
                                            new Timestamp(nextRun));

                            }

                            if (task.getType() == ScheduledTask.TYPE_ONETIME) {
                                if (upd) {
                                    rs.updateInt(ScheduleDB.COL_INT_STATE,
                                             ScheduledTask.STATE_DELETED);

                                }
                                task.setState(ScheduledTask.STATE_DELETED);
                            }

                            if (upd) {
                                rs.updateRow();
                            } else {
                                updateTheTaskInTheDB(task, conn);
                            }
                            conn.commit();
                            // do not continue in the method here
                            return 0;
                        // Continues to the normal run path below with the task unchanged.
                        case ScheduledTask.LATENESS_ORIGINAL:
                            // run it now
                            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask() task is late, but we just don't care" );
                            break;
                        // The task is suspended and committed without running.
                        case ScheduledTask.LATENESS_SUSPEND:
                            ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask() task is late, suspending it for admin intervention" );
                            task.setState(ScheduledTask.STATE_SUSPENDED);

                            if (upd) {
                                rs.updateInt(ScheduleDB.COL_INT_STATE,
                                             ScheduledTask.STATE_SUSPENDED);
                                rs.updateRow();
                            } else {
                                updateTheTaskInTheDB(task, conn);

                            }
                            conn.commit();
                            // do not continue in the method here
                            return 0;
                        // An unrecognized lateness action is treated like running the task
                        // normally.
                        default:
                            break;
                        }
                    }

                    // Claims the row for this node before the service starts: STATE running and
                    // RUNNINGON set to this node. checkTaskForConsistency uses RUNNINGON to repair
                    // such rows when init next runs here.
                    task.setState(ScheduledTask.STATE_RUNNING);
                    task.setRunningOn(logicalHostName);

                    if (upd) {
                        rs.updateInt(ScheduleDB.COL_INT_STATE,
                                 ScheduledTask.STATE_RUNNING);

                        rs.updateString(ScheduleDB.COL_STRING_ON,
                                    logicalHostName);
                    }

                    // Tasks that are not run-from-end get their next run computed now from the
                    // schedule; run-from-end tasks get theirs in completeTask after the run ends.
                    if (!task.getRunFromEnd()) {
                        long newNextRun = task.updateNextRun();

                        ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): updating nextrun to: " + newNextRun );

                        if (upd) {
                            rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN, new Timestamp(newNextRun));
                        }

                        ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): Setting NextRun to" + newNextRun);
                    }

                } catch (ServiceException e) {
                    // A schedule error suspends the task and saves it through updateTheTaskInTheDB
                    // on a connection of its own.
                    task.setState(ScheduledTask.STATE_SUSPENDED);
                    task.setError(e.getMessage(), e.toString());
                    // save the task in the database before close
                    try {
                        updateTheTaskInTheDB(task);
                    } catch (Exception sql) {
                        Server.logError(sql);
                    }
                }

                // Writes all pending result-set changes of this row in one updateRow; nothing is
                // committed yet.
                if (upd) {
                     rs.updateRow();
                } else {
                    updateTheTaskInTheDB(task, conn);
                }

                // Counts the rows the locked query returned, for the debug log only; qq starts at
                // 1 for the row already read. Example: two tasks sharing the earliest NEXTRUN give
                // qq = 2, and only the first is started in this call.
                int qq = 1;
                try {
                    while (rs.next()) qq++;
                } catch (SQLException ex) {
                    JournalLogger.logError(11, 137, ex.getMessage());

                    Server.logError(ex);
                }

                if (qq > 1) {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask() Uh oh, got too many results: " + qq);
                } else {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): got the right number of results");
                }
                ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.getTaskFromResultSet(): tasks=" + task.toString());
            } finally { if (rs!=null) try {rs.close();}catch(Exception ex){JournalLogger.logError(11, 137, ex.getMessage()); Server.logError(ex);}}


            try {
                 // allocable is only logged; the decision below compares the scheduler's own
                 // counter with getThreadThrottle().
                 int allocable = ThreadManager.getThreadPool().allocatable();
                 ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.getTaskFromResultSet(): allocable threads=" + allocable);

                 // threadsConsumed is a plain static counter increased here and decreased in
                 // completeTask's finally; the updates lock the class but the check does not, so
                 // the throttle is approximate under concurrent callers.
                 if (threadsConsumed+1 > ScheduleManager.getThreadThrottle()) {
                     // Example: a throttle of 5 with 5 threads consumed gives 6 > 5, so the claim
                     // is rolled back and the row keeps its due state for a later call.
                     ScheduleManager.debug ( Thread.currentThread().hashCode() + "-Rolling back due to scheduler thread throttle reached:"  + threadsConsumed);
                     JournalLogger.logError(10, 137, formatMessage(SchedBundle.SCHED_DB_THREAD_THROTTLE_REACHED, new Object[]{Integer.valueOf(threadsConsumed)}));
                     conn.rollback();
                     return ScheduleManager.getMaxWait();
                 }
                 synchronized (ScheduleDB.class) { threadsConsumed++; }

                 // Recorded before the thread starts, so a later runNextTask sees the task as
                 // running on this node; completeTask removes it in its finally.
                 runningTasks.add(task.getUUID());

                 ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): Calling run ");

                 // The ScheduledService runs the service on a pool thread and calls completeTask
                 // when it ends.
                 ThreadManager.runTarget(new ScheduledService(task), Math.min(delta, ScheduleManager.getMaxWait()));

                 ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.runNextTask(): After calling run ");
                conn.commit(); // This releases the locks on the database row at this point
                return 0;
            } catch (SQLException sqle) {
                JournalLogger.logError(10, 137, sqle.getMessage());

                conn.rollback(); // This releases the locks on the database row at this point
                Server.logError(sqle);

                try {
                    // The start failed after the row was rolled back; completeTask still runs to
                    // record the error, drop the task from runningTasks and decrement the counter.
                    completeTask(task, sqle);
                    return 0; // try again on the next round
                } catch (ServiceException e) {
                    Server.logError(e);
                    return 0;
                }
            } catch (ISRuntimeException isre ) {
                JournalLogger.logError(10, 137, isre.getMessage());

                conn.rollback(); // This releases the locks on the database row at this point
                Server.logError(isre);

                try {
                    completeTask(task, isre);
                    return 0;      // which is to try again now.
                } catch (ServiceException e) {
                    Server.logError(e);
                    return 0;
                }
            }

        } catch( Exception sql ) {
            // Any other failure closes the statement, discards the connection with a rollback, and
            // returns the maximum wait.
            try {
                if (s!= null) s.close();
            } catch (Exception ex) {
                ScheduleManager.debug ( "ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
                Server.logError(ex);
            }
            removeConnection(conn);
            conn = null;

            JournalLogger.logError(11, 137, sql.getMessage());

            Server.logError(sql);
            return
                ScheduleManager.getMaxWait();

        } finally {
            // On the normal returns the statement is closed and the connection released; on the
            // error path conn is already null and the connection removed.
            if (conn != null) {
                try {
                    if (s!= null) s.close();
                } catch (Exception ex) {
                    ScheduleManager.debug ( "ScheduleDB.dumpDatabase: exception: " + ex.getMessage());
                    Server.logError(ex);
                }
                releaseConnection(conn);
            }
        }
    }

    /**
     * Records the end of a run; ScheduledService calls it, and runNextTask does too when a start
     * fails. An expired task is deleted, master included, when
     * watt.server.scheduler.deleteCompletedTasks is true, which is the default. Otherwise the row
     * is locked, its state, RUNNINGON and, for run-from-end tasks, NEXTRUN are updated by task
     * type, and the last error is stored or cleared. The finally removes the task from
     * runningTasks and decrements threadsConsumed even when the database work fails.
     */
    private static void completeTask(ScheduledTask task, Exception e) throws
        ServiceException
    {
        ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task: " + task);

        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        boolean upd = true;  // If true, use result sets for update

        try {
            conn = getConnection(NOAUTOCOMMIT);
            if (gDBType == 4) {
                acquireExclusiveLock(conn);
            }

            boolean deleteCompletedTasks = Config.getBooleanProperty(true, "watt.server.scheduler.deleteCompletedTasks");

            // check if the task is expired deleteCompletedTasks is true
            if (task.isExpired() && deleteCompletedTasks) {

                // also delete the master task if it is an instance
                if (task.getUUIDRef() != null) {
                    // deleteTaskFromDb also deletes every row referring to that master, so the
                    // siblings of this child go too.
                    deleteTaskFromDb(task.getUUIDRef(), conn);
                }

                deleteTaskFromDb(task.getUUID(), conn);

            } else {
                // otherwise update the row of the task
                s = conn.prepareStatement(ScheduleDB.selectuuidforupdateString(),
                                          ResultSet.TYPE_FORWARD_ONLY,
                                          ResultSet.CONCUR_UPDATABLE);

                // The row is locked by UUID alone, so a task whose state changed while it ran is
                // still found.
                s.setString(1, task.getUUID());

                rs = s.executeQuery();
                if (!rs.next()) {
                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): select uuid for update didn't return anything (that's bad)");

                } else {
                    int thestate = ScheduledTask.STATE_READY;

                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): updating task");
                    switch ( task.getType()) {
                    case ScheduledTask.TYPE_ONETIME:

                        // The state read here is the row's current value, which may differ from
                        // the task object; a one-time task ends suspended with RUNNINGON cleared
                        // unless its row has been set to deleted in the meantime.
                        if (rs.getInt(ScheduleDB.COL_INT_STATE) != ScheduledTask.STATE_DELETED){
                            task.setState(ScheduledTask.STATE_SUSPENDED);
                            task.setRunningOn(null);
                            if (upd) {
                                rs.updateInt(ScheduleDB.COL_INT_STATE, ScheduledTask.STATE_SUSPENDED);
                                rs.updateNull(ScheduleDB.COL_STRING_ON);

                            }
                            thestate = ScheduledTask.STATE_SUSPENDED;
                        }
                        break;
                    case ScheduledTask.TYPE_SIMPLE:
                    case ScheduledTask.TYPE_COMPLEX:
                        // Run-from-end: the next run is computed only now, from the end of this
                        // run. An expired task not marked deleted is suspended; a row still
                        // running is made ready; any other state, such as one suspended while the
                        // task ran, is kept. NEXTRUN is stored in every case.
                        if (task.getRunFromEnd()) {
                            long nr = task.updateNextRun();

                            if (task.isExpired() &&
                                rs.getInt(ScheduleDB.COL_INT_STATE) != ScheduledTask.STATE_DELETED) {
                                ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): suspending expired task: " +  "nextrun=" + new Date(task.getNextRun ()) + ", " + "end=" + new Date(task.getEnd()));
                                task.setState(ScheduledTask.STATE_SUSPENDED);
                                if (upd) {
                                    rs.updateInt(ScheduleDB.COL_INT_STATE,
                                                 ScheduledTask.STATE_SUSPENDED);
                                }
                                thestate = ScheduledTask.STATE_SUSPENDED;

                            } else if (rs.getInt(ScheduleDB.COL_INT_STATE) == ScheduledTask.STATE_RUNNING) {
                                task.setState(ScheduledTask.STATE_READY);
                                if (upd) {
                                    rs.updateInt(ScheduleDB.COL_INT_STATE,
                                                 ScheduledTask.STATE_READY);

                                }
                                thestate = ScheduledTask.STATE_READY;
                            }
                            task.setRunningOn(null);
                            if (upd) {
                                rs.updateNull(ScheduleDB.COL_STRING_ON);
                                rs.updateTimestamp(ScheduleDB.COL_TIMESTAMP_NEXTRUN, new Timestamp(nr));

                            }
                        } else {
                            // Fixed-schedule tasks already got their next run in runNextTask, so
                            // only the state and RUNNINGON change here.
                            if (task.isExpired() &&
                                rs.getInt(ScheduleDB.COL_INT_STATE) != ScheduledTask.STATE_DELETED) {
                                ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): suspending expired task: " +  "nextrun=" + new Date(task.getNextRun ()) + ", " + "end=" + new Date(task.getEnd()));
                                task.setState(ScheduledTask.STATE_SUSPENDED);

                                if (upd) {
                                    rs.updateInt(ScheduleDB.COL_INT_STATE,ScheduledTask.STATE_SUSPENDED);

                                }
                                thestate = ScheduledTask.STATE_SUSPENDED;
                            } else if (rs.getInt(ScheduleDB.COL_INT_STATE) == ScheduledTask.STATE_RUNNING) {
                                task.setState(ScheduledTask.STATE_READY);

                                if (upd) {
                                    rs.updateInt(ScheduleDB.COL_INT_STATE,ScheduledTask.STATE_READY);

                                }
                                thestate = ScheduledTask.STATE_READY;
                            }
                            if (upd) {
                                rs.updateNull(ScheduleDB.COL_STRING_ON);
                            }
                        }
                        break;
                    default:
                        ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task.getType() returned nonsense: " + task.getType());
                        break;
                    }

                    // Reset the last error the next time the task completes, always, no matter what task was re-run
                    if (e != null) {
                        //  here we set errorMessage and errorStackTrace!

                        String errorMsg = e.getLocalizedMessage(); // get error message
                        // shorten long messages on databases other than Derby
                        if(gDBType != 0 && errorMsg != null && errorMsg.length() > 256 ) {
                            // On every vendor but type 0 the message is capped at 256 characters:
                            // a 300-character message keeps its first 242 and gets the localized
                            // truncation marker appended.
                            errorMsg = errorMsg.substring(0, 242) + formatMessage(SchedBundle.SCHED_DB_MSG_TRUNCATED);
                        }

                        String lastStackTrace = DiagUtil.getStackTrace(e); // get stacktrace
                        // shorten long stack traces on databases other than Derby
                        if (gDBType != 0 && lastStackTrace != null && lastStackTrace.length() > 4000) {
                            // Stack traces are capped the same way at 4000 characters, keeping the
                            // first 3986 before the marker.
                            lastStackTrace = lastStackTrace.substring(0, 3986) + formatMessage(SchedBundle.SCHED_DB_MSG_TRUNCATED);
                        }


                        // we have to set the lastError/LastStackTrace here
                        task.setError(errorMsg,lastStackTrace);
                        if (upd) {
                            rs.updateString(ScheduleDB.COL_STRING_LASTERROR, errorMsg);
                            rs.updateString(ScheduleDB.COL_STRING_LASTSTACKTRACE,lastStackTrace);
                       }
                    } else if (task.getLastError() != null) {
                        // No new error: an earlier one is cleared from the row, so LASTERROR
                        // reflects only the latest run.
                        if (upd) {
                            rs.updateNull(ScheduleDB.COL_STRING_LASTERROR);
                            rs.updateNull(ScheduleDB.COL_STRING_LASTSTACKTRACE);
                       } else {
                            task.setError(null, null);
                       }
                    }

                    if (upd) {
                        rs.updateRow();
                    } else {
                        updateTheTaskInTheDB(task, conn);
                    }

                    ScheduleManager.debug ( Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task before return: " + task);

                    // Commits the state, RUNNINGON, NEXTRUN and error changes together and
                    // releases the row lock.
                    conn.commit(); // This commits the check and possible update of the nextrun
                               // timestamp in the database
                }
            }
        } catch( Exception sql ) {
            try {
                if (rs!= null) rs.close();
                if (s!= null) s.close();
            } catch( Exception ex ) {
                ScheduleManager.debug (  Thread.currentThread().hashCode() + "ScheduleDB.completeTask() Exception: " + ex.getMessage());
                Server.logError(ex);
            }
            removeConnection(conn);
            conn = null;

            ScheduleManager.debug ( "ScheduleDB.completeTask() Exception: " + sql.getMessage());
            Server.logError(sql);
            return;
        } finally {
            // the task is no longer running
            runningTasks.remove(task.getUUID());
            // The counter goes down even when this call fails, pairing with the increment in
            // runNextTask.
            synchronized (ScheduleDB.class) { threadsConsumed--; }

            if (conn != null) {
                try {
                    if (rs!= null) rs.close();
                    if (s!= null) s.close();
                } catch (Exception ex) {
                    ScheduleManager.debug ( "ScheduleDB.completeTask() Exception: " + ex.getMessage());
                    Server.logError(ex);
                }
                // this will give back with autocommit true
                releaseConnection(conn);
                // ScheduleManager.wakeup() is called only after a successful release; on the error
                // path conn is null and it is skipped.
                ScheduleManager.wakeup();
            }
        }
     }

    /**
     * Inserts a new task using a fresh manual-transaction connection; on success the connection
     * goes back to the pool with autocommit restored.
     */
    static void stickTheTaskInTheDB( ScheduledTask task ) throws SQLException, IOException, ServiceException {
        Connection conn = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);
                stickTheTaskInTheDB(task, conn);
        } catch (SQLException sql) {
            // the called overload has already removed the connection from the pool
            conn = null;
            throw sql;
        } finally {
            if (conn != null) releaseConnection(conn);
        }
    }

    /**
     * Inserts the task row and, for target '$all', one child row per cluster host, all committed
     * together at the end. Each child gets a new UUID, UUIDREF set to the master's UUID and TARGET
     * set to its host, and copies every other value. Example: three cluster hosts produce four
     * rows. An invalid target throws ServiceException before any insert.
     */
    static void stickTheTaskInTheDB( ScheduledTask task, Connection conn ) throws SQLException, IOException, ServiceException {

        String uuid = task.getUUID();
        String desc = task.getDescription();
        String svc = task.getService();
        // Trimmed, so a padded '$all' still compares equal and the stored target carries no
        // surrounding spaces.
        String target = task.getTarget().trim();
        String user = task.getUser();
        boolean rfe = task.getRunFromEnd();
        int type = task.getType();
        Timestamp start = new Timestamp(task.getStart());
        long eee = task.getEnd();
        Timestamp end = null;
        // An end of 0 or less means no end and is stored as NULL.
        if (eee > 0)
            end = new Timestamp(eee);

        long interval = task.getInterval();
        int monthmask = task.getMonthMask();
        int dowmask = task.getWeekDayMask();
        int dommask = task.getDayMask();
        int hourmask = task.getHourMask();
        long minmask = task.getMinuteMask();
        int state = task.getState();
        String on = task.getRunningOn();
        String uuidref = task.getUUIDRef();
        Timestamp nextrun = new Timestamp(task.getNextRun ());
        long lateness = task.getLateness();
        int action = task.getLatenessAction();
        IData inputs = task.getInputs();
        // nodes the task is pinned on, if any
        String includeClusterNodes = task.isPinnable()?task.getPinnedNodesAsString():null;
        boolean internalTask = task.isInternalTask();


       PreparedStatement s = null;
       try {
            // Stays empty unless the target is '$all', so the loop below runs once for other
            // targets.
            String[] nodes = {};
            if ("$all".equals(target)) {
                nodes = ClusterManager.getClusterHostNames();
            }
            // Any failure, including the ServiceException thrown here for an invalid target, is
            // rethrown wrapped in a new ServiceException.
            try {
                if (!validate(target)) {
                    throw
                        new ServiceException (
                              formatMessage(
                                  SchedBundle.SCHED_DB_INVALID_TARGET,
                                  new Object[]{target}
                              )
                        );
                }
            } catch (Exception ex) {
                throw
                    new ServiceException(ex);
            }

            // insert the task itself (j == -1), then one child task per cluster node for $all
            String t = target;
            String u = uuid;
            String r = uuidref;
            // j = -1 inserts the master with its own UUID and UUIDREF; each j from 0 inserts one
            // child.
            for (int j = -1; j < nodes.length; j++) {
               if (j != -1) {
                  t = nodes[j];
                  u = ScheduledTask.getNextUUID();  // new uuid for each child
                  r = uuid;          // children refer to the top level task
               }

                int i = 1;
                s = conn.prepareStatement( insertString() );
                s.setString(i++, u);
                s.setString(i++, desc);
                s.setString(i++, svc);
                s.setString(i++, t);
                s.setString(i++, user);
                s.setInt(i++, (rfe) ? 1 : 0);
                s.setInt(i++, type);
                s.setTimestamp(i++, start);
                if (end != null){
                   s.setTimestamp(i++, end);
                }
                else{
                   s.setNull(i++,Types.TIMESTAMP);
                }
                s.setLong(i++, interval);
                s.setInt(i++, monthmask);
                s.setInt(i++, dowmask);
                s.setInt(i++, dommask);
                s.setInt(i++, hourmask);
                s.setLong(i++, minmask);
                s.setInt(i++, state);
                s.setString(i++, on);
                s.setString(i++, r);
                s.setTimestamp(i++, nextrun);
                s.setLong(i++, lateness);
                s.setInt(i++, action);
                s.setNull( i++, Types.VARCHAR);  // LASTERROR
                s.setNull( i++, Types.VARCHAR);  // LASTSTACKTRACE
                // Inputs are serialized with IDataBinCoder; vendor type 0 binds the bytes as a
                // stream with an explicit length, the others pass the stream as a BLOB object, and
                // null or unencodable inputs become SQL NULL.
                InputStream bais = blobify(inputs);
                if (bais == null) {
                    s.setNull(i++, Types.BLOB);
                } else {
                    if (gDBType == 0) {
                        s.setBinaryStream(i++, bais, bais.available());
                    } else {
                        s.setObject(i++, bais, Types.BLOB);
                    }
                }
                if (includeClusterNodes != null) {
                     s.setString(i++, includeClusterNodes);
                } else {
                    s.setNull( i++, Types.VARCHAR);
                }
                if ( internalTask ) {
                    s.setString(i++, "Y");
                } else {
                    s.setString(i++, "N");
                }

                // A count below 1 is only logged; the loop continues and the commit still happens.
                int count = s.executeUpdate();

                if (count < 1) {
                    ScheduleManager.debug ( "ScheduleDB.stickTheTaskInTheDB() insert statement didn't do anything!");
                }
            }
            // One commit for the master and all children, so a failure part-way leaves none of
            // them once the connection is removed with a rollback.
            conn.commit();

        } catch( SQLException sql ) {
            // The connection is removed from the pool here, so the caller's finally must not
            // release it; the one-argument overload clears its conn variable when this is thrown.
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(12, 137, sql.getMessage());
            Server.logError(sql);
            throw sql;
        } finally {
            if ( s != null )
                s.close();
        }
    }

    /**
     * Returns true when target is a name this cluster can run: '$all' (only when cluster aware),
     * '$any', this node's name, a host name equal to its own canonical form, or a cluster host
     * name compared as given and after canonical resolution. Example: a short name whose canonical
     * form appears in getClusterHostNames() passes; an unresolvable name not in that list returns
     * false.
     */
    public static boolean validate(String target) throws UnknownHostException, CMException {
        if ("$all".equals(target) && ClusterManager.isClusterAware()) {
            return true;
        }
        if ("$any".equals(target)) {
            return true;
        }
        String logicalHostName = ScheduleManager.getNodeName();

        if (logicalHostName.equals(target)) {
            return true;
        }

        try {
            // True for any resolvable name already in canonical form, whether or not it belongs to
            // the cluster.
            if (target.equals(InetAddress.getByName(target).getCanonicalHostName())) {
                return true;
            }
        } catch (java.net.UnknownHostException e) {
            // go on with the cluster host names
        }

        String[] logicalHostNames = ClusterManager.getClusterHostNames();
        for (int i = 0; i < logicalHostNames.length; i++) {
            if (target.equals(logicalHostNames[i])) {
                return true;
            }
        }
        try {
            target = InetAddress.getByName(target).getCanonicalHostName();
            for (int i = 0; i < logicalHostNames.length; i++) {
                if (target.equals(logicalHostNames[i])) {
                    return true;
                }
            }
            return false;
        } catch (java.net.UnknownHostException e) {
            return false;
        }


    }

    /**
     * Rewrites one task in its own manual transaction; an SQLException discards the connection,
     * while a ServiceException leaves it to be released.
     */
    static void updateTheTaskInTheDB( ScheduledTask task ) throws SQLException, IOException, ServiceException{
        Connection conn = null;
        try {
            conn = getConnection(NOAUTOCOMMIT);
            updateTheTaskInTheDB(task, conn);
        } catch( SQLException sqe ) {
            removeConnection(conn);
            conn = null;
            Server.logError(sqe);
            throw sqe;

        } catch( ServiceException se ) {
            Server.logError(se);
            throw se;
        } finally {
            if (conn != null) releaseConnection(conn);
        }
     }

    /**
     * The usual update path, which does not carry over child states.
     */
    static void updateTheTaskInTheDB( ScheduledTask task, Connection conn )
         throws SQLException, IOException, ServiceException {
         updateTheTaskInTheDB(task, conn, false);
    }

    /**
     * Updates the master row of a task and regenerates its children. All existing children are
     * deleted first and, if the target is '$all', one child per current cluster host is inserted,
     * so hosts that left lose their row and new hosts gain one. With init true each child's
     * earlier state is kept by host name, and the NEXTRUN of the last child read replaces the
     * task's own for the master and the new children. Everything commits together; if no master
     * row is updated the transaction is rolled back.
     */
    static void updateTheTaskInTheDB( ScheduledTask task, Connection conn, boolean init )
        throws SQLException, IOException, ServiceException {

        String uuid = task.getUUID();
        String desc = task.getDescription();
        String svc = task.getService();
        String target = task.getTarget();
        String user = task.getUser();
        boolean rfe = task.getRunFromEnd();
        int type = task.getType();
        Timestamp start = new Timestamp(task.getStart());
        long eee = task.getEnd();
        Timestamp end = null;
        if (eee > 0)
            end = new Timestamp(eee);

        long interval = task.getInterval();
        int monthmask = task.getMonthMask();
        int dowmask = task.getWeekDayMask();
        int dommask = task.getDayMask();
        int hourmask = task.getHourMask();
        long minmask = task.getMinuteMask();
        int state = task.getState();
        String on = task.getRunningOn();
        String uuidref = task.getUUIDRef();
        Timestamp nextrun = new Timestamp(task.getNextRun ());
        long lateness = task.getLateness();
        int action = task.getLatenessAction();
        String includeClusterNodes = task.isPinnable()?task.getPinnedNodesAsString():null;

        try {
            if (!validate(target)) {
                throw
                    new ServiceException (
                          formatMessage(
                              SchedBundle.SCHED_DB_INVALID_TARGET,
                              new Object[]{target}
                          )
                    );
            }
        } catch (Exception e) {
            throw
                new ServiceException(e);
        }

        PreparedStatement s = null;

        try {

            // on init, remember the state of the child tasks
            Map<String, Integer> targetStateMap = new HashMap<String, Integer>();

            // The snapshot is taken before the children are deleted below, since afterwards there
            // is nothing left to read.
            if(init){

                s = conn.prepareStatement(selectChildState());
                s.setString(1, uuid);

                ResultSet rs = s.executeQuery();

                while(rs.next()){
                    String childNode = rs.getString(1);
                    Integer childState = new Integer(rs.getInt(2));
                    // Overwrites nextrun with each child's value, so the last row read wins.
                    nextrun = rs.getTimestamp(3);
                    // put this in a map
                    targetStateMap.put(childNode, childState);
                }
                s.close();
            }

            // Must run before the master update and child inserts; without it each call would add
            // another full set of children.
            s = conn.prepareStatement(deletesubtasksString());
            s.setString(1, uuid);
            s.executeUpdate();
            s.close();

            s = conn.prepareStatement(updateString());

            int i = 1;
            s.setString(i++, desc);                         //  1
            s.setString(i++, svc);                          //  2
            s.setString(i++, target);                       //  3
            s.setString(i++, user);                         //  4
            s.setInt(i++, (rfe) ? 1 : 0);                   //  5
            s.setInt(i++, type);                            //  6
            s.setTimestamp(i++, start);                     //  7
            if (end != null) {
               s.setTimestamp(i++, end);                    //  8
            }
            else {
               s.setNull(i++, Types.TIMESTAMP);
            }
            s.setLong(i++, interval);                       //  9
            s.setInt(i++, monthmask);                       // 10
            s.setInt(i++, dowmask);                         // 11
            s.setInt(i++, dommask);                         // 12
            s.setInt(i++, hourmask);                        // 13
            s.setLong(i++, minmask);                        // 14
            s.setInt(i++, state);                           // 15
            s.setString(i++, on);                           // 16
            s.setString(i++, uuidref);                      // 17
            s.setTimestamp(i++, nextrun);                   // 18
            s.setLong(i++, lateness);                       // 19
            s.setInt(i++, action);                          // 20
            // inputs
            InputStream bais = blobify(task.getInputs());
            if (bais == null) {
                s.setNull(i++, Types.BLOB);                 // 21
            } else {
                if (gDBType == 0) {
                    s.setBinaryStream(i++, bais, bais.available());  // 21
                } else {
                    s.setObject(i++, bais, Types.BLOB);
                }
            }


            if (includeClusterNodes != null) {
                 s.setString(i++, includeClusterNodes);     // 22
            } else {
                s.setNull( i++, Types.VARCHAR);             // 22
            }

            if ( task.isInternalTask() ) {                  // 23
                s.setString(i++, "Y");
            } else {
                s.setString(i++, "N");
            }

            // Only vendor type 4's update has the LASTERROR column, so this parameter moves the
            // UUID from position 24 to 25.
            if (gDBType == 4) {
                s.setString(i++, task.getLastError());      // 24
            }
            s.setString(i++, uuid);                         // 25 (Sybase) / 24

            int count = s.executeUpdate();
            s.close();


            // Zero rows means the master does not exist; the rollback also undoes the child
            // deletion above.
            if (count < 1) {
                ScheduleManager.debug ( "ScheduleDB.updateTheTaskInTheDB() no tasks updated");
                conn.rollback();
                return;
            }

            // insert the "child" tasks for all nodes in cluster
            if ("$all".equals(target)) {
                // One prepared insert is reused for every host, with all 26 parameters rebound
                // each time.
                s = conn.prepareStatement( insertString() );
                String[] hostNames = ClusterManager.getClusterHostNames();
                for (int j = 0; j < hostNames.length; j++) {
                    String t = hostNames[j];
                    String u = ScheduledTask.getNextUUID();
                    i = 1;
                    s.setString(i++, u);
                    s.setString(i++, desc);
                    s.setString(i++, svc);
                    s.setString(i++, t);
                    s.setString(i++, user);
                    s.setInt(i++, (rfe) ? 1 : 0);
                    s.setInt(i++, type);
                    s.setTimestamp(i++, start);
                    if (end != null) {
                       s.setTimestamp(i++, end);
                    }
                    else {
                       s.setNull(i++, Types.TIMESTAMP);
                    }
                    s.setLong(i++, interval);
                    s.setInt(i++, monthmask);
                    s.setInt(i++, dowmask);
                    s.setInt(i++, dommask);
                    s.setInt(i++, hourmask);
                    s.setLong(i++, minmask);

                    // Example: before init host A had a suspended child and B a ready one; A and B
                    // get those states back, while a newly joined host C gets the master's state.
                    if(targetStateMap.containsKey(t)){
                        s.setInt(i++, targetStateMap.get(t).intValue());
                    }
                    else {
                        s.setInt(i++, state);
                    }
                    s.setString(i++, on);
                    s.setString(i++, uuid);
                    s.setTimestamp(i++, nextrun);
                    s.setLong(i++, lateness);
                    s.setInt(i++, action);

                    s.setNull( i++, Types.VARCHAR);  // LASTERROR
                    s.setNull( i++, Types.VARCHAR);  // LASTSTACKTRACE

                    bais = blobify(task.getInputs());
                    if (bais == null) {
                        s.setNull(i++, Types.BLOB);
                    } else {
                        if (gDBType == 0) {
                            s.setBinaryStream(i++, bais, bais.available());
                        } else {
                            s.setObject(i++, bais, Types.BLOB);
                        }
                    }

                    // Children never store a pin list or the internal flag; a NULL INTERNALTASK
                    // counts as not internal in the id and task queries.
                    s.setNull( i++, Types.VARCHAR);  // INCLUDECLUSTERNODES
                    s.setNull( i++, Types.CHAR);     // INTERNALTASK

                    count = s.executeUpdate();
                    if (count < 1) {
                        ScheduleManager.debug ( "ScheduleDB.stickTheTaskInTheDB() insert statement didn't do anything!");
                    }
                }
            }

            // Commits the child deletion, the master update and the new children as one unit.
            conn.commit();
        } catch( SQLException sql ) {
            JournalLogger.logError(13, 137, sql.getMessage());

            Server.logError(sql);
            throw sql;
        } finally {
            if ( s != null ) {
                s.close();
            }
        }
    }

    /**
     * Changes the state of a task and its children on an autocommit connection, so the update
     * commits at once. An unknown UUID surfaces as an SQLException and the connection is
     * discarded; otherwise true is returned.
     */
    static boolean setTaskStatusInDB(String uuid, int state) throws SQLException {

        Connection conn = null;
        try {
            conn = getConnection();
            setTaskStatusInDB(conn, uuid, state);
        } catch( SQLException sql ) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, sql.getMessage());

            Server.logError(sql);
            throw sql;
        } finally {
            if (conn != null) releaseConnection(conn);
        }
        return true;
    }

/**
 * Replaces the pinned node list of one task on an autocommit connection and reports whether a row
 * was updated. A null list string is stored as ';', which is non-null, so the task still reads
 * back as pinnable.
 */
static boolean pinTaskOnNodes(String uuid, String[] nodes) throws SQLException {

	Connection conn = null;
    int count = 0;
    PreparedStatement ps = null;
    try {
        conn = getConnection();
        String query = updatePinnableNodesString();
        ps = conn.prepareStatement(query);
        String nodesStr = ScheduledTask.createPinnedNodesString(nodes);
        if (nodesStr == null) nodesStr = ";";
        ps.setString(1, nodesStr);
        ps.setString(2, uuid);
        count = ps.executeUpdate();
    } catch( SQLException sql ) {
      removeConnection(conn);
      conn = null;
      JournalLogger.logError(14, 137, sql.getMessage());
        Server.logError(sql);
      throw sql;
    } finally {
    	if (conn != null) releaseConnection(conn);
    	if (ps != null) ps.close();
    }
    return (count > 0)?true:false;

}

/**
 * Clears the pin list only for a task that currently reads as pinnable, and returns false when it
 * is not pinnable or no row changed. The task is read through getTaskFromDB on a second
 * connection, which throws SQLException for an unknown UUID or a row with STATE 3.
 */
public static boolean unpinTask(String uuid) throws SQLException, ServiceException  {

	Connection conn = null;
    int count = 0;
    PreparedStatement s = null;
    try {
        conn = getConnection();
        ScheduledTask task = getTaskFromDB(uuid);
        if (task != null && task.isPinnable()){
        	String query = unPinString();
            s = conn.prepareStatement(query);
            s.setString(1, uuid);
            count = s.executeUpdate();
            s.close();
        }
    } catch( SQLException sql ) {
        removeConnection(conn);
        conn = null;
        JournalLogger.logError(14, 137, sql.getMessage());

        Server.logError(sql);
        throw sql;
    } finally {
    	if (conn != null) releaseConnection(conn);
    	if (s != null) s.close();
    }
    return (count > 0)?true:false;

}


/**
 * Deletes the task row and then any rows referring to it, on the caller's connection and
 * transaction. The result reflects only whether the task row itself existed, so children are
 * removed even when it returns false.
 */
static boolean deleteTaskFromDb(String uuid, Connection conn)
    throws SQLException {
        PreparedStatement s = null;

        s = conn.prepareStatement(deleteTaskString());
        s.setString(1, uuid);
        int count = s.executeUpdate();
        s.close();
        // delete sub tasks
        s = conn.prepareStatement(deletesubtasksString());
        s.setString(1, uuid);
        s.executeUpdate();
        s.close();

        if (count < 1) {
            return false;
        }
        return true;
    }

    /**
     * Autocommit wrapper, so each of the two deletes commits on its own.
     */
    static boolean deleteTaskFromDb(String uuid) throws SQLException {
        Connection conn = null;
        boolean isDeleted;

        try {
            conn = getConnection();
            isDeleted = deleteTaskFromDb(uuid, conn);
        } catch( SQLException sqe ) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(14, 137, sqe.getMessage());

            Server.logError(sqe);
            throw sqe;
        } finally {
            if (conn != null) releaseConnection(conn);
        }
        return isDeleted;
    }

    /**
     * Binds the state, then the UUID twice for the UUID and UUIDREF sides of SQL_UPDATESTATUS.
     * Zero matched rows, including a task whose rows all have STATE 3, raises an SQLException with
     * the invalid-id message.
     */
    private static void setTaskStatusInDB(Connection c, String uuid, int state)
                                         throws SQLException {
        PreparedStatement s = null;

        try {
            s = c.prepareStatement(updatestatusString());
            int i = 1;
            s.setInt(i++, state);
            s.setString(i++, uuid);
            s.setString(i++, uuid);
            int count = s.executeUpdate();
            if (count < 1) {
                ScheduleManager.debug ( "ScheduleDB.setTaskStatusInDB() strangely, no updates made");
                throw
                    new SQLException (formatMessage( SchedBundle.SCHED_DB_INVALID_TASK_ID,
                                                     new Object[]{uuid} ) );
            }
        } finally {
            s.close();
        }
    }


    /**
     * Loads one task in full. A null UUID returns null; a missing UUID or a row with STATE 3
     * throws SQLException after the connection is discarded.
     */
    static ScheduledTask getTaskFromDB(String uuid)
        throws SQLException
    {
        if (uuid == null)
            return null;

        Connection conn = null;
        PreparedStatement s = null;
        ResultSet  rs = null;
        try {
            conn = getConnection();
            s = conn.prepareStatement(selecttaskString());
            s.setString(1, uuid);
            rs = s.executeQuery();
            if (!rs.next()) {
                throw
                    new SQLException (formatMessage( SchedBundle.SCHED_DB_INVALID_TASK_ID,
                                                      new Object[]{uuid} ) );
            }

            return getTaskFromResultSet(rs);
        } catch (SQLException e) {
            removeConnection(conn);
            conn = null;
            throw e;
        } finally {
            if (conn != null) {
                rs.close();
                s.close();
                releaseConnection(conn);
            }
        }
    }


    /**
     * Returns the ids of all tasks, or of the running tasks only.
    **/

    static String[] getTaskIDs(boolean running, boolean internalTasksOnly)
         throws SQLException {

        Connection conn = null;
        PreparedStatement s = null;
        ResultSet  rs = null;

        try {
            conn = getConnection();

            s = conn.prepareStatement(ScheduleDB.taskidsString(running));

            // Both placeholders get the same flag; SQL_TASKIDS shows how 'Y' and 'N' select
            // internal or ordinary tasks.
            if ( internalTasksOnly ) {
                s.setString(1,"Y");
                s.setString(2,"Y");

            } else {
                s.setString(1,"N");
                s.setString(2,"N");

            }

            rs = s.executeQuery();

            ArrayList<String> al = new ArrayList<String>();
            int r = 0;
            while (rs.next()) {
                al.add(rs.getString(1));
                r++;
            }
            String[] ret = new String[al.size()];
            return al.toArray(ret);
        } catch( SQLException sql ) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(16, 137, sql.getMessage());

            Server.logError(sql);
            throw sql;
        } finally {
            if (conn != null) {
                rs.close();
                s.close();
                releaseConnection(conn);
            }
        }
    }

    /**
     * Borrows an autocommit connection; a getConnection failure propagates before the try.
     */
    static ScheduledTask[] getTasks( boolean internalTasksOnly ) throws SQLException {
        Connection conn = null;

        conn = getConnection();
        try {
            return getTasks( conn,  internalTasksOnly);
        } catch (SQLException sql) {
            // the called overload has already removed the connection from the pool
            conn = null;
            throw sql;
        } finally {
            if (conn != null) {
                releaseConnection(conn);
            }
        }
    }

    /**
     * Reads every row not in STATE 3 for the chosen internal flag and passes them through
     * reArrangeRows, which also writes master states back. A null connection gives an empty array;
     * an SQLException discards the connection and is rethrown.
     */
    static ScheduledTask[] getTasks( Connection conn, boolean internalTasksOnly ) throws SQLException {
        PreparedStatement s = null;
        ResultSet  rs = null;

        try {
            if (conn == null) { // Something went wrong, dump out for sure
                return new ScheduledTask[0];
            }
            s = conn.prepareStatement(alltasksString());

            if ( internalTasksOnly ) {
                s.setString(1,"Y");
                s.setString(2,"Y");

            } else {
                s.setString(1,"N");
                s.setString(2,"N");

            }

            rs = s.executeQuery ();

            ArrayList<ScheduledTask> al = new ArrayList<ScheduledTask>();
            int r = 0;
            while (rs.next()) {
                al.add(getTaskFromResultSet(rs));
                r++;
            }

            ScheduledTask[] ret = new ScheduledTask[al.size()];

            // The array is regrouped while the result set is still open; reArrangeRows needs only
            // the built task objects and the connection.
            return reArrangeRows(al.toArray(ret), conn);

        } catch( SQLException sql ) {
            removeConnection(conn);
            conn = null;
            JournalLogger.logError(17, 137, sql.getMessage());

            Server.logError(sql);
            throw sql;
        } finally {
            try {
                if ( rs != null ) {
                    rs.close();
                }
                if ( s != null ) {
                    s.close();
                }
            } catch( SQLException sql ) {
                JournalLogger.logError(17, 137, sql.getMessage());

                Server.logError(sql);
                removeConnection(conn);
            }
        }

    }

    /**
     * Orders tasks so each master is directly followed by its children and derives the master's
     * STATE from them, storing it. Any ready or running child makes the master ready; otherwise no
     * expired child makes it suspended; otherwise no unexpired suspended child sets its next run
     * to -1 and stores its state unchanged; a remaining mix makes it ready. Example: children
     * ready and suspended give ready; two suspended children give suspended. Masters without
     * children are not written.
     */
    private static ScheduledTask[] reArrangeRows(ScheduledTask[] ip, Connection conn)
    throws SQLException {

        ScheduledTask[] op = new ScheduledTask[ip.length];
        int count = 0;
        PreparedStatement pStmt = null;
        String query = "UPDATE IS_USER_TASKS SET STATE=? WHERE UUID=?";

        for(int i=0; i<ip.length; i++) {
            ScheduledTask task1 = ip[i];
            String uuid = task1.getUUID ();
            // put the master task in first position
            if(task1.getUUIDRef() == null) {
                op[count++] = task1;

                boolean allSuspended = true;
                boolean allExpired = true;
                boolean hasChild = false;

                for(int j=0; j<ip.length; j++) {
                    ScheduledTask task2 = ip[j];
                    if(task2.getUUIDRef() != null && task2.getUUIDRef().trim().equals(uuid)) {
                        hasChild = true;
                        op[count++]= task2;
                        if(task2.getState() == ScheduledTask.STATE_READY || task2.getState() == ScheduledTask.STATE_RUNNING) {
                            allSuspended = false;
                            allExpired = false;
                        }else {
                            if(task2.isExpired()) {
                               allSuspended = false;
                            } else if(task2.getState() == ScheduledTask.STATE_SUSPENDED) {
                              allExpired = false;
                            }
                        }
                    }
                }

                if(hasChild) {
                    if(allSuspended) {
                	    task1.setState(ScheduledTask.STATE_SUSPENDED);
                    } else if(allExpired) {
                    	task1.setNextRun(-1);
                    } else {
                    	task1.setState(ScheduledTask.STATE_READY);
                    }
                    if (pStmt != null) pStmt.close();
                    pStmt = conn.prepareStatement(query);
                    pStmt.setInt(1, task1.getState());
                    pStmt.setString(2, task1.getUUID());
                    pStmt.executeUpdate();
                }
           }

           // Once op holds as many tasks as ip, every task is placed and the loop ends early.
           if(count == ip.length) break;

        }
        if (pStmt != null) pStmt.close();
        return op;
    }

    /**
     * Builds a ScheduledTask from the current row, reading all 26 columns by position, so the
     * query must select them in enumerateColumns order. The schedule object is chosen by TASKTYPE;
     * a schedule error suspends the task, saves it through updateTheTaskInTheDB on a connection of
     * its own, and the task is still returned.
     */
    public static ScheduledTask getTaskFromResultSet(ResultSet rs) throws SQLException {

            int i = 1;
            String uuid = rs.getString(i++);  //   1
            String desc = rs.getString(i++);  //   2
            String svc = rs.getString(i++);   //   3
            String target = rs.getString(i++); //   4
            String user = rs.getString(i++);   //   5
            boolean rfe = rs.getInt(i++)==1;   //   6
            int type = rs.getInt(i++);         //   7
            Timestamp start = rs.getTimestamp(i++); //  8
            Timestamp end = rs.getTimestamp(i++);   //  9
            long interval = rs.getLong(i++);        // 10
            int monthmask = rs.getInt(i++);         // 11
            int dowmask = rs.getInt(i++);           // 12
            int dommask = rs.getInt(i++);           // 13
            int hourmask = rs.getInt(i++);          // 14
            long minmask = rs.getLong(i++);         // 15
            int state = rs.getInt(i++);             // 16
            String on = rs.getString(i++);          // 17
            String uuidref = rs.getString(i++);     // 18
            Timestamp nextrun = rs.getTimestamp(i++); // 19
            // LATENESS is read as an int and widened to long.
            long lateness = rs.getInt(i++); // 20
            int action = rs.getInt(i++);    // 21
            String er = rs.getString(i++);  // 22
            String st = rs.getString(i++);  // 23

            byte[] inputBytes = rs.getBytes(i++);  // 24
            IData inputs = unblobify(inputBytes);

            String includeClusterNodes = rs.getString(i++); // 25
            String internalTask = rs.getString(i++);        // 26

            ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, action);
            task.setUUID(uuid);
            // Any non-null pin list, even ';', marks the task pinnable.
            if (includeClusterNodes != null) {
               task.setPinnable(true);
               task.setPinnedNodes(includeClusterNodes);
            }

            if ( "Y".equalsIgnoreCase(internalTask) ) {
                task.setInternalTask(true);
            } else {
                task.setInternalTask(false);
            }

            // -1 marks an open-ended schedule when ENDTIME is NULL.
            long eee = -1;
            task.setRunningOn(on);
            task.setUUIDRef(uuidref);

            task.setInputs(inputs);
            try {
                if (end != null)
                    eee = end.getTime ();
                // One-time tasks keep start and next run; simple tasks use interval, run-from-end
                // flag, start and end; complex tasks use the five masks as well. An unknown
                // TASKTYPE sets no schedule.
                switch ( type ) {
                    case ScheduledTask.TYPE_ONETIME :
                      task.setTime(new ScheduledTask.OneTime(start.getTime (), nextrun.getTime ()));
                        break;
                    case ScheduledTask.TYPE_SIMPLE :
                        task.setTime(new ScheduledTask.Simple(interval, rfe, start.getTime (), eee));
                        break;
                    case ScheduledTask.TYPE_COMPLEX :
                        task.setTime(new ScheduledTask.Mask(minmask, hourmask, dommask, dowmask, monthmask, rfe, start.getTime (), eee));
                        break;
                }
                // A suspended task with a stored next run of 0 gets -1 instead; every other value
                // is used as stored. Example: STATE_SUSPENDED with NEXTRUN at time 0 gives -1,
                // while STATE_READY with the same value gives 0.
                task.setNextRun(state == ScheduledTask.STATE_SUSPENDED && nextrun.getTime() == 0 ? -1 : nextrun.getTime ());
                task.setState(state);

                task.setError(er, st);
            } catch (ServiceException e) {
                JournalLogger.logError(17, 137, e.getMessage());

                Server.logError(e);
                // If there's a problem with the time, suspend it and
                // move on, for all of the other things in the DB to be done
                task.setState(ScheduledTask.STATE_SUSPENDED);
                task.setError(e.getMessage(), e.toString());
                // save the task in the database before close
                try {
                    updateTheTaskInTheDB(task);
                } catch (Exception sql) {
                    Server.logError(sql);
                }
            }
            return task;
    }

    /**
     * Looks in the database catalog for a table of type TABLE matching tableName in any catalog or
     * schema, logging the first five metadata columns of each match; true if at least one is
     * found.
     */
    public static boolean tableExists(String tableName, Connection conn) throws SQLException {
        DatabaseMetaData metadata = conn.getMetaData();

        String prod = metadata.getDatabaseProductName();
        ScheduleManager.debug ("Scheduler database is " + prod);

        String[] tableTypes = {"TABLE"};
        ResultSet tables = null;
        boolean ret = false;
        try {
            tables = metadata.getTables(null,null,tableName,tableTypes);
            int r = 0;
            while (tables.next()) {
                ret = true;
                for (int i = 1; i<= 5; i++) {
                    Object o = tables.getObject(i);
                    ScheduleManager.debug ( "IS_USER_TASKS[" + r + "][" + ( i-1 ) + "]="+o);
                }
                r++;
            }
        } finally {
            tables.close();
        }
        return ret;
    }

    /**
     * Runnable handed to the thread pool for one task run; it also listens for lifecycle events,
     * so a killed run still gets completed.
     */
    private static final class ScheduledService implements Runnable, LifecycleListener {

        ScheduledTask task = null;
        Session session = null;

        public ScheduledService(ScheduledTask task) {
            ScheduleManager.debug("ScheduledService(): ready to run " + task.getService());
            this.task = task;
        }

        /**
         * Used for KILL only: drops the session context and completes the task with the given
         * error, the work run()'s finally skips once the thread is marked killed.
         */
        private void cleanupTask(Exception lastError) {
            StateManager.deleteContext(session.getSessionID());
            try {
                completeTask(task, lastError);
            } catch (ServiceException se){
                JournalLogger.logError(18, 137, task.getService(), se.getMessage() );
                Server.logError(se);
            }
        }

        /**
         * Only KILL changes task state; CANCEL and TIMEOUT are just logged.
         */
        public void update(LifecycleEvent e) {
            if (e.getEventType() == LifecycleEvent.CANCEL) {
                JournalLogger.logDebugPlus(5, 142);
                JournalLogger.logDebugPlus(0, 142);
            } else if (e.getEventType() == LifecycleEvent.KILL) {
                JournalLogger.logDebugPlus(6, 142);
                JournalLogger.logDebugPlus(11, 142);
                cleanupTask(new Exception(e.getMessage()));
            } else if(e.getEventType() == LifecycleEvent.TIMEOUT) {
                JournalLogger.logDebugPlus(17, 142);
                JournalLogger.logDebugPlus(0, 142);
            }
        }

        /**
         * Runs the task's service as its run-as user in a new session, then calls completeTask
         * with the caught error, or null on success. The thread name gets the task description
         * appended and is restored afterwards. If the lifecycle handler reports a kill, the
         * finally does nothing and completion is left to update's KILL path.
         */
        public void run() {
            LifecycleManager.registerLifecycleListener(this);
            String currentThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName(currentThreadName+" - Scheduler - "+task.getDescription());
            boolean runCompletedTask = true;
            User user = UserManager.getUser(task.getUser());
            session = StateManager.createContext(2147483647L, "system",user);
            Exception lastError = null;
            NSName        svcName  = NSName.create(task.getService());

            InvokeState.setCurrentUser(user);
            InvokeState.setCurrentSession(session);

            // The session's user is filled in only when the new session has none.
            if(session != null){
                User sessionUser = session.getUser();
                if(sessionUser==null)
                    session.setUser(user);
            }

            try {
                InvokeManager   invokeManager = InvokeManager.getDefault();
                invokeManager.invoke(svcName, task.getInputs(), false);

            } catch (Exception e) {

                // Write an error to the journal
                JournalLogger.logError(18, 137,
                                task.getService(),
                                e.getMessage() );

                // Every failure is journaled; only an unknown service is also written to the
                // server error log.
                if (e instanceof UnknownServiceException)
                    Server.logError(e);
                lastError = e;

            } finally{
                    // If it's being killed, skip everything and don't even mess with it in the database
                    runCompletedTask = !LifecycleManager.getLifecycleHandler().isKilled();
                    if (runCompletedTask) {
                        StateManager.deleteContext(session.getSessionID());
                        try {
                            completeTask(task, lastError);
                        } catch (ServiceException se) {
                            JournalLogger.logError(18, 137, task.getService(), se.getMessage() );
                            Server.logError(se);
                        }
                        LifecycleManager.unregisterLifecycleListener(this);
                        Thread.currentThread().setName(currentThreadName);
                    }
            }
        }
    }

    /**
     * Serializes an IData with IDataBinCoder into an in-memory stream; null input or an encoding
     * failure returns null, which callers store as SQL NULL.
     */
    private static InputStream blobify(IData data) {
        InputStream is = null;

        if (data != null) {
            try {
                IDataBinCoder theCoder = new IDataBinCoder();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                theCoder.encode(baos, data);
                byte[] bytes = baos.toByteArray();

                is =  new ByteArrayInputStream(bytes);
            } catch (Exception e) {
                ScheduleManager.debug ( "ScheduleDB.blobify() Exception: " + e.getMessage());
                Server.logError(e);
            }
        }
        return is;
    }

    /**
     * Inverse of blobify; null bytes or a decoding failure give null inputs instead of an
     * exception.
     */
    private static IData unblobify(byte [] bytes) {
        IData data = null;
        if (bytes != null) {
            try {
                IDataBinCoder theCoder = new IDataBinCoder();

                data =  theCoder.decode(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                ScheduleManager.debug ( "ScheduleDB.unblobify() Exception: " + e.getMessage());
                Server.logError(e);
            }
        }
        return data;
    }

    /**
     * Prefixes '_' and '%' with escapeChar so LIKE matches them literally; other characters are
     * left as they are. Example with '$': 'a_b%' becomes 'a$_b$%'. null stays null.
     */
    public static String escape(String input, String escapeChar) {
        if (input == null) {
            return null;
        }
        input = input.replace("_", escapeChar + "_");
        input = input.replace("%", escapeChar + "%");
        return input;
    }

    /**
     * Prints every statement for all five vendor types, grouped by key, without a database.
     * SQL_STRINGS is not cleared between vendors, so a key a later vendor leaves unset, such as
     * SQL_SELECTMINNEXTRUN, repeats the previous vendor's text in the output.
     */
    public static void main( String[] args ) {
        gDBType = 0;
        initializeSQLStrings();
        // Type 0 sets every key the later vendors set, so queryMap gets an entry for each and the
        // later loops can append to an existing list.
        Set keySet = SQL_STRINGS.keySet();
        Iterator keysIter = keySet.iterator();

        System.out.println("Vendor Derby");
        Map<String, List<String>> queryMap = new HashMap<String, List<String>>();
        while (keysIter.hasNext() ) {
            String key = (String)keysIter.next();
            String query = SQL_STRINGS.get(key);
            List lst = new ArrayList<String>();
            lst.add(query);
            queryMap.put(key, lst);
        }

        System.out.println("Vendor Oracle");
        gDBType = 1;
        initializeSQLStrings();

        keySet = SQL_STRINGS.keySet();
        keysIter = keySet.iterator();
        while (keysIter.hasNext() ) {
            String key = (String)keysIter.next();
            String query = SQL_STRINGS.get(key);
            List lst = (List)queryMap.get(key);
            lst.add(query);
            queryMap.put(key, lst);
        }

        System.out.println("Vendor DB2");
        gDBType = 3;
        initializeSQLStrings();
        keySet = SQL_STRINGS.keySet();
        keysIter = keySet.iterator();
        while (keysIter.hasNext() ) {
            String key = (String)keysIter.next();
            String query = SQL_STRINGS.get(key);
            List lst = (List)queryMap.get(key);
            lst.add(query);
            queryMap.put(key, lst);
        }

        System.out.println("Vendor SYBASE");
        gDBType = 4;
        initializeSQLStrings();

        keySet = SQL_STRINGS.keySet();
        keysIter = keySet.iterator();
        while (keysIter.hasNext() ) {
            String key = (String)keysIter.next();
            String query = SQL_STRINGS.get(key);
            List lst = (List)queryMap.get(key);
            lst.add(query);
            queryMap.put(key, lst);
        }

        System.out.println("Vendor SQLSERVER");
        gDBType = 2;
        initializeSQLStrings();

        keySet = SQL_STRINGS.keySet();
        keysIter = keySet.iterator();
        while (keysIter.hasNext() ) {
            String key = (String)keysIter.next();
            String query = SQL_STRINGS.get(key);
            List lst = (List)queryMap.get(key);
            lst.add(query);
            queryMap.put(key, lst);
        }

        System.out.println("********************************************************");


        // Keys come out in HashMap order, and each list holds its strings in collection order:
        // types 0, 1, 3, 4, then 2.
        keySet = queryMap.keySet();
        keysIter = keySet.iterator();

        while (keysIter.hasNext() ) {
            String key = (String)keysIter.next();
            System.out.println("Query for " + key);
            List queryLst = queryMap.get(key);
            Iterator lstIterator = queryLst.iterator();
            while (lstIterator.hasNext() ) {
                String query = (String)lstIterator.next();
                System.out.println(query);
            }
            System.out.println("*************");
        }
        System.out.println("********************************************************");
    }
}
