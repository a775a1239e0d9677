/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.impl;

import com.talrero.sc.auditing.api.IWmAuditLoggerProvider;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The running auditing component: it reads AuditConfig.xml from the auditing configuration
 * directory when auditing starts (or when a logger is first asked for), and keeps one writer per
 * destination and one logger per configured logger.
 */
public class AuditEngine implements IWmAuditingAdministrator, IWmAuditLoggerProvider
{
    public static final String CONFIG_FILE = "AuditConfig.xml";
    public static final String FAILED_AUDIT_DESTINATION = "FailedAuditLog";

    private static AuditEngine instance;

    private final TypeManager typeManager = new TypeManager();
    private final ConfigXml configurator = new ConfigXml(this);
    private ConfigPieces.Auditing config;
    private final Map<String, DestinationWriter> writers = new HashMap<String, DestinationWriter>();
    private final Map<String, AuditLogger> loggers = new HashMap<String, AuditLogger>();
    private boolean started;
    private String fileDateFormat = "yyyyMMdd";
    private TimeZone fileTimeZone = TimeZone.getDefault();
    private IWmAuditDatabaseDestinationListener dbListener;

    public static synchronized AuditEngine instance()
    {
        if (instance == null)
            instance = new AuditEngine();
        return instance;
    }

    public com.talrero.sc.auditing.api.IWmAuditTypeManager getTypeManager()
    {
        return typeManager;
    }

    public IWmAuditingConfigurator getConfigurator()
    {
        return configurator;
    }

    public synchronized void startAuditing() throws WmAuditException
    {
        if (started)
            return;
        try
        {
            config = (ConfigPieces.Auditing) configurator.readAuditingConfig(CONFIG_FILE);
        }
        catch (RuntimeException e)
        {
            throw new WmAuditException(e.getMessage(), e, 0);
        }
        started = true;
    }

    /** Stops auditing: what the asynchronous loggers still hold is written first. */
    public void stopAuditing()
    {
        AuditLogger[] all;
        synchronized (this)
        {
            if (!started)
                return;
            started = false;
            all = loggers.values().toArray(new AuditLogger[0]);
            loggers.clear();
            writers.clear();
            config = null;
        }
        for (int i = 0; i < all.length; i++)
            all[i].close();
    }

    public synchronized boolean isAuditingStarted()
    {
        return started;
    }

    synchronized IWmAuditingConfig runningConfig()
    {
        if (!started)
        {
            try
            {
                startAuditing();
            }
            catch (WmAuditException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return config;
    }

    public IWmAuditLogger getAuditLogger(String loggerName)
    {
        if (loggerName == null)
            return null;
        synchronized (this)
        {
            try
            {
                startAuditing();
            }
            catch (WmAuditException e)
            {
                return null;
            }
            AuditLogger l = loggers.get(loggerName);
            if (l == null)
            {
                IWmLoggerConfig lc = config.logger(loggerName);
                if (lc == null)
                    return null;
                l = new AuditLogger(this, lc, lc.getQueue() == null ? null : config.queue(lc.getQueue()));
                loggers.put(loggerName, l);
            }
            return l;
        }
    }

    public IWmAuditLoggerAdmin getAuditLoggerAdmin(String loggerName)
    {
        final IWmLoggerConfig lc;
        synchronized (this)
        {
            lc = config().logger(loggerName);
        }
        if (lc == null)
            return null;
        return new IWmAuditLoggerAdmin()
        {
            public IWmLoggerConfig getConfiguration()
            {
                return lc;
            }
        };
    }

    public IWmAuditDestinationAdmin getAuditDestinationAdmin(String destinationName)
    {
        final IWmDestinationConfig dc;
        synchronized (this)
        {
            dc = destinationName == null ? null : config().destination(destinationName);
        }
        if (dc == null)
            return null;
        return new IWmAuditDestinationAdmin()
        {
            public IWmDestinationConfig getConfiguration()
            {
                return dc;
            }
        };
    }

    private ConfigPieces.Auditing config()
    {
        return (ConfigPieces.Auditing) runningConfig();
    }

    /** The writer of a destination, or null when no destination has that name. */
    synchronized DestinationWriter writer(String destinationName)
    {
        if (destinationName == null)
            return null;
        DestinationWriter w = writers.get(destinationName);
        if (w == null)
        {
            IWmDestinationConfig dc = config().destination(destinationName);
            if (dc == null)
                return null;
            w = new DestinationWriter(dc, this);
            writers.put(destinationName, w);
        }
        return w;
    }

    synchronized int defaultMaxSize()
    {
        return config().getDefaultMaxSize();
    }

    synchronized String serverId()
    {
        return config == null ? null : config.getServerId();
    }

    public synchronized void setFileDateFormat(String format, TimeZone tz)
    {
        fileDateFormat = format;
        fileTimeZone = tz != null ? tz : TimeZone.getDefault();
    }

    synchronized SimpleDateFormat fileDateFormat()
    {
        SimpleDateFormat f = new SimpleDateFormat(fileDateFormat);
        f.setTimeZone(fileTimeZone);
        return f;
    }

    public synchronized void setDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listener)
    {
        dbListener = listener;
    }

    synchronized IWmAuditDatabaseDestinationListener databaseListener()
    {
        return dbListener;
    }
}
