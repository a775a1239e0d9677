/*
 * Reads the audit records of one record type from a JDBC connection pool and turns each row into
 * an IData whose values are all strings. read borrows a connection, runs the SELECT built by
 * createSqlString, which takes its timestamp bounds from addAuditTimestampCondition, and then maps
 * each row through readField. It maps the fixed internal columns first and then the record type's
 * own non-BLOB fields. The three INTERNAL_* arrays are read by the same index, so they must keep
 * the same length and order.
 */
package com.wm.app.b2b.server.audit.reader;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.types.AuditContextFieldType;
import com.talrero.sc.auditing.types.AuditDateFieldType;
import com.talrero.sc.auditing.types.AuditRecordNameFieldType;
import com.talrero.sc.auditing.types.AuditServerFieldType;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.g11n.text.DateUtils;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AuditLogJDBCReader {

    public static final String JDBC_POOL_NAME = "ISCoreAudit";
    
    public static final String ROOT_CTX = "ROOTCONTEXTID",
                               PARENT_CTX = "PARENTCONTEXTID",
                               CURRENT_CTX = "CONTEXTID";
    
    public static final String MSG_ID = "MSGID";
                               
    public static final String SERVER_ID = "SERVERID",
                               AUDIT_TS = "AUDITTIMESTAMP",
                               INSERT_TS = "INSERTTIMESTAMP";

    /**
     * Calendar in GMT that is passed to getTimestamp, so stored timestamps are read as GMT; the
     * one static instance is shared by every reader.
     */
    private static final Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    
    /**
     * Field types of the internal columns, matched by position to INTERNAL_DATA_FIELD_NAMES and
     * INTERNAL_DB_COLUMN_NAMES; readField picks the conversion from each type's JDBC type.
     */
    public static final IWmAuditFieldType[] INTERNAL_FIELD_TYPES = new IWmAuditFieldType[] {
        new AuditRecordNameFieldType()
        ,new AuditContextFieldType() // RootContextID
        ,new AuditContextFieldType() // ParentContextID
        ,new AuditContextFieldType() // ContextID
        ,new AuditContextFieldType() // MsgID
        ,new AuditServerFieldType()
        ,new AuditDateFieldType()
        ,new AuditDateFieldType()
    };
    
    /**
     * Keys under which internal column values are put into each entry; a null key makes readField
     * skip that slot, so MSGID is selected but never returned.
     */
    public static final String[] INTERNAL_DATA_FIELD_NAMES = new String[] {
        null,
        "RootContextID",
        "ParentContextID",
        "ContextID",
        null, // message ID is internal, not visible outside the DB layer
        "ServerID",
        "AuditTimestamp",
        "Timestamp"
    };

    /**
     * Column names for the SELECT, in the same order; the null at index 0 is dropped by
     * createSqlString, so the record-name slot has no column.
     */
    public static final String[] INTERNAL_DB_COLUMN_NAMES = new String[] {
        null,
        ROOT_CTX,
        PARENT_CTX,
        CURRENT_CTX,
        MSG_ID,
        SERVER_ID,
        AUDIT_TS,
        INSERT_TS
    };

    
    private final String _name;
    
    private final IWmAuditRecordType _recordType;
    
    private final IJDBCConnPool _pool;
    
    
    /**
     * Only stores its arguments; no connection is taken until read.
     */
    public AuditLogJDBCReader(IJDBCConnPool pool, String name, IWmAuditRecordType recordType) {
        _pool = pool;
        _name  = name;
        _recordType = recordType;
    }
    
    /**
     * Returns at most maxEntries rows, ordered by AUDITTIMESTAMP ascending or, with isReverse,
     * descending. Any error while querying or reading rows is printed and the rows read so far are
     * returned, so a failure gives a partial or empty list; only errors from closing, committing
     * or releasing in finally reach the caller.
     */
    public List<IData> read(int maxEntries, boolean isReverse, Date startDate, Date endDate) throws Exception {
        List<IData> entries = new ArrayList<>();
        _recordType.getName();
        
        Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        
        try {
            conn = _pool.getConnection();
            statement = conn.createStatement();

            String sqlCmd = createSqlString(isReverse, startDate, endDate);
            rs = statement.executeQuery(sqlCmd);
            
            // read result set
            for(int count = 0; rs.next() && count < maxEntries; count++) {
                IData entry = IDataFactory.create();
                IDataCursor edc = entry.getCursor();
                
                // read internal field types
                for (int fi = 0; fi < INTERNAL_DATA_FIELD_NAMES.length; fi++) {
                    // The same index fi picks the key, column and type of one internal field.
                    String dataFieldName = INTERNAL_DATA_FIELD_NAMES[fi];
                    String dbColumnName = INTERNAL_DB_COLUMN_NAMES[fi];
                    IWmAuditFieldType fieldType = INTERNAL_FIELD_TYPES[fi];
                    
                    readField(rs, edc, fieldType, dataFieldName, dbColumnName);
                }
                
                // read record type's field types
                IWmAuditFieldType[] fieldTypes = _recordType.getFieldTypes();
                for(IWmAuditFieldType fieldType : fieldTypes) {
                    // BLOB columns are skipped here and are also left out of the SELECT by
                    // createSqlString, so both places agree on the column set.
                    if(Types.BLOB == fieldType.getJdbcType()) {
                        // skip Blob field types
                        continue;
                    }
                    
                    // Only AuditFieldType instances give a data key (their source key); for other
                    // types the key stays null and readField drops the column although it was
                    // selected.
                    String dataFieldName = null;
                    if (fieldType instanceof AuditFieldType){
                        dataFieldName = ((AuditFieldType) fieldType).getSourceKey();
                    }
                    String dbColumnName = fieldType.getColumnName();
                    
                    readField(rs, edc, fieldType, dataFieldName, dbColumnName);
                }
                
                // The cursor is released only after all fields of the row are put.
                edc.destroy();
                
                // add entry
                entries.add(entry);
            }
        } catch(Throwable t) {
            // ignore error and try to return what we have
            
            t.printStackTrace(System.out);
        }
        finally {
            // Resources close in reverse order of opening, and the connection is committed before
            // it goes back to the pool.
            if(rs != null) { rs.close(); }
            if(statement != null) { statement.close(); }
            if(conn != null) {
                conn.commit();
                _pool.releaseConnection(conn);
            }
        }
        
        return entries;
    }
    
    
    /**
     * Copies one column into the entry as a string, choosing the getter by the field type's JDBC
     * type: VARCHAR or CHAR as read, TIMESTAMP read in GMT and formatted by DateUtils, DECIMAL
     * read as an int, so 42 becomes "42". Other JDBC types, or a null dataFieldName, put nothing.
     */
    protected void readField(ResultSet rs, IDataCursor edc, IWmAuditFieldType fieldType, String dataFieldName, String dbColumnName) throws SQLException {
        if (dataFieldName != null) {
            int jdbcType = fieldType.getJdbcType();
            if (jdbcType == Types.VARCHAR || jdbcType == Types.CHAR) {
                String str = rs.getString(dbColumnName);
                IDataUtil.put(edc, dataFieldName, str);
            }
            else if (jdbcType == Types.TIMESTAMP) {
                // Reading with gmtCal matches the GMT formatting of the bounds in
                // addAuditTimestampCondition.
                Timestamp ts = rs.getTimestamp(dbColumnName, gmtCal);
                Date date = new Date(ts.getTime());
                String dateStr = DateUtils.getGmtDateTimeString(date);
                
                // add to IData
                IDataUtil.put(edc, dataFieldName, dateStr);
            }
            else if (jdbcType == Types.DECIMAL) {
                int i = rs.getInt(dbColumnName);
                
                // add to IData
                IDataUtil.put(edc, dataFieldName, String.valueOf(i));
            }
        }        
    }
    
    /**
     * Creates sql query string for passed search parameters.  Handle cases where
     * there is no startDate and/or endDate passed in.
     * 
     * @param isReverse
     * @param startDate
     * @param endDate
     * @return SQL query string.
     */
    protected String createSqlString(boolean isReverse, Date startDate, Date endDate) {
        // Builds the column list, table and order clause. Example: for a reverse read with no
        // dates, a type named T and fields A (VARCHAR) and B (BLOB), this gives "SELECT
        // ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, MSGID, SERVERID, AUDITTIMESTAMP,
        // INSERTTIMESTAMP, A FROM T ORDER BY AUDITTIMESTAMP DESC".
        StringBuilder sb = new StringBuilder("SELECT ");
        
        // add list of fields to return
        List<String> fields = new ArrayList<>();
        // The null internal slot is added here as well and is dropped in the join loop below.
        fields.addAll(Arrays.asList(INTERNAL_DB_COLUMN_NAMES));

        IWmAuditFieldType[] fieldTypes = _recordType.getFieldTypes();
        for(IWmAuditFieldType fieldType : fieldTypes) {
            if(Types.BLOB == fieldType.getJdbcType()) {
                // skip Blob field types
                continue;
            }
            
            fields.add(fieldType.getColumnName());
        }
        
        // isFirst puts commas only between non-null names, so the leading null slot leaves no
        // stray comma.
        boolean isFirst = true;
        for(String field : fields) {
            if (field == null) {
                continue;
            }
            
            if(isFirst) {
                isFirst = false;
            }
            else {
                sb.append(", ");
            }
            
            sb.append(field);
        }
        
        sb.append(" FROM ");
        sb.append(_recordType.getName());

        // The server ID restriction is added only together with a date bound, so a query with
        // neither date returns rows from all servers.
        if((startDate != null)|| (endDate != null)) {
            sb.append(" WHERE ");
            sb.append(SERVER_ID);
            sb.append("='");
            sb.append(AuditLogManager.getAuditServerId());
            // " AND " is safe here because at least one date is known to be present.
            sb.append("' AND ");
            if (startDate != null) {
                // Strict comparisons exclude rows stamped exactly at either bound.
                addAuditTimestampCondition(startDate, sb, ">");
            }
            if ((startDate != null) && (endDate != null)) {
                sb.append(" AND ");
            }
            if (endDate != null) {
                addAuditTimestampCondition(endDate, sb, "<");
            }
        }

        sb.append(" ORDER BY ");
        sb.append(AUDIT_TS);
        if(isReverse) { sb.append(" DESC"); } else { sb.append(" ASC"); }
        
        return sb.toString();
    }
    
    /**
     * Adds "AUDITTIMESTAMP A B" to String buffer sb.  Where A is passed in
     * comparer (>,<), and B is ts formatted date string
     * 
     * @param date
     * @param sb
     * @param comp
     */
    protected void addAuditTimestampCondition(Date date, StringBuilder sb, String comp) {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared; the date is written in GMT to milliseconds inside a JDBC {ts '...'} escape.
        SimpleDateFormat format = new SimpleDateFormat();
        format.setTimeZone(TimeZone.getTimeZone("GMT")); 
        format.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        sb.append(AUDIT_TS);
        sb.append(comp);
        sb.append("{ts '" + format.format(date) + "' }");               
    }
}
