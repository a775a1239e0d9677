package com.wm.app.b2b.server.scheduler;

import com.wm.util.Values;

/**
 * Conversions of scheduled tasks.
 */
public class ScheduleUtil {

    /**
     * A task as values: its id (oid), service, target, run-as user, description, lateness, state,
     * inputs, and its time: type "once", "repeat" or "complex" with startDate and endDate (ms, -1
     * when open), interval (ms), doNotOverlap, and for a complex task its minute, hour, month,
     * day-of-month and day-of-week masks.
     */
    public static Values task2values(ScheduledTask task) {
        // Keys are always written, even when the getter returns null, except "inputs", which is
        // left out entirely when the task has none.
        Values v = new Values();
        v.put("oid", task.getUUID());
        v.put("service", task.getService());
        v.put("target", task.getTarget());
        v.put("runAsUser", task.getUser());
        v.put("description", task.getDescription());
        v.put("lateness", task.getLateness());
        v.put("latenessAction", task.getLatenessAction());
        v.put("state", task.getState());
        if (task.getInputs() != null) {
            v.put("inputs", task.getInputs());
        }
        int type = task.getType();
        // Any type other than one-time or simple is reported as "complex".
        v.put("type", (type == ScheduledTask.TYPE_ONETIME) ? "once"
                : (type == ScheduledTask.TYPE_SIMPLE) ? "repeat" : "complex");
        v.put("startDate", task.getStart());
        v.put("endDate", task.getEnd());
        v.put("interval", task.getInterval());
        // Written as the string "true" or "false", not as a Boolean.
        v.put("doNotOverlap", String.valueOf(task.getRunFromEnd()));
        // Masks are present only for complex tasks, so readers of "once" or "repeat" tasks must
        // not expect them.
        if (type == ScheduledTask.TYPE_COMPLEX) {
            v.put("minuteMask", task.getMinuteMask());
            // Widened to long so these masks are stored as Long values.
            v.put("hourMask", (long) task.getHourMask());
            v.put("monthMask", (long) task.getMonthMask());
            v.put("dayOfMonthMask", (long) task.getDayMask());
            v.put("dayOfWeekMask", (long) task.getWeekDayMask());
        }
        return v;
    }
}
