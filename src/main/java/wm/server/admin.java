package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.diagnostic.DataCollector;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The services of the folder wm.server.admin: stopping and restarting the server, and changing
 * its settings.
 */
public final class admin
{
    /**
     * Created on the first delayed shutdown and then kept; it is a daemon thread, so it never
     * holds the JVM up.
     */
    private static Timer gShutdownTimer;
    /**
     * The delayed task, if any. Read and written only under admin.class.
     */
    private static TimerTask gPendingShutdown;

    /**
     * Stops the server (bounce=yes restarts it): at once with option=force or a timeout of 0,
     * else (option=drain) after timeout minutes, which cancelPendingShutdown can still stop.
     * The server's shutdown event tells the minutes left.
     */
    public static final void shutdown(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        // Any value other than yes, including none, stops the server instead of restarting it.
        final boolean bounce = "yes".equalsIgnoreCase(IDataUtil.getString(c, "bounce"));
        String option = IDataUtil.getString(c, "option");
        String timeout = IDataUtil.getString(c, "timeout");
        c.destroy();
        int minutes = 0;
        try {
            // With no timeout the stop is immediate; a negative number also means at once.
            minutes = timeout == null ? 0 : Integer.parseInt(timeout.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException("timeout must be a number of minutes: " + timeout);
        }
        if ("force".equalsIgnoreCase(option)) {
            // force overrides any timeout.
            minutes = 0;
        }
        // Sent before the task runs or is scheduled; it carries the minutes left, which is 0 for
        // an immediate stop.
        EventManager.sendEvent(new ShutDownEvent(minutes));
        TimerTask task = new TimerTask() {
            public void run() {
                synchronized (admin.class) {
                    // Cleared only if this is still the pending task, so a task scheduled later
                    // stays in place.
                    if (gPendingShutdown == this) {
                        gPendingShutdown = null;
                    }
                }
                if (bounce) {
                    Server.bounce();
                } else {
                    Server.shutdown("Shutdown requested by the administrator.");
                }
            }
        };
        // An immediate stop runs on the caller's thread and leaves gPendingShutdown untouched.
        if (minutes <= 0) {
            task.run();
            return;
        }
        synchronized (admin.class) {
            // A new delayed shutdown replaces the pending one.
            if (gPendingShutdown != null) {
                gPendingShutdown.cancel();
            }
            if (gShutdownTimer == null) {
                gShutdownTimer = new Timer("Pending shutdown", true);
            }
            gPendingShutdown = task;
            // Minutes to milliseconds in long arithmetic, so large timeouts cannot overflow an
            // int: 5 minutes is 300000 ms.
            gShutdownTimer.schedule(task, minutes * 60000L);
        }
    }

    /** Cancels a shutdown or restart that waits for its timeout; canceled says whether one did. */
    public static final void cancelPendingShutdown(IData pipeline) throws ServiceException
    {
        boolean canceled = false;
        synchronized (admin.class) {
            if (gPendingShutdown != null) {
                // cancel gives false once the task has started, so canceled says whether it was
                // stopped in time.
                canceled = gPendingShutdown.cancel();
                gPendingShutdown = null;
            }
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "canceled", String.valueOf(canceled));
        c.destroy();
    }

    /** Sets the server settings given (the watt. properties of the pipeline) and saves them. */
    public static final void setSettings(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        while (c.next()) {
            // Only keys starting with watt. are set, each stored as its value's toString; other
            // pipeline entries are ignored.
            if (c.getKey().startsWith("watt.") && c.getValue() != null) {
                Config.setProperty(c.getKey(), c.getValue().toString());
            }
        }
        c.destroy();
        save();
    }

    /**
     * Makes the extended settings named in the pipeline (each with the value on) those shown
     * (watt.server.extendedSettingsList) and saves them.
     */
    public static final void setExtendedSettingsVisible(IData pipeline) throws ServiceException
    {
        StringBuffer list = new StringBuffer();
        IDataCursor c = pipeline.getCursor();
        while (c.next()) {
            // Only values exactly equal to on count. They are joined by semicolons, so keys a and
            // b give "a;b"; with none, the list becomes empty.
            if ("on".equals(c.getValue())) {
                list.append(list.length() > 0 ? ";" : "").append(c.getKey());
            }
        }
        c.destroy();
        Config.setProperty("watt.server.extendedSettingsList", list.toString());
        save();
    }

    private static void save() throws ServiceException
    {
        try {
            // Settings are already changed in memory when this runs; an IOException is reported as
            // a ServiceException.
            Server.saveConfiguration();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The server's diagnostic data (configuration, runtime state and logs, the logs up to
     * maxLogSize bytes each): a zip in the log directory, which the HTTP invoke answers with.
     */
    public static final void getDiagnosticData(IData pipeline) throws ServiceException
    {
        DataCollector.getDiagnosticData(pipeline);
    }
}
