/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.impl;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Writes audit entries to one destination. A file destination gets one line per record; a
 * directory destination one such file per record type (and per day when it rolls over daily); a
 * database destination one row per record in the table named after the record type, which is
 * made when it is missing. Each line is the record's columns as COLUMN=value pairs separated by
 * tabs, with backslash, tab and line ends escaped.
 */
class DestinationWriter
{
    /** The internal columns that come before the record type's own columns. */
    static final String[] INTERNAL_COLUMNS = { "ROOTCONTEXTID", "PARENTCONTEXTID", "CONTEXTID", "MSGID",
                                               "SERVERID", "AUDITTIMESTAMP", "INSERTTIMESTAMP" };

    /** One record to write, with what was known when it was logged. */
    static class Entry
    {
        final IWmAuditRecord record;
        final UUID[] contexts;
        final String msgId = UUID.randomUUID().toString();
        final long created = System.currentTimeMillis();
        final String serverId;

        Entry(IWmAuditRecord record, UUID[] contexts, String serverId)
        {
            this.record = record;
            this.contexts = contexts == null ? new UUID[0] : contexts;
            this.serverId = serverId;
        }

        String root()
        {
            return contexts.length > 0 ? contexts[0].toString() : null;
        }

        String parent()
        {
            return contexts.length > 1 ? contexts[contexts.length - 2].toString() : null;
        }

        String current()
        {
            return contexts.length > 0 ? contexts[contexts.length - 1].toString() : null;
        }
    }

    private final IWmDestinationConfig cfg;
    private final AuditEngine engine;
    private final Set<String> tablesSeen = new HashSet<String>();

    DestinationWriter(IWmDestinationConfig cfg, AuditEngine engine)
    {
        this.cfg = cfg;
        this.engine = engine;
    }

    IWmDestinationConfig getConfig()
    {
        return cfg;
    }

    /** Writes the entries in order; on failure tells how many were written before it. */
    synchronized void write(List<Entry> entries) throws WmAuditException
    {
        if (cfg.isDataSource())
            writeDatabase(entries);
        else
            writeFiles(entries);
    }

    private void writeFiles(List<Entry> entries) throws WmAuditException
    {
        int done = 0;
        try
        {
            for (Entry e : entries)
            {
                File f = fileFor(e);
                if (f.getParentFile() != null)
                    f.getParentFile().mkdirs();
                Writer w = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8");
                try
                {
                    w.write(line(e));
                    w.write(System.getProperty("line.separator"));
                }
                finally
                {
                    w.close();
                }
                done++;
            }
        }
        catch (Exception ex)
        {
            throw new WmAuditException("Writing to destination " + cfg.getName() + " failed: " + ex, ex, done);
        }
    }

    private File fileFor(Entry e)
    {
        if (cfg.isFile())
            return new File(cfg.getUriPath());
        String name = e.record.getRecordType().getName();
        IWmRolloverConfig[] r = cfg.getRolloverConfig();
        if (r != null && r.length > 0)
            name = name + "_" + engine.fileDateFormat().format(new Date(e.created));
        return new File(cfg.getUriPath(), name + ".log");
    }

    private String line(Entry e)
    {
        SimpleDateFormat ts = timestampFormat();
        StringBuilder sb = new StringBuilder();
        sb.append("RECORDNAME=").append(esc(e.record.getRecordType().getName()));
        String[] internal = { e.root(), e.parent(), e.current(), e.msgId, e.serverId,
                              ts.format(new Date(e.created)), ts.format(new Date()) };
        for (int i = 0; i < internal.length; i++)
            if (internal[i] != null)
                sb.append('\t').append(INTERNAL_COLUMNS[i]).append('=').append(esc(internal[i]));
        IWmAuditField[] f = e.record.getAuditFields();
        for (int i = 0; i < f.length; i++)
        {
            Object v = f[i].getValue();
            if (v == null || v instanceof byte[] || f[i].getFieldType() == null)
                continue;
            sb.append('\t').append(f[i].getFieldType().getColumnName()).append('=').append(esc(v.toString()));
        }
        return sb.toString();
    }

    private SimpleDateFormat timestampFormat()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(cfg.getTSTimeZone() != null ? TimeZone.getTimeZone(cfg.getTSTimeZone()) : TimeZone.getDefault());
        return f;
    }

    static String esc(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void writeDatabase(List<Entry> entries) throws WmAuditException
    {
        int done = 0;
        Connection conn = null;
        try
        {
            conn = connect();
            Calendar cal = Calendar.getInstance(cfg.getTSTimeZone() != null
                    ? TimeZone.getTimeZone(cfg.getTSTimeZone()) : TimeZone.getDefault());
            for (Entry e : entries)
            {
                IWmAuditRecordType type = e.record.getRecordType();
                ensureTable(conn, type);
                IWmAuditField[] f = e.record.getAuditFields();
                StringBuilder cols = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < INTERNAL_COLUMNS.length; i++)
                {
                    cols.append(i == 0 ? "" : ", ").append(INTERNAL_COLUMNS[i]);
                    marks.append(i == 0 ? "?" : ", ?");
                }
                for (int i = 0; i < f.length; i++)
                {
                    cols.append(", ").append(f[i].getFieldType().getColumnName());
                    marks.append(", ?");
                }
                PreparedStatement ps = conn.prepareStatement("INSERT INTO " + type.getName() + " (" + cols
                                                             + ") VALUES (" + marks + ")");
                try
                {
                    ps.setString(1, e.root());
                    ps.setString(2, e.parent());
                    ps.setString(3, e.current());
                    ps.setString(4, e.msgId);
                    ps.setString(5, e.serverId);
                    ps.setTimestamp(6, new Timestamp(e.created), cal);
                    ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()), cal);
                    for (int i = 0; i < f.length; i++)
                    {
                        int jdbcType = f[i].getFieldType().getJdbcType();
                        Object v = f[i].getValue();
                        if (v == null)
                            ps.setNull(8 + i, jdbcType);
                        else if (jdbcType == Types.BLOB && v instanceof byte[])
                            ps.setBytes(8 + i, (byte[]) v);
                        else if (jdbcType == Types.TIMESTAMP && v instanceof Date)
                            ps.setTimestamp(8 + i, new Timestamp(((Date) v).getTime()), cal);
                        else if (jdbcType == Types.DECIMAL || jdbcType == Types.INTEGER || jdbcType == Types.NUMERIC)
                            ps.setObject(8 + i, new java.math.BigDecimal(v.toString().trim()), jdbcType);
                        else
                            ps.setString(8 + i, v.toString());
                    }
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
                if (!conn.getAutoCommit())
                    conn.commit();
                done++;
            }
        }
        catch (Exception ex)
        {
            if (ex instanceof SQLException)
            {
                IWmAuditDatabaseDestinationListener l = engine.databaseListener();
                if (l != null && conn != null)
                    l.logInvokeSQLError(cfg.getName(), conn, (SQLException) ex);
            }
            throw new WmAuditException("Writing to destination " + cfg.getName() + " failed: " + ex, ex, done);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    /** A jdbc: URI is opened by the driver manager; any other is looked up as a JNDI data source. */
    private Connection connect() throws Exception
    {
        String uri = cfg.getUri().trim();
        if (uri.startsWith("jdbc:"))
            return DriverManager.getConnection(uri);
        Hashtable<String, String> env = new Hashtable<String, String>();
        if (System.getProperty("java.naming.factory.initial") == null)
        {
            env.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
            env.put("java.naming.factory.url.pkgs", "org.jnp.interfaces");
        }
        InitialContext ctx = new InitialContext(env);
        try
        {
            return ((DataSource) ctx.lookup(uri)).getConnection();
        }
        finally
        {
            ctx.close();
        }
    }

    private void ensureTable(Connection conn, IWmAuditRecordType type) throws SQLException
    {
        String table = type.getName();
        if (tablesSeen.contains(table))
            return;
        DatabaseMetaData md = conn.getMetaData();
        boolean exists = false;
        String[] names = { table, table.toUpperCase(), table.toLowerCase() };
        for (int i = 0; i < names.length && !exists; i++)
        {
            ResultSet rs = md.getTables(null, null, names[i], new String[] { "TABLE" });
            exists = rs.next();
            rs.close();
        }
        if (!exists)
        {
            StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
            sb.append("ROOTCONTEXTID CHAR(36), PARENTCONTEXTID CHAR(36), CONTEXTID CHAR(36), MSGID CHAR(36), ");
            sb.append("SERVERID VARCHAR(128), AUDITTIMESTAMP TIMESTAMP, INSERTTIMESTAMP TIMESTAMP");
            IWmAuditFieldType[] ft = type.getFieldTypes();
            for (int i = 0; i < ft.length; i++)
                sb.append(", ").append(ft[i].getColumnName()).append(' ').append(sqlType(ft[i]));
            sb.append(')');
            Statement st = conn.createStatement();
            try
            {
                st.executeUpdate(sb.toString());
            }
            finally
            {
                st.close();
            }
            if (!conn.getAutoCommit())
                conn.commit();
        }
        tablesSeen.add(table);
    }

    private static String sqlType(IWmAuditFieldType t)
    {
        int len = t.getLength() > 0 ? t.getLength() : 255;
        switch (t.getJdbcType())
        {
            case Types.CHAR: return "CHAR(" + len + ")";
            case Types.TIMESTAMP: return "TIMESTAMP";
            case Types.DECIMAL:
            case Types.NUMERIC: return "DECIMAL(" + Math.min(len, 31) + ")";
            case Types.INTEGER: return "INTEGER";
            case Types.BLOB: return "BLOB";
            default: return "VARCHAR(" + len + ")";
        }
    }
}
