package com.wm.app.b2b.server.audit.reader;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.g11n.text.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the records of one record type back from a file destination: one record a line, its
 * columns as NAME=value separated by tabs (backslash, tab and line breaks escaped), the record type
 * in RECORDNAME. A directory destination keeps one file per record type (and per day when it rolls
 * over): RECORDTYPE.log or RECORDTYPE_date.log. The entries have the same keys as those the JDBC
 * reader gives.
 */
public class AuditLogFileReader {

    /** The internal columns and the keys they are read into. */
    static final String[][] INTERNAL_FIELDS = {
        { "ROOTCONTEXTID", "RootContextID" },
        { "PARENTCONTEXTID", "ParentContextID" },
        { "CONTEXTID", "ContextID" },
        { "SERVERID", "ServerID" },
        { "AUDITTIMESTAMP", "AuditTimestamp" },
        { "INSERTTIMESTAMP", "Timestamp" } };

    /**
     * Column holding the record type name; lines of other types are skipped.
     */
    static final String RECORD_NAME = "RECORDNAME";

    /**
     * SimpleDateFormat is not thread safe, so read() makes its own per file.
     */
    static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final String _name;

    private final IWmAuditRecordType _recordType;

    public AuditLogFileReader(String name, IWmAuditRecordType recordType) {
        _name = name;
        _recordType = recordType;
    }

    /**
     * The entries of the directory's files of this record type.
     */
    public List<IData> readDirectory(File dir, int maxEntries, boolean isReverse, Date startDate, Date endDate)
        throws IOException, ParseException {
        List<IData> entries = new ArrayList<IData>();
        File[] files = dir.listFiles();
        if (files != null) {
            String type = _recordType.getName();
            for (File f : files) {
                String n = f.getName();
                // "WMTXIN.log" or "WMTXIN_x.log" match, but "WMTXOUT.log" does not. A wrongly
                // matched file still yields only lines whose RECORDNAME is this type.
                if (f.isFile() && (n.equals(type + ".log") || (n.startsWith(type + "_") && n.endsWith(".log")))) {
                    read(f, startDate, endDate, entries);
                }
            }
        }
        // listFiles gives no set order; the sort makes the result independent of it.
        return order(entries, maxEntries, isReverse);
    }

    /**
     * The entries of this record type in the file.
     */
    public List<IData> readFile(File file, int maxEntries, boolean isReverse, Date startDate, Date endDate)
        throws IOException, ParseException {
        List<IData> entries = new ArrayList<IData>();
        if (file.isFile()) {
            read(file, startDate, endDate, entries);
        }
        return order(entries, maxEntries, isReverse);
    }

    private List<IData> order(List<IData> entries, int maxEntries, boolean isReverse) {
        AuditLogRecordComparator comparator = new AuditLogRecordComparator(isReverse);
        List<ComparableAuditLogRecord> list = comparator.wrapIDataList(entries);
        Collections.sort(list, comparator);
        // A negative maxEntries means no limit and 0 gives none. Truncation follows the sort, so
        // the first entries in comparator order are kept.
        if (maxEntries >= 0 && list.size() > maxEntries) {
            list = list.subList(0, maxEntries);
        }
        return comparator.unwrapIDataList(list);
    }

    /**
     * Adds the records of the file that are of this record type and were written after the start
     * and before the end date (either may be null).
     */
    private void read(File file, Date startDate, Date endDate, List<IData> entries)
        throws IOException, ParseException {
        SimpleDateFormat in = new SimpleDateFormat(TIMESTAMP_FORMAT);
        // Always read as UTF-8, whatever the platform default.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                Map<String, String> cols = parse(line);
                if (!_recordType.getName().equals(cols.get(RECORD_NAME))) {
                    continue;
                }
                String ts = cols.get("AUDITTIMESTAMP");
                if (ts == null) {
                    // A line without AUDITTIMESTAMP is dropped even when no dates are given.
                    continue;
                }
                // An unparsable timestamp throws and ends the whole read, not just this line.
                Date when = in.parse(ts);
                // Both bounds are exclusive: a record stamped exactly at startDate or endDate is
                // left out.
                if ((startDate != null && !when.after(startDate)) || (endDate != null && !when.before(endDate))) {
                    continue;
                }
                entries.add(toEntry(cols, in));
            }
        } finally {
            r.close();
        }
    }

    private IData toEntry(Map<String, String> cols, SimpleDateFormat in) throws ParseException {
        IData entry = IDataFactory.create();
        IDataCursor c = entry.getCursor();
        for (String[] f : INTERNAL_FIELDS) {
            String v = cols.get(f[0]);
            // Both timestamp columns are parsed in the default time zone and given as GMT strings.
            if (v != null && f[0].endsWith("TIMESTAMP")) {
                v = DateUtils.getGmtDateTimeString(in.parse(v));
            }
            IDataUtil.put(c, f[1], v);
        }
        for (IWmAuditFieldType ft : _recordType.getFieldTypes()) {
            // BLOB fields, and field types that are not AuditFieldType (which have no source key),
            // stay out of the entry.
            if (ft == null || ft.getJdbcType() == Types.BLOB || !(ft instanceof AuditFieldType)) {
                continue;
            }
            // An absent column puts null under the key.
            IDataUtil.put(c, ((AuditFieldType) ft).getSourceKey(), cols.get(ft.getColumnName()));
        }
        c.destroy();
        return entry;
    }

    /** The columns of one line, unescaped. */
    static Map<String, String> parse(String line) {
        Map<String, String> cols = new HashMap<String, String>();
        // Limit -1 keeps trailing empty fields: "A=1\t\tB=" gives three parts.
        String[] parts = line.split("\t", -1);
        for (String p : parts) {
            int eq = p.indexOf('=');
            // Parts with no '=' or an empty name are ignored. Only the first '=' splits, so
            // "MSG=a=b" gives MSG "a=b".
            if (eq > 0) {
                // A repeated column name keeps the last value.
                cols.put(p.substring(0, eq), unescape(p.substring(eq + 1)));
            }
        }
        return cols;
    }

    static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // "\t", "\n" and "\r" become the control characters and any other escaped character
            // stands for itself ("\\" gives "\"). A lone trailing backslash is kept.
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(n);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
