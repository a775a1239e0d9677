/*
 * Supplies default datastore settings as a list resource bundle, one key and one string value per
 * row. The table lists the mode, the JDBC connection and pool limits, the thread and TCP counts,
 * the retry and lock waits, logging, and a single server entry. Every value, numeric ones
 * included, is a string that readers must parse.
 */
package com.wm.app.b2b.server.cluster;

import java.util.ListResourceBundle;

public class Repov3Resource extends ListResourceBundle
{
    @Override
    public Object[][] getContents()
    {
        // The clone is shallow: callers get their own outer array, but the key/value rows are
        // still shared with the table.
        return contents.clone();
    }

    /**
     * Both "server" and "cluster" name server1, whose host and port come from the server1.hostname
     * and server1.port rows.
     */
    static final Object contents[][] = { { "mode", "standalone" }, {
                    "persiststore", "jdbc"
            }, {
                    "path", "datastore"
            }, {
                    "dbsize", "10"
            }, {
                    "avgblksz", "250"
            }, {
                    "jdbcdriver", "sun.jdbc.odbc.JdbcOdbcDriver"
            }, {
                    "dburl", "jdbc:odbc:JDBCIData"
            }, {
                    "multithread", "false"
            }, {
                    "user", "WMB2B"
            }, {
                    "password", "<db-password>"
            }, {
                    "createtables", "true"
            }, {
                    "minconns", "1"
            }, {
                    "maxconns", "1"
            }, {
                    "expireconn", "500"
            }, {
                    "logfilename", "JDBCData.log "
            }, {
                    "console", "true"
            }, {
                    "cachesize", "0"
            }, {
                    "connthreadmin", "10"
            }, {
                    "connthreadmax", "100"
            }, {
                    "connbacklog", "200"
            }, {
                "mintcpconn", "1"
             }, {
                 "maxtcpconn", "100"
             }, {
                "interval", "60000"
            }, {
                "threshold", "100"
            }, {
                    "retrycount", "3"
            }, {
                    "retrydelay", "500"
            }, {
                    "indeflockwait", "-1"
            }, {
                    "maxlockduration", "-1"
            }, { "debuglevel", "5" }, { "logfile", "logs/repolog" }, { "server", "server1" }, {
                    "cluster", "server1"
            }, {
                    "server1.hostname", "localhost"
            }, {
                    "server1.port", "7777"
            } };
}
