package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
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
                IDataUtil.put(dc, "execState", state == ScheduledTask.STATE_SUSPENDED ? "suspended"
                        : state == ScheduledTask.STATE_RUNNING ? "running" : "ready");
                IDataUtil.put(dc, "interval", Long.toString(t.getInterval()));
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
}
