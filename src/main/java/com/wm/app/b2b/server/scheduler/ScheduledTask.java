package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.text.UUID;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class that represents a persisted scheduler task.
 * Also contains utility methods to help calculate the next execution time.
 */
public class ScheduledTask {

    /* Constants */

    /** The task is to be run on this machine only (no clustering). */
    public static final String TARGET_ALL = "$all";

    /** The task is to be run on any machine in the cluster. */
    public static final String TARGET_ANY = "$any";

    /** Constant indicating that if this scheduled task is "late", all of the instances that are "late" are to be run. */
    public static final int LATENESS_ORIGINAL = 0;

    /** Constant indicating that if this scheduled task is "late", it is to be run only once as soon as possible. */
    public static final int LATENESS_NOW      = 1;

    /** Constant indicating that if this scheduled task is "late", it is to be suspended. */
    public static final int LATENESS_SUSPEND  = 2;

    /** Constant indicating that the task is ready to be run. */
    public static final int STATE_READY = 0;

    /** Constant indicating that the task is running. */
    public static final int STATE_RUNNING = 1;

    /** Constant indicating that the task is suspended. */
    public static final int STATE_SUSPENDED = 2;

    /** Constant indicating that the task has been deleted. */
    public static final int STATE_DELETED = 3;

    /** Constant indicating that scheduled task is a one-time task. */
    public static final int TYPE_ONETIME = 0;

    /** Constant indicating that scheduled task is of the simple 'interval' type of recurrence. */
    public static final int TYPE_SIMPLE  = 1;

    /** Constant indicating that scheduled task is of the complex cron-like recurrence. */
    public static final int TYPE_COMPLEX = 2;

    /**
     * The delimiter used to separate individual pinned nodes from each other
     * in the string which is returned by <code>getPinnedNodesAsString()</code> method.
     */
    public static final String	PINNED_NODES_DELIM = ";";

    /* Instance */

    /** UUID of the task */
    private String   gUUID;

    /** Description of the task */
    private String   gDescription;

    /** Service called on execution */
    private String   gService;

    /** The target for the scheduled task (e.g. TARGET_ALL or TARGET_ANY). */
    private String   gTarget;

    /** The username to "run as" (null = default, current user). */
    private String   gUser;

    /** The actual "timer". */
    private BaseTime gTime;

    /** The state of the scheduled task. */
    private int      gState;

    /** If the task is running on the scheduler we store where. */
    private String   gRunningOn;

    /** If the task has a reference (for remote, ...), it's stored here. */
    private String   gUUIDref;

    /** Tolerable 'lateness' for running the task (allowance, in ms). */
    private long     gLateness;

    /** If task is "late", this tells what to do - one of the LATENESS_* constants above. */
    private int      gLatenessAction;

    /**
     * The list of pinned nodes for a task with target TARGET_ANY.
     */
    private String[] gPinnedNodes;

    /**
     * This attribute indicates if this task could be pinned to a node or not.
     * It can only be set for tasks with target TARGET_ANY.
     */
    private boolean gPinnable;

    /**
     * The last error that was encountered on the previous execution
     * (if error occurred).  Note: only available while in memory.
     */
    private String   gLastError     = null;

    /** If available, contains the stack trace from the 'lastError'. */
    private String   gLastStackTrace = null;

    /** Inputs to be initially passed to the service when run. */
    private IData gInputs = null;

    /**
     * Flag set to true to indicate the task was created via an internal method call (such as
     * when a sub-tenant is created) and not through the UI. Internal tasks can be edited, deleted,
     * etc. by internal callers but cannot be modified through the UI and will not be exported.
     */
    private boolean gInternalTask;

    /**
     * Helper method that generates a UUID value for use in a task.
     * @return the generated UUID value.
     */
    public static String getNextUUID() {
        return UUID.generateFormatted();
    }

    /**
     * Constructor for the ScheduledTask.  Initializes a class for storing and calculating.
     * Initially it is in READY mode.  You must pass it a BaseTime derivative before being
     * able to calculate the next run time.
     *
     * @param desc    Description.
     * @param svc     Service to run.
     * @param target  Target.
     * @param user    User that it runs as.
     * @param lateness Tolerable lateness allowed (in ms).
     * @param latenessAction  What to do if task is late - LATENESS_NOW, LATENESS_ORIGINAL, or LATENESS_SUSPEND.
     */
    public ScheduledTask(String desc, String svc, String target, String user, long lateness, int latenessAction) {
        update(desc, svc, target, user, lateness, latenessAction);
    }

    /**
     * Updates the settings of the ScheduledTask.
     *
     * @param desc    Description.
     * @param svc     Service to run.
     * @param target  Target.
     * @param user    User that it runs as.
     * @param lateness Tolerable lateness allowed (in ms).
     * @param latenessAction  What to do if task is late - LATENESS_NOW, LATENESS_ORIGINAL, or LATENESS_SUSPEND.
     */
    public void update(String desc, String svc, String target, String user, long lateness, int latenessAction) {
        gService = svc;
        gDescription = desc;
        gTarget = target;
        gUser = user;
        gLateness = lateness;
        gLatenessAction = latenessAction;
    }

    /**
     * This class is used to hold the scheduled info (start, end time, etc) in a
     * protocol-independent manner.  This way, the rest of the code can stay the same even
     * if the scheduling representation changes.
     */
    private static abstract class BaseTime {
        /** A constant that tells what type we are (TYPE_SIMPLE, TYPE_COMPLEX, ...). */
        int gType;
        /** The start time (inclusive). */
        long gStart;
        /** The end time (exclusive). */
        long gEnd;
        /** The next run time. */
        long gNextRun;

        /** Default constructor. */
        BaseTime() {}

        /**
         * Method that calculates the next run time (and sets it in the class).
         * @throws ServiceException if unable to calculate next time.
         */
        public abstract void calcNextTime() throws ServiceException;

        /**
         * Method that returns the calculated next run time (set by calcNextTime()).
         * @return the next run time (in ms).
         */
        public long getNextRun() { return gNextRun; }

        /**
         * Method that returns the start time.
         * @return the start time (in ms).
         */
        public long getStart()   { return gStart;   }

        /**
         * Method that returns the end time.
         * @return the end time (in ms).
         */
        public long getEnd()     { return gEnd;     }

        /**
         * Method that returns the type (simple or complex).
         * @return TYPE_SIMPLE or TYPE_COMPLEX.
         */
        public int getType()     { return gType;    }

        /**
         * Method that returns whether the scheduled task has expired.
         * @return  true if expired, false otherwise.
         */
        public boolean isExpired() {
            /* An end time of 0 (or less) means the task never ends */
            return (gNextRun < 0 || (gEnd > 0 && (gNextRun >= gEnd || System.currentTimeMillis() > gEnd)));
        }

        /**
         * Method that returns whether the task is ready to be run.
         * @return true if ready, false otherwise.
         */
        public boolean isReady() { return gStart <= gNextRun && !isExpired(); }
    }

    /**
     * Class that contains methods to represent a onetime task execution.
     */
    static public final class OneTime extends BaseTime {
        /**
         * Constructor, initialized gStart, gNextRun, gType, and gEnd (set to -1);
         * @param  theTime  The time to execute the task
         */
        public OneTime(long theTime) {
            this(theTime, theTime);
        }

        public OneTime(long theTime, long nextrun) {
            super();
            gStart = theTime;
            gEnd = -1;
            gNextRun = nextrun;
            gType = TYPE_ONETIME;
        }

        /**
         * Sets gNextRun to -1 if the single 'run' time has passed; otherwise leaves it alone.
         */
        public void calcNextTime() {
            // Once the single run time has passed, gNextRun becomes -1, which isExpired treats as
            // expired, and updateNextRun's loop stops on a non-positive value.
            if ( gStart < System.currentTimeMillis() )
                gNextRun = -1;
        }
    }

    /**
     * Class that contains methods to represent a simple recurrent task execution.
     */
    static public final class Simple extends BaseTime {
        /** The interval for the task (in ms). */
        long interval;
        /** If true, the next run is the current time + interval;
            otherwise it is the last scheduled run + interval.
        */
        boolean runFromEnd;

        /**
         * Constructor.  Initializes the timer with a start, end, and next run time.
         * The next run time should be within the start and end (if end time specified).
         * @param interval the interval for the task (in ms).
         * @param runFromEnd indicates if the next run should be the current time + interval
         *   (set to "true"), otherwise it is the last scheduled run + interval
         *   (set to "false").
         * @param start the start time.
         * @param end the end time.
         */
        public Simple(long interval, boolean runFromEnd, long start, long end) {
            super();
            this.interval = interval;
            this.runFromEnd = runFromEnd;
            gStart = start;
            gEnd = end;
            gNextRun = start;
            gType = TYPE_SIMPLE;
        }

        /**
         * Method that calculates the next run time (sets gNextRun).
         * The next run time is based off of whether we scheduled from the current time
         * or the last run.
         */
        public void calcNextTime() {
            // With runFromEnd, the interval counts from the moment of calculation, so missed runs
            // are not replayed. Otherwise it steps from the last scheduled slot; updateNextRun
            // repeats the step until a future time is reached.
            if ( runFromEnd )
                gNextRun = System.currentTimeMillis()+interval;
            else
                gNextRun += interval;
        }

    }

    /**
     * Class that contains methods to represent a cron-like task execution.
     *
     * @see java.util.Calendar
     */
    static public final class Mask extends BaseTime {
        /** A Calendar object with specific method calls to calculate the "next" cron date */
        private Calendar cal = Calendar.getInstance();

        /** Bit mask for allowed minutes (0-59) */
        long minuteMask;
        /** Bit mask for allowed hours (0-23) */
        int  hourMask;
        /** Bit mask for allowed days of month (1-31) */
        int  dayOfMonthMask;
        /** Bit mask for allowed months (1-12) */
        int  monthMask;
        /** Bit mask for allowed days of week (1-7) */
        int  dayOfWeekMask;
        /** Whether the task is scheduled from the end of the previous run;
            not used when calculating cron times.
        */
        boolean runFromEnd;

        /**
         * Creates a new cron-like execution.
         * @param minuteMask minute mask (0-59)
         * @param hourMask hour mask (0-23)
         * @param dayOfMonthMask day of month mask (1-31)
         * @param dayOfWeekMask day of week mask (1-7)
         * @param monthMask month mask (1-12)
         * @param runFromEnd whether the task is scheduled from the end of the previous run.
         * @param start the start time in ms.
         * @param end the end time in ms.
         * @throws ServiceException if unable to calculate the next cron date/time.
         */
        public Mask(long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask,
                boolean runFromEnd, long start, long end) throws ServiceException {
            super();
            this.minuteMask     = minuteMask;
            this.hourMask       = hourMask;
            this.dayOfMonthMask = dayOfMonthMask;
            this.dayOfWeekMask  = dayOfWeekMask;
            this.monthMask      = monthMask;
            this.runFromEnd     = runFromEnd;
            gStart       = start;
            gEnd         = end;
            long now = System.currentTimeMillis();
            // The search begins no earlier than now, so a start in the past never yields runs that
            // are already due.
            gNextRun     = (start < now ? now : start);
            gType        = TYPE_COMPLEX;
            /* For finding the earliest day */
            lowDay = lowbit(dayOfMonthMask) + 1;
            /* For finding the earliest hour of the day */
            lowHour = lowbit(hourMask);
            /* For finding the earliest minute of the hour */
            lowMin = lowbit(minuteMask);
            // Strict mode makes impossible field values, such as day 31 in a 30-day month,
            // raise IllegalArgumentException on the next read instead of rolling into the
            // following month, so the reset to lowDay is capped at the month's length; the catch
            // below turns any such exception into a ServiceException.
            cal.setLenient(false);
            // A start time already reached means gNextRun holds the current time, so the search
            // begins one minute later; a future start is itself a candidate and is only moved
            // forward if the masks reject it.
            if ( start <= now )
                getValidTime(true);
            else
                getValidTime(false);
        }

        /* Used to provide the most accurate initial time offsets. */
        static final int minMonth = java.util.Calendar.getInstance().getMinimum(java.util.Calendar.MONTH);
        static final int minDoW   = java.util.Calendar.getInstance().getMinimum(java.util.Calendar.DAY_OF_WEEK);
        static final int minDoM   = java.util.Calendar.getInstance().getMinimum(java.util.Calendar.DAY_OF_MONTH);
        static final int minHour  = java.util.Calendar.getInstance().getMinimum(java.util.Calendar.HOUR_OF_DAY);
        static final int minMin   = java.util.Calendar.getInstance().getMinimum(java.util.Calendar.MINUTE);      

        /** The earliest day of the month recorded in the mask */
        int lowDay;
        /** The earliest hour of the day recorded in the mask */
        int lowHour;
        /** The earliest minute of the hour recorded in the mask */
        int lowMin;

        /**
         * Method that calculates the next run time for the cron-like execution
         * (sets gNextRun).
         * @throws ServiceException if the next time cannot be found.
         */
        public void calcNextTime() throws ServiceException {
            getValidTime(true);
        }

        /* Used to increment to the next valid time given a mask of allowed elements */
        private void getValidTime(boolean next) throws ServiceException {
            try {
              cal.setTimeInMillis(gNextRun);
              cal.set(Calendar.SECOND,0);
              cal.set(Calendar.MILLISECOND,0);
              if ( next ) {
                /* Run the next cron time */
                cal.add(Calendar.MINUTE, 1);
              }

              // Give up after searching 12 years ahead so that masks which never match can't loop forever.
              int bailoutyear = cal.get(Calendar.YEAR) + 12;

              while ( true ) {
                // A year counter ends the search for masks that never match, such as February 30,
                // instead of looping forever.
                if ( cal.get(Calendar.YEAR) >= bailoutyear ) {
                  ScheduleManager.debug("ScheduledTask$Mask.getValidTime(): couldn't find a valid date searching 12 years in the future (so bailing out)");
                  throw new ServiceException("Invalid date/time");
                }

                /* Find the next valid month */
                int t = cal.get(Calendar.MONTH);
                // Calendar months count from minMonth (0 for January), so bit 0 of monthMask
                // stands for January; an all-zero mask matches every month.
                while ( !matches(cal.get(Calendar.MONTH)-minMonth, monthMask) )
                  cal.add(Calendar.MONTH, 1);

                /* Is this a new month?  Yes, reset to the earliest day, hour and minute */
                if ( cal.get(Calendar.MONTH) != t ) {
                  // A new month begins at the lowest allowed day, hour and minute, because any
                  // earlier time would already have been passed over. lowDay is the low bit index
                  // plus one, since day-of-month bit 0 stands for day 1.
                  cal.set(Calendar.DAY_OF_MONTH, Math.min(lowDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                  cal.set(Calendar.HOUR_OF_DAY, lowHour);
                  cal.set(Calendar.MINUTE, lowMin);
                }

                /* Find the next valid day of the month */
                t = cal.get(Calendar.MONTH);
                int r = cal.get(Calendar.DAY_OF_MONTH);

                /* Match both the day-of-week and day-of-month flags */
                while ( !matches(cal.get(Calendar.DAY_OF_WEEK)-minDoW, dayOfWeekMask) ||
                        !matches(cal.get(Calendar.DAY_OF_MONTH)-minDoM, dayOfMonthMask) )
                  cal.add(Calendar.DAY_OF_MONTH, 1);

                /* Was this a new month?  Yes, reset hour/minute and recheck the month */
                if ( cal.get(Calendar.MONTH) != t ) {
                  cal.set(Calendar.HOUR_OF_DAY, lowHour);
                  cal.set(Calendar.MINUTE, lowMin);
                  // Stepping days may have crossed into a month that monthMask rejects, so the
                  // whole search restarts from the month step.
                  continue;
                }

                /* Was this a new day?  Yes, reset hour/minute */
                if ( cal.get(Calendar.DAY_OF_MONTH) != r ) {
                  // A later day starts from its earliest allowed hour and minute; the same day
                  // keeps the current time so that no earlier slot is chosen.
                  cal.set(Calendar.HOUR_OF_DAY, lowHour);
                  cal.set(Calendar.MINUTE, lowMin);
                }

                /* Find the next valid hour of the day */
                t = cal.get(Calendar.DAY_OF_MONTH);
                r = cal.get(Calendar.HOUR_OF_DAY);
                // This step can roll past 23 into the next day; the day check that follows catches
                // the rollover.
                while ( !matches(cal.get(Calendar.HOUR_OF_DAY)-minHour, hourMask) )
                  cal.add(Calendar.HOUR_OF_DAY, 1);

                /* Is this a new day?  Yes, reset minutes */
                if ( cal.get(Calendar.DAY_OF_MONTH) != t ) {
                  cal.set(Calendar.MINUTE, lowMin);
                  // A rollover into the next day must be checked again against the month, weekday
                  // and day masks, so the loop restarts.
                  continue;
                }

                /* Find the next valid minute of the hour */
                if ( cal.get(Calendar.HOUR_OF_DAY) != r ) {
                  // Only a different hour resets the minute; within the same hour the search
                  // continues from the current minute, which holds the one-minute step added for a
                  // next run.
                  cal.set(Calendar.MINUTE, lowMin);
                }
                t = cal.get(Calendar.HOUR_OF_DAY);
                // Minute bits 0 to 59 need a 64-bit mask, which is why minuteMask is a long while
                // the other masks are ints. For example, minutes 0 and 30 give mask
                // (1L<<0)|(1L<<30).
                while ( !matches(cal.get(Calendar.MINUTE)-minMin, minuteMask) )
                  cal.add(Calendar.MINUTE, 1);

                /* Is this a new hour?  Yes, restart the loop to recalc month/dayofweek/dayofmonth */
                if ( cal.get(Calendar.HOUR_OF_DAY) != t )
                  continue;
                break;
              }

              /* Set the next run */
              gNextRun = cal.getTimeInMillis();
            } catch (IllegalArgumentException il) {
              Server.logError(il);
              throw new ServiceException("Invalid date/time");
            }
        }

        /** Returns the next run time (in ms) */
        public long getNextRun() { return gNextRun; }

        /*
         * Tests to see if the bit i is turned on in mask.
         * Used to determine if we have a valid time.
         */
        private static boolean matches(int i, long mask) {
            // A mask of 0 means no restriction, so every value matches.
            return mask == 0 || (((mask >> i) & 0x1) == 0x1);
        }

        /* Finds the rightmost bit that is set (used to get the earliest time) */
        private static int lowbit(long mask) {
            // Returns the index of the lowest set bit, or 0 for an empty mask. For example,
            // hourMask 0b1100 gives 2, meaning 02:00 is the earliest hour.
            int i=0;
            while ( mask != 0 ) {
                if ( (mask & 0x1) == 0x1 )
                    return i;
                i++;
                mask >>= 1;
            }
            return 0;
        }

        /* Calculates the mask for an integer array.
           Used mainly to create the masks given a set of values. */
        private static long maskFromArray(int [] vals) {
            long l = 0;
            for (int i=0; i<vals.length; i++) {
                // Each value becomes one bit position, so it must lie between 0 and 63 to fit a
                // long; duplicate values have no further effect.
                l |= ((long)1<<vals[i]);
            }
            return l;
        }
    }

    /**
     * Sets the next run.
     * @param l the next run time in ms.
     */
    public void setNextRun(long l) {
        // With no schedule attached, the call does nothing.
        if ( gTime != null )
            gTime.gNextRun = l;
    }

    /**
     * Method that returns the UUID of the task.
     * @return the UUID of the task.
     */
    public String getUUID() { return gUUID;  }

    /**
     * Assigns a newly generated UUID to the task.
     * @return the assigned UUID.
     */
    public String setUUID() {
        return setUUID(null);
    }

    /**
     * Sets the UUID of the task.
     * @param uuid The unique id that identifies the scheduled task.  Null = generate.
     * @return the UUID passed in or the assigned one if null.
     */
    public String setUUID(String uuid) {
        if ( uuid == null )
            gUUID = getNextUUID();
        else
            gUUID = uuid;
        return gUUID;
    }

    /**
     * Method that returns the description.
     * @return the description.
     */
    public String getDescription() { return gDescription;  }

    /**
     * Method that returns the service.
     * @return the name of the service.
     */
    public String getService() { return gService; }

    /**
     * Method that returns the target.
     * @return the target.
     */
    public String getTarget() { return gTarget;  }

    /**
     * Method that returns the user to run as.
     * @return the user to run as.
     */
    public String getUser() { return gUser;  }

    /**
     * Method that returns the state of the task.
     * @return the state of the task (STATE_READY, STATE_RUNNING, STATE_SUSPENDED, or STATE_DELETED).
     */
    public int getState() { return gState;   }

    /**
     * Method that returns the name of the node that the task is/was running on.
     * @return the name of the node that the task is/was running on (null if not started or aborted).
     */
    public String getRunningOn() { return gRunningOn; }

    /**
     * Method that returns the optional UUID reference.
     * This can be used for remote tasks, etc.
     * @return the optional UUID reference.
     */
    public String getUUIDRef() {
        if ( gUUIDref != null ) return gUUIDref.trim();
        else                    return null;
    }

    /**
     * Method that returns the lateness (int ms) that the scheduled service is allowed to be before failing.
     * @return the lateness (in ms) that the scheduled service is allowed to be before failing.
     */
    public long getLateness() { return gLateness; }

    /**
     * Method that returns the lateness action - one of LATENESS_ORIGINAL, LATENESS_NOW, or LATENESS_SUSPEND.
     * @return LATENESS_ORIGINAL, LATENESS_NOW, or LATENESS_SUSPEND.
     */
    public int getLatenessAction() { return gLatenessAction; }

    /**
     * Method that returns the class of scheduled task - one of TYPE_ONETIME, TYPE_SIMPLE, or TYPE_COMPLEX.
     * @return TYPE_ONETIME, TYPE_SIMPLE, or TYPE_COMPLEX.
     */
    public int getType() {
        // A task with no schedule reports TYPE_ONETIME.
        if ( gTime == null ) return TYPE_ONETIME;
        else                 return gTime.getType();
    }

    /*
     * It gets the BaseTime instance associated with this ScheduledTask.
     * This method does not return a clone and hence should me used with some care. Proper knowledge
     * of BaseTime (nested class of this ScheduledTask class) class hierarchy is recommended
     * before using the return value from this method.
     */
    public BaseTime getTime() {
        return gTime;
    }

    /*
     * It gets all nodes pinned to the 'this' ScheduledTask.
     * Note that the array being returned is not a copy of attribute 'gPinnedNodes'
     * and hence care should be taken while using this copy. Any change made
     * to this array returned will also affect the original copy.
     *
     * @return	It returns all pinned nodes for the 'this' ScheduledTask. If no specific
     *			node has been pinned to this node yet, then null is returned.
     */
    public String[] getPinnedNodes() {
        return gPinnedNodes;
    }

    /**
     * Get the pinned nodes properly formatted as a single string.
     *
     * @return a string representation of the pinned nodes, or null if
     * there are no pinned nodes.
     */
    public String getPinnedNodesAsString() {
        String result = createPinnedNodesString(gPinnedNodes);
        return result;
    }

    /**
     * Method that calculates the next run time.
     * This method is used when the object is created so that it can
     * calculate the first run time and when the scheduler fires it
     * to calculate the next time (if there is one).
     *
     * @return  The next calculated runtime (in millisecs).
     * @throws  ServiceException if the calculation fails (such as months 2/31
     *              for the cron-like time).
     */
    public long updateNextRun() throws ServiceException {
        if ( gTime == null )  return 0;

        // A next run that is still in the future is returned unchanged, so calling this repeatedly
        // does not advance the schedule.
        if(gTime.getNextRun() > System.currentTimeMillis()) {
          return(gTime.getNextRun());
        }

        // if stored next run time is in the past, then recalculate until time is in the future
        do {
          // Keeps stepping until the time is in the future or non-positive. For example, a Simple
          // task with a 60000 ms interval that is 5 minutes behind steps five or six times. A Mask
          // task that cannot find a time throws out of this loop.
          gTime.calcNextTime();
        } while (gTime.getNextRun() > 0 && gTime.getNextRun() <= System.currentTimeMillis());
      return (gTime.getNextRun());
    }

    /**
     * Method that returns the next run time in ms (0 = invalid, < 0 = expired).
     * Note: call updateNextRun() because it really does the calculation.
     * @return  The next calculated runtime (in millisecs).
     */
    public long getNextRun() {
        if ( gTime == null )  return 0;
        else                  return gTime.getNextRun();
    }

    /**
     * Method that returns whether the next time is based off of the current
     * time or the last (if simple type).
     *
     * @return true if calculating using the current time, false if using last time.
     */
    public boolean getRunFromEnd() {
        if ( gTime == null )  return false;
        else {
            switch (getType()) {
            case TYPE_SIMPLE:
                // A type of TYPE_SIMPLE or TYPE_COMPLEX decides which subclass the cast expects; a
                // OneTime schedule falls through to false.
                return ((Simple)gTime).runFromEnd;
            case TYPE_COMPLEX:
                return ((Mask)gTime).runFromEnd;
            }
        }
        return false;
    }

    /**
     * Method that returns the start time in ms.
     * @return the start time in ms.
     */
    public long getStart()   {
        if ( gTime == null )  return 0;
        else                  return gTime.getStart();
    }

    /**
     * Method that returns the end time in ms (0 = no end, < 0 = invalid).
     * @return the end time in ms (0 = no end, < 0 = invalid).
     */
    public long getEnd() {
        if ( gTime == null )  return 0;
        else                  return gTime.getEnd();
    }

    /**
     * Method that returns whether the task has expired (no more runs).
     * @return true if expired (no more runs), false otherwise.
     */
    public boolean isExpired() {
        if ( gTime == null )  return false;
        else                  return gTime.isExpired();
    }

    /**
     * Method that returns whether the task is ready to run.
     * @return true if ready to run, false otherwise.
     */
    public boolean isReady()  {
        if ( gTime == null )  return false;
        else                  return gTime.isReady();
    }

    /**
     * Method that returns the interval that repeats the execution of the scheduled task.
     * Only valid for TYPE_SIMPLE tasks.
     * @return the interval for the scheduled task in millisecs (or 0 if invalid execution type).
     */
    public long getInterval() {
        if ( getType() != TYPE_SIMPLE ) return 0;
        // getType returns TYPE_ONETIME when gTime is null, so this cast only runs with gTime set.
        return ((Simple)gTime).interval;
    }

    /**
     * Method that returns the month mask (as bit fields) that specifies the months to run.
     * Only valid for TYPE_COMPLEX tasks.
     * @return the month mask (or 0 if invalid execution type).
     */
    public int getMonthMask() {
        if ( getType() != TYPE_COMPLEX ) return 0;
        if ( gTime == null ) return 0;
        return ((Mask)gTime).monthMask;
    }

    /**
     * Method that returns the weekday mask (as bit fields) that specifies the days of the week to run.
     * Only valid for TYPE_COMPLEX tasks.
     * @return the weekday mask (or 0 if invalid execution type).
     */
    public int getWeekDayMask() {
        if ( getType() != TYPE_COMPLEX ) return 0;
        if ( gTime == null ) return 0;
        return ((Mask)gTime).dayOfWeekMask;
    }

    /**
     * Method that returns the day mask (as bit fields) that specifies the days of the month to run.
     * Only valid for TYPE_COMPLEX tasks.
     * @return the day mask (or 0 if invalid execution type).
     */
    public int getDayMask() {
        if ( getType() != TYPE_COMPLEX ) return 0;
        if ( gTime == null ) return 0;
        return ((Mask)gTime).dayOfMonthMask;
    }

    /**
     * Method that returns the hour mask (as bit fields) that specifies the hours of the day to run.
     * Only valid for TYPE_COMPLEX tasks.
     * @return the hour mask (or 0 if invalid execution type).
     */
    public int getHourMask() {
        if ( getType() != TYPE_COMPLEX ) return 0;
        if ( gTime == null ) return 0;
        return ((Mask)gTime).hourMask;
    }

    /**
     * Method that returns the minute mask (as bit fields) that specifies the minutes within the hour to run.
     * Only valid for TYPE_COMPLEX tasks.
     * @return the minute mask (or 0 if invalid execution type).
     */
    public long getMinuteMask() {
        if ( getType() != TYPE_COMPLEX ) return 0;
        if ( gTime == null ) return 0;
        return ((Mask)gTime).minuteMask;
    }

    /**
     * Setter method that sets the state of the task.
     * @param newState the new state of the task (STATE_READY, STATE_RUNNING, STATE_SUSPENDED, or STATE_DELETED).
     */
    public void setState(int newState) { gState = newState; }

    /**
     * Setter method that sets the node that the task is/was running on.
     * @param newNode the name of the node that the task is/was running on (null if not started or aborted).
     */
    public void setRunningOn(String newNode) { gRunningOn = newNode; }

    /**
     * Setter method that sets the BaseTime instance associated
     * with this instance of ScheduledTask.
     *
     * @param baseTime the schedule of this task.
     */
    public void setTime(BaseTime baseTime) {
        gTime = baseTime;
    }

    /**
     * Set if this scheduled task is pinnable or not
     * @param pinnable true = this is a pinnable scheduled task, false = it is not
     */
    public void setPinnable(boolean pinnable) {
        // Pinning applies only to TARGET_ANY tasks; for any other target the call is silently
        // ignored.
        if(TARGET_ANY.equals(gTarget)) {
            gPinnable = pinnable;
        }
    }

    /**
     * Determine if this scheduled task is pinnable or not
     * @return true = this is a pinnable sheduled task, false = this is not a pinnable scheduled task
     */
    public boolean isPinnable() {
        return gPinnable;
    }

    /**
     * Set the nodes which are pinned to this scheduled task
     * @param pinnedNodesStr serialized list of nodes delimited using ';' character
     */
    public void setPinnedNodes(String pinnedNodesStr) {
        // There's no point in pinning if it is not a global task
        if(TARGET_ANY.equals(gTarget)) {
            // Collect the distinct, non-blank node names
            Set<String> pinnedNodes = new HashSet<String>();
            // Blank and repeated names are dropped, and the HashSet order is not kept. For
            // example, " a;;b;a" yields {a, b}, and a string with no usable names stores null.
            StringTokenizer pinnedNodesTokenizer = new StringTokenizer(pinnedNodesStr, PINNED_NODES_DELIM);
            while(pinnedNodesTokenizer.hasMoreTokens()) {
                String pinnedNode = pinnedNodesTokenizer.nextToken();
                String pinnedNodeTrimmed = pinnedNode.trim();

                if(pinnedNodeTrimmed.length() > 0) {
                    pinnedNodes.add(pinnedNodeTrimmed);
                }
            }

            String pinnedNodesArr[] = pinnedNodes.size() > 0 ? pinnedNodes.toArray(new String[pinnedNodes.size()]) : null;
            gPinnedNodes = pinnedNodesArr;
        }
    }

    /**
     * Set the nodes which are pinned to this scheduled task
     * @param pinnedNodes Array of pinned nodes.
     */
    public void setPinnedNodes(String pinnedNodes[]) {
        // There's no point in pinning if it is not a global task
        if(TARGET_ANY.equals(gTarget)) {
            gPinnedNodes = pinnedNodes;
        }
    }

    /**
     * Adds nodes which are pinned to this scheduled task to previously
     * pinned nodes.
     * @param additionalPinnedNodes Array of pinned nodes.
     */
    public void addPinnedNodes(String[] additionalPinnedNodes) {
        // There's no point in pinning if it is not a global task
        if(TARGET_ANY.equals(gTarget)) {
            if (gPinnedNodes == null) {
                // The caller's array is stored as given, with no copy or trimming; later merges go
                // through a set, so duplicates are removed and the order may change.
                gPinnedNodes = additionalPinnedNodes;
            } else {
                Set<String> pinnedNodes = new HashSet<String>();
                for (String originalPinnedNode : gPinnedNodes) {
                    pinnedNodes.add(originalPinnedNode);
                }

                for (String pinnedNode : additionalPinnedNodes) {
                    pinnedNodes.add(pinnedNode);
                }

                if (pinnedNodes.size() > 0) {
                    String newPinnedNodes[] = pinnedNodes.toArray(new String[pinnedNodes.size()]);
                    gPinnedNodes = newPinnedNodes;
                }
            }
        }
    }

    /**
     * Determines if the specified node is in the list of pinned nodes.
     * If the target was anything but <code>ScheduledTask.TARGET_ANY</code>
     * then this will return true.
     * @param node Name of the node to test (null never matches)
     * @return true if the node is present in the pinned nodes list OR
     * if the target is not <code>ScheduledTask.TARGET_ANY</code>.  Otherwise, false.
     */
    public boolean isNodePresentInPinnedNodes(String node) {
        boolean result = true;

        if(TARGET_ANY.equals(gTarget)) {
            result = false;
            // For a TARGET_ANY task with no pinned nodes, gPinnedNodes is null and no node matches.
            for (String pinnedNode : (gPinnedNodes != null ? gPinnedNodes : new String[0])) {
                if (node != null) {
                    if (node.equals(pinnedNode)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Setter method that sets the UUID reference.  The UUID reference
     * points to some another component.  This can be used for remote
     * connections (such as auto-publish).
     * @param refUUID the UUID reference to set.
     */
    public void setUUIDRef(String refUUID) {
        // A null reference leaves the existing value in place, so this setter cannot clear it.
        if ( refUUID != null )
            gUUIDref = refUUID.trim();
    }

    /***** ERRORS *****/

    /**
     * Sets the last error that occurred when attempting to run the (previous) task.
     * @param msg the error that occurred.
     * @param stacktrace the stacktrace (or null) for the error.
     */
    public void setError(String msg, String stacktrace) {
        gLastError = msg;
        gLastStackTrace = stacktrace;
    }

    /**
     * Returns the last error that occurred while running the task.
     * @return the last error message that occurred.
     */
    public String getLastError() {
        return gLastError;
    }

    /**
     * Returns the last stack trace error that occurred while running the task (if available).
     * @return the last stacktrace that occurred (or null).
     */
    public String getLastStackTrace() {
        return gLastStackTrace;
    }

    /**
     * Set the INPUTS that need to be passed to the service upon processing.
     */
    public void setInputs(IData inputs) {
        gInputs = inputs;
    }

    /**
     * Return the INPUTS that need to be passed to the service upon processing.
     */
    public IData getInputs() {
        return gInputs;
    }

    /**
     * Return whether the task is internal.
     *
     * @return whether the task is internal
     */
    public boolean isInternalTask() {
        return gInternalTask;
    }

    /**
     * Set whether the task is internal.
     *
     * @param internalTask whether the task is internal
     */
    public void setInternalTask(boolean internalTask) {
        gInternalTask = internalTask;
    }

    /*
     * Generates and returns a string representation for a scheduled task instance (which is nothing but the
     * ScheduledTask object itself).
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Task: \n");
        sb.append("---\tuuid\t=").append(gUUID).append('\n');
        sb.append("---\tdescription\t=").append(gDescription).append('\n');
        sb.append("---\tservice\t=").append(gService).append('\n');
        sb.append("---\ttarget\t=").append(gTarget).append('\n');
        sb.append("---\tuser\t=").append(gUser).append('\n');
        String ty = "unknown";
        switch(getType())
        {
            case TYPE_ONETIME:  ty = "ONETIME";     break;
            case TYPE_SIMPLE:   ty = "SIMPLE";      break;
            case TYPE_COMPLEX:  ty = "COMPLEX";     break;
        }

        sb.append("---\ttype\t=").append(ty).append('\n');

        String st = "unknown";
        switch(gState) {
            case ScheduledTask.STATE_READY:     st ="READY"; break;
            case ScheduledTask.STATE_RUNNING:   st = "RUNNING"; break;
            case ScheduledTask.STATE_SUSPENDED: st = "SUSPENDED"; break;
            case ScheduledTask.STATE_DELETED:   st = "DELETED"; break;
        }
        sb.append("---\tstate\t=").append(st).append('\n');
        sb.append("---\ton\t=").append(gRunningOn).append('\n');
        sb.append("---\tuuidref\t=").append(gUUIDref).append('\n');
        // This reads gTime directly, so it throws if no schedule has been set.
        sb.append("---\tgNextRun\t=").append(gTime.gNextRun).append('\n');
        sb.append("---\tgetRunFromEnd\t=").append(getRunFromEnd()).append('\n');
        sb.append("---\tlaststacktrace\t=").append(gLastStackTrace).append('\n');

        return sb.toString();
    }

    /*
     * Creates a delimiter (as defined by <code>PINNED_NODES_DELIM</code>) separated string of all pinned nodes.
     *
     * @param	nodes Array of all pinned nodes currently.
     *
     * @return	If there are any pinned nodes, then it returns a delimiter separated string
     *			of all pinned nodes. Otherwise, it returns null.
     */
    public static String createPinnedNodesString(String nodes[]) {
        String result = null;
        StringBuffer resultBuffer = null;

        if(nodes != null) {
            // The result both starts and ends with the delimiter. For example, {"a","b"} gives
            // ";a;b;". An empty array gives ";" rather than null.
            resultBuffer = new StringBuffer(PINNED_NODES_DELIM);
            for(String pinnedNode : nodes) {
                resultBuffer.append(pinnedNode).append(PINNED_NODES_DELIM);
            }
        }

        if(resultBuffer != null) {
            result = resultBuffer.toString();
        }

        return result;
    }
}
