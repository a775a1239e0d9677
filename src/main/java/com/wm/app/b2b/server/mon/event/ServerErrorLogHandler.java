package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.util.Config;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Turns the server's journal log entries (down to its filter level, watt.server.mon.logLevel)
 * into journal events for the monitoring API. The entry that says the server finished starting
 * also calls the callback a client registered to learn that the server can be monitored.
 */
public class ServerErrorLogHandler implements JournalLogHandler
{
    static final String FILTER_LEVEL_PROP = "watt.server.mon.logLevel";

    JournalLogConsumer _logCon;

    public ServerErrorLogHandler(JournalLogManager logMan)
    {
        // The handler gets its own consumer, so its filter level and product filters affect only
        // the entries it sees.
        _logCon = logMan.createConsumer();
        try {
            // An unparsable level is ignored and the consumer keeps its own level.
            _logCon.setFilterLevel(Integer.parseInt(Config.getProperty("3", FILTER_LEVEL_PROP)));
        } catch (NumberFormatException e) {
        }
        _logCon.setListener(new JournalLogListener() {
            public void processEntry(JournalLogEntry entry) {
                handle(entry);
            }
        });
    }

    void handle(JournalLogEntry entry)
    {
        // An entry with major 14 and minor 2 first fires the init callback, then goes out as a
        // journal event like any other.
        if (entry.getMajor() == 14 && entry.getMinor() == 2) {
            ISMonEvtMgr mgr = ISMonEvtMgr.getInstance();
            // No manager yet means no callback, but the entry is still sent.
            if (mgr != null) {
                mgr.callServInitCallback();
            }
        }
        EventManager.sendEvent(new JournalEvent(entry));
    }

    public void destroy()
    {
        // The listener is cleared before closing so no entry reaches handle once destroy has
        // begun.
        _logCon.setListener(null);
        _logCon.close();
    }

    /**
     * Null because entries go out as events, never to a file.
     */
    public String getFilename()
    {
        return null;
    }

    public void setFilterLevel(int level)
    {
        _logCon.setFilterLevel(level);
    }

    public int getFilterLevel()
    {
        return _logCon.getFilterLevel();
    }

    /** Keeps the filter level in the server's configuration. */
    public void saveFilterLevel() throws IOException
    {
        // The level is set in memory first; if saving throws, the new value stays in effect but
        // unsaved.
        Config.setProperty(FILTER_LEVEL_PROP, Integer.toString(getFilterLevel()));
        Server.saveConfiguration();
    }

    public void addFilterProductId(String prodId)
    {
        _logCon.addFilterProductId(prodId);
    }

    public void addFilterProductId(String prodId, int majors[])
    {
        _logCon.addFilterProductId(prodId, majors);
    }

    public void removeFilterProductId(String prodId)
    {
        _logCon.removeFilterProductId(prodId);
    }

    public Hashtable getFilterProductIds()
    {
        return _logCon.getFilterProductIds();
    }
}
