/*
 * Delivers server journal log entries to one of two sinks, chosen once in the constructor by the
 * manager's type. With an SCLogManager, a consumer listener forwards each event to log4j under
 * "IS.", and a file appender (optionally wrapped in an async appender) or a console appender
 * writes it out. With any other manager, the listener passes entries to handleEntry. That method
 * either enqueues them for LogThread or writes them at once through handleEntry1 to a daily-rolled
 * file or System.out. destroy stops the thread before closing the writer, then detaches the log4j
 * appender.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.logging.log4j.DefaultG8dEventLayout;
import com.talrero.sc.logging.log4j.GlobalizedEvent;
import com.talrero.sc.logging.log4j.LoggerFactoryContext;
import com.talrero.sc.logging.log4j.WmAsyncAppender;
import com.talrero.sc.logging.log4j.WmDailyFileAppender;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.impl.sc.GlobalizedEventISLayout;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.app.log.impl.sc.SCLogManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.io.DailyFileUtil;
import com.wm.util.sync.SimpleQueue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServerLogHandler implements JournalLogHandler {
    /**
     * Configuration key for the output encoding, read in the constructor with "UTF-8" as fallback;
     * it is used by the plain-mode file writers and by the log4j file appender.
     */
    static final String ENCODING_PROP = "watt.server.logEncoding";

    // Constants for Daily File Roller
    private static final String DATE_PATTERN = "'.'yyyyMMdd";
    /**
     * System property choosing the log4j layout: only the value "new" selects
     * DefaultG8dEventLayout, and any other value or absence selects GlobalizedEventISLayout.
     */
    public static final String PROP_LOG_LAYOUT = "watt.debug.layout";
    private static final String LOG_LAYOUT_LEGACY = "legacy";
    private static final String LOG_LAYOUT_NEW = "new";
    public static final String LOG_LAYOUT_CURRENT = LOG_LAYOUT_LEGACY;

    FileOutputStream _fos = null;
    JournalLogManager _logMan;
    OutputStreamWriter _osw = null;                        // what we use to write to the file
    JournalLogConsumer _logCon;                            // where the messages come from

    public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    private static final String LOG_EVENT_SOURCEID = "localhost:port";
    private static final String LOG_EVENT_SOURCETYPE = "Integration Server";
    String _filenamePattern;                                // file name [optional date / increment pattern]
    String _filename;                                    // name of the file
    /**
     * Compared with System.currentTimeMillis() before every plain-mode write; once reached,
     * handleEntry1 opens a new file and takes the next value from DailyFileUtil.getMidnightTime().
     */
    long _rollTime;                                // that time (ms) when this should roll
    String _newLine;                                    // platform specific new line string
    /**
     * Set on the first failed write so failureNotify fires once per run of failures, and cleared
     * again after any successful write.
     */
    boolean _notifySent = false;                         // only send one notification if writing to the log file fails
    ServerClassLoader _loader = null;                    // used to look up the message resources
    SimpleQueue _queue = null;                            // log queue may be a fixed size
    LogThread _logThread;                                // who reads logs off of the queue
    int _destroyState = 0;
    String _encoding;                                    // The encoding used for our OutputStreamWriter
    private static final String SERVER_LOGGER_NAME = "IS.SERVER";
    Appender _appender;
    /**
     * True when the manager is an SCLogManager; it selects the log4j path here and in
     * setFilterLevel, and only then is the cast in getSCLogConsumer valid.
     */
    boolean sclogger = true;
    /**
     * Default comma-separated list used when watt.server.log.orphanLoggers is not set; each named
     * logger gets the shared appender and has additivity turned off.
     */
    private String defaultOrphanLoggers = "WEBMETHODS.DEFAULT," +
            "log4j.logger.com.zallador.wsstack," +
            "log4j.logger.com.zallador.security," +
            "Debug.com.webmethods.lwq," +
            "com.talrero.jms.db.DbJMSClient";

    ///////////////////////////////////////////////////////////////////////////
    public ServerLogHandler(JournalLogManager logMan, String filenamePattern)
            throws IOException {
        // Passes append=false, so in plain mode an existing file of the same generated name is
        // truncated; in log4j mode the append flag is not used at all.
        this(logMan, filenamePattern, false);    // do not append if pattern is present
    }

    ///////////////////////////////////////////////////////////////////////////
    public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append)
            throws IOException {
        // Queued delivery is the default: plain mode starts a LogThread, and log4j mode wraps the
        // file appender in a WmAsyncAppender.
        this(logMan, filenamePattern, append, true);    // default to queued behavior
    }

    ///////////////////////////////////////////////////////////////////////////
    public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append, boolean queued)
            throws IOException {
        // The manager type alone fixes the mode for the handler's lifetime; the consumer is
        // created from the same manager so its events match the chosen path.
        if(logMan instanceof SCLogManager) {
            _logMan = (SCLogManager)logMan;
            _logCon = ((SCLogManager)_logMan).createConsumer();
            sclogger = true;

            // Fills the shared log4j context, including the same timestamp format the IS layout
            // receives below.
            LoggerFactoryContext context = LoggerFactoryContext.getInstance();
            context.setEventSourceId(LOG_EVENT_SOURCEID);
            context.setEventSourceType(LOG_EVENT_SOURCETYPE);
            context.setBaseLoggerName("IS");
            context.setTimestampFormat(getTimestampFormat());
        } else {
            _logMan = logMan;
            _logCon = _logMan.createConsumer();
            sclogger = false;
        }

        _filenamePattern = filenamePattern;
        // The first argument is the fallback, as with the "8192" queue size below, so an unset
        // property gives UTF-8.
        _encoding = Config.getProperty("UTF-8", ENCODING_PROP);

        if(sclogger) {
            String setting = System.getProperty(PROP_LOG_LAYOUT, LOG_LAYOUT_LEGACY);
            Layout layout = null;
            if(LOG_LAYOUT_NEW.equals(setting)) {
                layout = new DefaultG8dEventLayout();
            } else {
                // default to IS custom layout
                layout = new GlobalizedEventISLayout();
                ((GlobalizedEventISLayout) layout).setTimestampFormat(getTimestampFormat());
            }

            // set this sclogger as JournalLogger for backend use
            JournalLogger.setSCLogConsumer((SCLogConsumer)_logCon);

            // A null pattern means no log file: output goes to a console appender on System.out
            // instead.
            if (_filenamePattern!=null) {
                if (queued) {
                    // The real file appender is wrapped by the async appender below; the async
                    // appender, not this one, is the one registered on loggers.
                    WmDailyFileAppender syncApp = new WmDailyFileAppender(layout, _filenamePattern, "'.'yyyyMMdd");
                    syncApp.setEncoding(_encoding);
                    syncApp.setName("ISFileLog");
                    syncApp.activateOptions();

                    WmAsyncAppender myApp = new WmAsyncAppender();
                    int queueSize = 8192;
                    try {
                        // A non-numeric property value is ignored and the size stays 8192.
                        queueSize = Integer.parseInt(Config.getProperty("8192", "watt.server.serverlogQueueSize"));
                    } catch(NumberFormatException nbe) { }
                    myApp.setQueueSize(queueSize);
                    myApp.addAppender(syncApp);
                    // Boolean.getBoolean reads a system property, so unless
                    // watt.server.serverlog.queueFullThrowError is set to "true",
                    // setSyncOnQueueFull(true) is applied.
                    if(!Boolean.getBoolean("watt.server.serverlog.queueFullThrowError")) {
                        myApp.setSyncOnQueueFull(true);
                    }

                    _appender = myApp;
                } else {
                    WmDailyFileAppender myApp = new WmDailyFileAppender(layout, _filenamePattern, "'.'yyyyMMdd");
                    myApp.setEncoding(_encoding);
                    myApp.setName("ISFileLog");
                    myApp.activateOptions();

                    _appender = myApp;
                }
            } else {
                // register console appender for non-packaged scenario
                ConsoleAppender myApp = new ConsoleAppender(layout, "System.out");
                myApp.setName("ISConsoleLog");
                myApp.activateOptions();

                _appender = myApp;
            }

            // The level comes from the consumer's filter level; log4j's Level.toLevel(int) yields
            // DEBUG for an int that matches no level.
            Logger logger = Logger.getLogger("IS");
            logger.setLevel(Level.toLevel(getFilterLevel()));
            logger.setAdditivity(false);	// do not append to parent logger
            logger.addAppender(_appender);

           /*
            * Keep the root logger at the same level as the IS logger.
            */
           Logger.getRootLogger().setLevel(Logger.getLogger("IS").getLevel());

           /*
            * Attach the appender to each orphan logger and stop it from
            * also logging through its parent loggers.
            */
          Logger orphanLogger = null;
          // Setting the property to an empty or blank string disables orphan attachment entirely.
          String orphanLoggerList =  Config.getProperty(defaultOrphanLoggers, "watt.server.log.orphanLoggers");
          if(!(orphanLoggerList==null || orphanLoggerList.trim().length() == 0)){
              StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
              if (list != null) {
                      String orphan = null;
                      while(list.hasMoreTokens()){
                              orphan = list.nextToken();
            			if (orphan != null) {
            			    // Trimming lets lists like "A, B" resolve to logger "B" rather than "
            			    // B".
            			    orphan=orphan.trim();
                                  orphanLogger = Logger.getLogger(orphan);
                                  orphanLogger.addAppender(_appender);
                                  orphanLogger.setAdditivity(false);
            			}
            		}
              }
          }

          ((SCLogConsumer)_logCon).setListener(new SCLogListener() {
                // For example, an event for logger "Server" goes to "IS.Server", a child of "IS",
                // so it inherits the IS level and appender.
                public void processEntry(GlobalizedEvent inEvent, Level inLevel, String inLogger) {
                    Logger.getLogger("IS." + inLogger).log(inLevel, inEvent); // prepend base logger name "IS."
                }
            });
        } else {
            if (_filenamePattern!=null) {
                // The file name is generated from the pattern, and the first roll time is set
                // together with it, so handleEntry1 can tell when to open the next file.
                _filename = DailyFileUtil.generateFilename(_filenamePattern);
                _rollTime = DailyFileUtil.getMidnightTime();
                _fos = new FileOutputStream(_filename,append);
                _osw = new OutputStreamWriter(_fos,_encoding);
            } else {
                // The console writer uses the platform default encoding, not _encoding.
                _osw = new OutputStreamWriter(System.out);
            }

            _newLine = System.getProperty("line.separator", "\n");

            // setup queueing if desired
            if (queued) {
                _queue = new SimpleQueue();
                int queueSize = 8192;
                try {
                    queueSize = Integer.parseInt(Config.getProperty("8192", "watt.server.serverlogQueueSize"));
                } catch(NumberFormatException nbe) { }
                // The queue bound uses the same property and 8192 fallback as the async appender
                // in log4j mode.
                _queue.setMax(queueSize);
                _logThread = new LogThread();
                _logThread.start();
            }

            // Entries reach handleEntry, which queues or writes depending on whether _queue was
            // created above.
            _logCon.setListener(new JournalLogListener(){
                    public void processEntry(JournalLogEntry entry) {
                        handleEntry(entry);
                    }});
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void destroy() {
        // The thread is shut down first because shutdown waits until the queue is drained, so
        // pending entries are written before the writer is closed.
        if (_logThread!=null) {
            _logThread.shutdown();
        }
        if (_logCon!=null) {
            // Detaching the listener stops new entries from arriving after the writer is closed.
            _logCon.setListener(null);
        }
        try {
            if (_osw!=null) {
                _osw.close();
            }
        } catch(IOException ex) { ; }

        Logger orphanLogger = null;
        String orphanLoggerList =  Config.getProperty(defaultOrphanLoggers, "watt.server.log.orphanLoggers");
        if(!(orphanLoggerList==null || orphanLoggerList.trim().length() == 0)){
            StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
            if (list != null) {
                    String orphan = null;
                    while(list.hasMoreTokens()){
                            orphan = list.nextToken();
          			if (orphan != null) {
          			    orphan=orphan.trim();
                            orphanLogger = Logger.getLogger(orphan);
                            orphanLogger.addAppender(_appender);
                            orphanLogger.setAdditivity(false);
          			}
          		}
            }
        }

        if(_appender != null) {
            Logger logger = Logger.getLogger("IS");
            logger.removeAppender(_appender);
            logger = Logger.getLogger("WEBMETHODS.DEFAULT");
            logger.removeAppender(_appender);
            logger = Logger.getLogger("log4j.logger.com.zallador.wsstack");
            logger.removeAppender(_appender);
            logger = Logger.getLogger("log4j.logger.com.zallador.security");
            logger.removeAppender(_appender);
            // Closing the appender after removal releases its file or console stream; afterwards
            // the fields are nulled.
            _appender.close();
        }

        _appender = null;
        _osw = null;
        _fos = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    public String getFilename() {
        return _filename;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setFilterLevel(int level) {
        // The consumer filter is updated in both modes. In log4j mode the IS, root and
        // com.zallador levels follow it.
        _logCon.setFilterLevel(level);

        if(sclogger) {
            // LevelTranslator maps the journal int level to a log4j Level, which is then applied
            // to the IS, root and com.zallador loggers so all three filter alike.
            Level log4jLvl = LevelTranslator.findLog4jLevel(level);
            Logger.getLogger("IS").setLevel(log4jLvl);
            Logger.getRootLogger().setLevel(log4jLvl);
            // Update the com.zallador logger level too.
            Logger logger = Logger.getLogger("com.zallador");
            logger.setLevel(log4jLvl);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void addFilterProductId(String prodId) {
        _logCon.addFilterProductId(prodId);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void addFilterProductId(String prodId, int majors[]) {
        _logCon.addFilterProductId(prodId, majors);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void removeFilterProductId(String prodId) {
        _logCon.removeFilterProductId(prodId);
    }

    ///////////////////////////////////////////////////////////////////////////
    public int getFilterLevel() {
        // Also read by the constructor to set the initial IS logger level.
        return _logCon.getFilterLevel();
    }

    ///////////////////////////////////////////////////////////////////////////
    public Hashtable getFilterProductIds() {
        return _logCon.getFilterProductIds();
    }

    ///////////////////////////////////////////////////////////////////////////
    public static String getTimestampFormat() {
        // An unset or empty watt.server.dateStampFmt falls back to DEFAULT_TIMESTAMP_FORMAT.
        String format = System.getProperty("watt.server.dateStampFmt");
        if (format == null || format.length() == 0)             // null or ""
            format = DEFAULT_TIMESTAMP_FORMAT;
        return format;
    }

    ///////////////////////////////////////////////////////////////////////////
    public SCLogConsumer getSCLogConsumer() {
        // Intended for the log4j mode, where the constructor already casts _logCon to
        // SCLogConsumer.
        return (SCLogConsumer)_logCon;
    }

    ///////////////////////////////////////////////////////////////////////////
    private synchronized void handleEntry(JournalLogEntry entry) {
        // Synchronized so listener callbacks are serialized: in queued mode only the enqueue is
        // done here, otherwise the write happens under this lock.
        if (_queue!=null) {
            _queue.enq(entry);
        } else {
            handleEntry1(entry);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    private void handleEntry1(JournalLogEntry entry) {
        try {
            // if this log file is using the daily pattern then check the time for roll over
            if (_filenamePattern!=null) {
                // The roll is checked lazily on the next write, so a quiet period past the roll
                // time only rolls when a new entry arrives.
                if (System.currentTimeMillis()>=_rollTime) {        // then we need to roll ...
                    _osw.close();                                    // close this last file
                    // The new file is opened without append, so an existing file with the
                    // generated name is overwritten.
                    _filename = DailyFileUtil.generateFilename(_filenamePattern);    // new file name
                    _rollTime = DailyFileUtil.getMidnightTime();                    // new roll time
                    _fos = new FileOutputStream(_filename);                      // file output stream
                    _osw = new OutputStreamWriter(_fos,_encoding);                        // writer
                }
            }
            // The class loader is looked up again once the cached one reports defunct, so message
            // resources keep resolving.
            if (_loader==null || _loader.isDefunct()) {
                _loader = ServerClassLoader.getCurrent();
            }

            // get the message and write it
            String msg = entry.getMessage(_loader, JournalLogger.getDateFormat());
            _osw.write(msg);
            _osw.write(_newLine);
            _osw.flush();        // flush each message immediately

            _notifySent = false;
        } catch (IOException ex) {
            // if we encounter an exception let the journal log consumer deal with it, but
            // notify only once until a write succeeds again (the problem could be transient).
            if (!_notifySent) {
                _notifySent = true;
                // The consumer receives the exception only once until a later write succeeds.
                _logCon.failureNotify(ex);
            }
        }
    }

    /**
     * Single consumer of _queue in queued mode; it is the only caller of handleEntry1 then, so
     * writes need no extra lock.
     */
    private class LogThread extends Thread {
        /**
         * 0 while running, 1 once shutdown is requested, 2 when run has seen an empty queue and
         * exited.
         */
        int shutdownState = 0;

        LogThread() {
            super();
            setName("Log Thread");
        }

        ///////////////////////////////////////////////////////////////////////////
        public void run() {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            while(true) {
                // Exit only happens when the queue is empty, so every entry queued before shutdown
                // is still written.
                if (shutdownState==1 && _queue.isEmpty()) { // shutting down?
                    shutdownState=2; // ack shutdown
                    break;
                }

                JournalLogEntry entry = (JournalLogEntry)_queue.deq();
                // The null enqueued by shutdown only wakes the loop and is skipped here.
                if (entry!=null) {
                    handleEntry1(entry);
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        public void shutdown() {
            // The caller spins with yield until run sets the state to 2, so shutdown returns only
            // after the queue is drained and the loop has ended.
            shutdownState=1;
            _queue.enq(null); // wake-up to handle shutdown
            while(shutdownState==1) {
                Thread.yield();
            }
        }
    }
}
