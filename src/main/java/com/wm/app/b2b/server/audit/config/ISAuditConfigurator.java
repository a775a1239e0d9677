/*
 * Holds each audit logger's stored defaults in an in-memory map keyed by logger name, read from
 * and written to an IData XML file. init() resolves the file and reloads the map, the add and
 * update methods overwrite entries by name, and save() writes every entry and remembers the file
 * it wrote. All instance methods synchronize on the one shared instance, so loading, editing and
 * saving never interleave.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the server's own defaults of each audit logger (enabled, level, default database and file
 * system destinations) in config/auditing/auditing.cnf, beside the auditing configuration.
 */
public class ISAuditConfigurator {

    /**
     * Created on the first call to instance() and shared after that.
     */
    private static ISAuditConfigurator instance;

    /**
     * A LinkedHashMap keeps insertion order, so save() writes the loggers in the order they were
     * first added, and putting an existing name again keeps its place.
     */
    private Map<String, AuditLoggerConfigExt> loggers = new LinkedHashMap<String, AuditLoggerConfigExt>();

    /**
     * Null until init() or save(File) sets it, in which case save() falls back to
     * getDefaultsFile().
     */
    private File file;

    /**
     * Synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized ISAuditConfigurator instance() {
        if (instance == null) {
            instance = new ISAuditConfigurator();
        }
        return instance;
    }

    static File getDefaultsFile() {
        // With ROOT_DIR set, the directory is ROOT_DIR/ONLY_CFG_DIR/AUDIT_CFG_DIR; otherwise it is
        // CFG_DIR/AUDIT_CFG_DIR.
        File cfgDir = AuditConfigUtil.ROOT_DIR != null
            ? new File(new File(AuditConfigUtil.ROOT_DIR, AuditConfigUtil.ONLY_CFG_DIR), AuditConfigUtil.AUDIT_CFG_DIR)
            : new File(AuditConfigUtil.CFG_DIR, AuditConfigUtil.AUDIT_CFG_DIR);
        return new File(cfgDir, AuditConfigUtil.AUDIT_CFG_DEFAULTS_FILE);
    }

    /**
     * Reads the stored defaults; a missing or empty file gives none.
     */
    public synchronized void init() throws IOException {
        // The file is resolved on every call, so a later save() without an argument writes back to
        // it.
        file = getDefaultsFile();
        // Clearing first makes a reload replace entries rather than merge them, and leaves the map
        // empty when the file is missing.
        loggers.clear();
        if (!file.exists() || file.length() == 0) {
            return;
        }
        IData data = new IDataXMLCoder().readFromFile(file);
        IDataCursor c = data.getCursor();
        while (c.next()) {
            // Only nested IData values describe a logger; any other top-level value is skipped.
            if (!(c.getValue() instanceof IData)) {
                continue;
            }
            IDataCursor l = ((IData) c.getValue()).getCursor();
            // Boolean.valueOf gives false for a missing value or for anything but "true", so an
            // absent enabled or hasLevel key reads as false.
            String level = IDataUtil.getString(l, "level");
            AuditLoggerConfigExt ext = new AuditLoggerConfigExt(c.getKey(),
                Boolean.valueOf(IDataUtil.getString(l, "enabled")).booleanValue(),
                Boolean.valueOf(IDataUtil.getString(l, "hasLevel")).booleanValue(), level,
                IDataUtil.getString(l, "defaultDBName"), IDataUtil.getString(l, "defaultDBUri"),
                IDataUtil.getString(l, "defaultFSName"), IDataUtil.getString(l, "defaultFSUri"));
            l.destroy();
            // A later entry with the same logger name replaces an earlier one.
            loggers.put(ext.getLoggerName(), ext);
        }
        c.destroy();
    }

    public synchronized AuditLoggerConfigExt getLogger(String loggerName) {
        return loggers.get(loggerName);
    }

    public synchronized void addLogger(AuditLoggerConfigExt logger) {
        // Replaces any entry with the same logger name.
        loggers.put(logger.getLoggerName(), logger);
    }

    public synchronized void addLogger(List<AuditLoggerConfigExt> list) {
        for (AuditLoggerConfigExt logger : list) {
            addLogger(logger);
        }
    }

    /**
     * Behaves exactly like addLogger, so a logger that is not yet known is added.
     */
    public synchronized void updateLogger(AuditLoggerConfigExt logger) {
        addLogger(logger);
    }

    public synchronized void save() throws IOException {
        save(file != null ? file : getDefaultsFile());
    }

    public synchronized void save(File to) throws IOException {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (AuditLoggerConfigExt ext : loggers.values()) {
            IData l = IDataFactory.create();
            IDataCursor lc = l.getCursor();
            // The booleans are written as "true" or "false", the form that init() turns back into
            // values with Boolean.valueOf.
            lc.insertAfter("enabled", String.valueOf(ext.isEnabled()));
            lc.insertAfter("hasLevel", String.valueOf(ext.hasLevel()));
            lc.insertAfter("level", ext.getLevel());
            lc.insertAfter("defaultDBName", ext.getDBDestinationName());
            lc.insertAfter("defaultDBUri", ext.getDBDestinationUri());
            lc.insertAfter("defaultFSName", ext.getFSDestinationName());
            lc.insertAfter("defaultFSUri", ext.getFSDestinationUri());
            lc.destroy();
            // The logger name becomes the key, which init() reads back through c.getKey().
            c.insertAfter(ext.getLoggerName(), l);
        }
        c.destroy();
        new IDataXMLCoder().writeToFile(to, data);
        // The file is recorded only after writeToFile returns, so a failed write leaves the
        // earlier file in place.
        file = to;
    }
}
