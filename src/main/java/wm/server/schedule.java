package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The services of the folder wm.server.schedule: the user tasks of the scheduler.
 */
public final class schedule
{
    /**
     * The user tasks: one-time and simple repeating ones under tasks, complex ones under extTasks,
     * each with its oid, service (name), runAsUser (under custom), execState (ready, running or
     * suspended), interval and msDelta (ms to its next run), and its last error.
     */
    public static final void getUserTaskList(IData pipeline) throws ServiceException
    {
        List<IData> tasks = new ArrayList<IData>();
        List<IData> extTasks = new ArrayList<IData>();
        try {
            ScheduledTask[] all = ScheduleManager.getTasks(false);
            // One "now" for all tasks, so their msDelta values are measured from the same moment.
            long now = System.currentTimeMillis();
            for (int i = 0; all != null && i < all.length; i++) {
                ScheduledTask t = all[i];
                IData d = IDataFactory.create();
                IDataCursor dc = d.getCursor();
                IDataUtil.put(dc, "oid", t.getUUID());
                IDataUtil.put(dc, "name", t.getService());
                IData custom = IDataFactory.create();
                IDataCursor cc = custom.getCursor();
                IDataUtil.put(cc, "runAsUser", t.getUser());
                cc.destroy();
                IDataUtil.put(dc, "custom", custom);
                int state = t.getState();
                // Any state other than suspended or running is reported as ready.
                IDataUtil.put(dc, "execState", state == ScheduledTask.STATE_SUSPENDED ? "suspended"
                        : state == ScheduledTask.STATE_RUNNING ? "running" : "ready");
                IDataUtil.put(dc, "interval", Long.toString(t.getInterval()));
                // Negative when the next run time has already passed.
                IDataUtil.put(dc, "msDelta", Long.toString(t.getNextRun() - now));
                IDataUtil.put(dc, "lastError", t.getLastError());
                dc.destroy();
                (t.getType() == ScheduledTask.TYPE_COMPLEX ? extTasks : tasks).add(d);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "tasks", tasks.toArray(new IData[tasks.size()]));
        IDataUtil.put(c, "extTasks", extTasks.toArray(new IData[extTasks.size()]));
        c.destroy();
    }

    /** validOid: whether the user task oid exists. */
    public static final void getUserTask(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        try {
            String oid = IDataUtil.getString(c, "oid");
            // Only an exact match of the oid counts; a missing oid gives false.
            IDataUtil.put(c, "validOid", String.valueOf(Arrays.asList(ScheduleManager.getTaskIDs(false, false)).contains(oid)));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Adds a user task (its id taskID when given): service, target, runAsUser, description,
     * lateness (ms), latenessAction, inputs and doNotOverlap; type once (date, time), repeat
     * (start-date, start-time, end-date, end-time, interval in seconds) or complex (the start and
     * end, and the minutes, hours, months, days of the month and of the week it runs on: minList,
     * hourList, monthList, mo_dayList, wk_dayList). Dates are yyyy/MM/dd, times HH:mm:ss.
     */
    public static final void addUserTask(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String id = IDataUtil.getString(c, "taskID");
        c.destroy();
        // Without taskID the scheduler makes a new id.
        setUserTask(pipeline, id == null ? ScheduledTask.getNextUUID() : id, false);
    }

    /** Changes the user task oid, given as for addUserTask. */
    public static final void updateUserTask(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String oid = IDataUtil.getString(c, "oid");
        c.destroy();
        setUserTask(pipeline, oid, true);
    }

    /** Suspends the user task oid; taskSuspended says whether it was running or ready. */
    public static final void suspendUserTask(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        try {
            IDataUtil.put(c, "taskSuspended", String.valueOf(ScheduleManager.suspendTask(IDataUtil.getString(c, "oid"))));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Resumes the suspended user task oid. */
    public static final void wakeupUserTask(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        try {
            ScheduleManager.resumeTask(IDataUtil.getString(c, "oid"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    private static void setUserTask(IData pipeline, String id, boolean update) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        try {
            String type = IDataUtil.getString(c, "type");
            String svc = IDataUtil.getString(c, "service");
            String target = IDataUtil.getNonEmptyString(c, "target");
            if (target == null) {
                // A missing or empty target means any target.
                target = ScheduledTask.TARGET_ANY;
            }
            String user = IDataUtil.getString(c, "runAsUser");
            String desc = IDataUtil.getString(c, "description");
            // lateness defaults to 0 and latenessAction to LATENESS_ORIGINAL when not given.
            long lateness = IDataUtil.getLong(c, "lateness", 0L);
            int latenessAction = IDataUtil.getInt(c, "latenessAction", ScheduledTask.LATENESS_ORIGINAL);
            IData inputs = IDataUtil.getIData(c, "inputs");
            boolean runFromEnd = IDataUtil.getBoolean(c, "doNotOverlap", false);
            if ("once".equals(type)) {
                // A one-time task without a date runs at the current time.
                long time = time(c, "date", "time", System.currentTimeMillis());
                if (update) {
                    // The add and update calls take id in different places; each argument order
                    // matches its own method.
                    ScheduleManager.updateOneTimeTask(id, desc, svc, target, user, lateness, latenessAction, time, inputs,
                        false, null, false);
                } else {
                    ScheduleManager.addOneTimeTask(desc, svc, target, user, lateness, latenessAction, time, inputs,
                        false, null, false, id);
                }
                return;
            }
            // Without a start date the task starts now; without an end date, 0 is passed as end.
            long start = time(c, "start-date", "start-time", System.currentTimeMillis());
            long end = time(c, "end-date", "end-time", 0L);
            if ("repeat".equals(type)) {
                // interval is given in seconds and the scheduler takes milliseconds: 90 becomes
                // 90000.
                long interval = IDataUtil.getLong(c, "interval", 0L) * 1000L;
                if (update) {
                    ScheduleManager.updateRepeatingTask(id, desc, svc, target, user, lateness, latenessAction, interval,
                        runFromEnd, start, end, inputs, false, null, false);
                } else {
                    ScheduleManager.addRepeatingTask(desc, svc, target, user, lateness, latenessAction, interval,
                        runFromEnd, start, end, inputs, false, null, id, false);
                }
            } else if ("complex".equals(type)) {
                long minutes = mask(c, "minList");
                // hourList, mo_dayList, wk_dayList and monthList are cast to int, so only bit
                // positions 0 to 31 survive. Minutes 0 to 59 need the full long.
                int hours = (int) mask(c, "hourList");
                int days = (int) mask(c, "mo_dayList");
                int weekDays = (int) mask(c, "wk_dayList");
                int months = (int) mask(c, "monthList");
                if (update) {
                    ScheduleManager.updateComplexTask(id, desc, svc, target, user, lateness, latenessAction, minutes,
                        hours, days, weekDays, months, runFromEnd, start, end, inputs, false, null, false);
                } else {
                    ScheduleManager.addComplexTask(desc, svc, target, user, lateness, latenessAction, minutes, hours,
                        days, weekDays, months, runFromEnd, start, end, inputs, false, null, false, id);
                }
            } else {
                throw new ServiceException("type must be once, repeat or complex: " + type);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** The time of a date (yyyy/MM/dd) and a time (HH:mm:ss, else midnight), or dflt without a date. */
    private static long time(IDataCursor c, String dateKey, String timeKey, long dflt) throws ParseException
    {
        String date = IDataUtil.getNonEmptyString(c, dateKey);
        if (date == null) {
            return dflt;
        }
        String time = IDataUtil.getNonEmptyString(c, timeKey);
        // SimpleDateFormat parses in the JVM's default time zone. A date without a time means
        // midnight of that day.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date + " " + (time == null ? "00:00:00" : time)).getTime();
    }

    /** The bits of the numbers listed. */
    private static long mask(IDataCursor c, String key)
    {
        String[] list = IDataUtil.getStringArray(c, key);
        long mask = 0L;
        for (int i = 0; list != null && i < list.length; i++) {
            // Each listed number sets the bit at that position: minList 0, 15, 30 gives 1 + 32768
            // + 1073741824 = 1073774593. An entry that is not a number throws
            // NumberFormatException.
            mask |= 1L << Integer.parseInt(list[i].trim());
        }
        return mask;
    }
}
