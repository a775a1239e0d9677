package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Marshalls the delivery of documents destined for triggers.  Throttling will
 * occur if the number of documents in transport exceeds a specified percentage
 * of the trigger's capacity..
 */
public class ControlledDeliverToTriggers
{

    //  Debug is false for production code
    static final boolean debug = false;
    //  The delivery delay is used to increase the time a fetch thread will sleep
    //  when throttling.
    private static final long DEFAULT_DELAY_INCREMENT_INTERVAL = 2000L;
    public static final String WATT_KEY_DELAY_INCREMENT_INTERVAL = "watt.server.control.controlledDeliverToTriggers.delayIncrementInterval";
    private static long DELAY_INCREMENT_INTERVAL;
    //  The delays describe the sleep times used when the delta between throttle thresholds is exceeded.  If this is
    //  not large enough, the last entry in the array is used.
    public static final String WATT_KEY_DELAYS = "watt.server.control.controlledDeliverToTriggers.delays";
    private static final String DEFAULT_DELAYS = "500,2000,3000,3500,4000,4500,5000";
    private static long[] DELAYS;
    //  The threshold defines the percentage of trigger's capacity before throttling occurs.
    public static final String WATT_KEY_PCT_MAX_THRESHOLD = "watt.server.control.controlledDeliverToTriggers.pctMaxThreshold";
    public static final int DEFAULT_PCT_MAX_THRESHOLD = 90;
    public static int PCTMAX;
    // Reject incoming documents if the trigger queue size goes over the trigger's maximum.
    private static final String REJECT_LOCAL_OOS_PROPERTY_NAME = "watt.server.publish.local.rejectOOS";
    private static final boolean REJECT_LOCAL_OOS_DEFAULT = false;
    private static boolean REJECT_LOCAL_OOS;

    /**
     * Any parse failure in this block, such as one non-numeric delay entry, resets every setting
     * to its default, including ones that parsed correctly.
     */
    static
    {
        try
        {
            String value = null;
            value = Config.getProperty(String.valueOf(DEFAULT_PCT_MAX_THRESHOLD),
                                       ControlledDeliverToTriggers.WATT_KEY_PCT_MAX_THRESHOLD);
            ControlledDeliverToTriggers.PCTMAX = Integer.parseInt( value );
            value = Config.getProperty(String.valueOf(DEFAULT_DELAY_INCREMENT_INTERVAL),
                                       ControlledDeliverToTriggers.WATT_KEY_DELAY_INCREMENT_INTERVAL);
            // Parsed as an int, so an interval above Integer.MAX_VALUE fails and triggers the
            // all-default fallback.
            ControlledDeliverToTriggers.DELAY_INCREMENT_INTERVAL = Integer.parseInt( value );
            value = Config.getProperty(String.valueOf(DEFAULT_DELAYS),
                                       ControlledDeliverToTriggers.WATT_KEY_DELAYS);
            // Tokens are not trimmed, so "500, 2000" fails Long.parseLong and falls back to the
            // defaults.
            final StringTokenizer tokenizer = new StringTokenizer( value, "," );
            final Vector<String> delayList = new Vector<String>();
            while (tokenizer.hasMoreElements())
            {
                delayList.add((String) tokenizer.nextElement());
            }
            // An empty delay list leaves a zero-length array, and Sleeper.sleep then indexes -1
            // and its exception is swallowed, so no sleep happens.
            ControlledDeliverToTriggers.DELAYS = new long[delayList.size()];
            for (int i=0; i<delayList.size(); i++)
            {
                final String delayText = delayList.elementAt( i );
                ControlledDeliverToTriggers.DELAYS[i] = Long.parseLong( delayText );
            }
            ControlledDeliverToTriggers.REJECT_LOCAL_OOS = Config.getBooleanProperty( REJECT_LOCAL_OOS_DEFAULT,  REJECT_LOCAL_OOS_PROPERTY_NAME );
        }
        catch (Exception e)
        {
            ControlledDeliverToTriggers.PCTMAX = DEFAULT_PCT_MAX_THRESHOLD;
            ControlledDeliverToTriggers.DELAY_INCREMENT_INTERVAL = DEFAULT_DELAY_INCREMENT_INTERVAL;
            // Must match DEFAULT_DELAYS, which is used on the normal path.
            final long defaultDelays[] = { 500L, 2000L, 3000L, 3500L, 4000L, 4500L, 5000L };
            ControlledDeliverToTriggers.DELAYS = defaultDelays;
            ControlledDeliverToTriggers.REJECT_LOCAL_OOS = REJECT_LOCAL_OOS_DEFAULT;
        }
    }

    /**
     * This class is used to determine which trigger thread sleeps how long so that each
     * trigger will wake up eventually.
     */
    static class Sleeper
    {

        //  Debug is false for production code
        static final boolean debug = false;
        long delayIncrementInterval;
        long[] delays;
        // This map tracks when throttling started for each key.
        Hashtable<String, Long> hits = new Hashtable<String, Long>();

        Sleeper(long delayIncrementInterval, long[] delays)
        {
            this.delayIncrementInterval = delayIncrementInterval;
            this.delays = delays;
        }

        void
        sleep(String sleepKey)
            throws ControlException
        {
            try
            {
                final long now = System.currentTimeMillis();
                Long start = null;
                start = this.hits.get( sleepKey );     // get the start time
                long elapsed = 0;
                if (start != null)
                {
                    elapsed = now-start.longValue();  // recalculate elapsed time
                }
                else
                {
                    this.hits.put( sleepKey, new Long( now ) );   // make start when key used first
                }
                // With the default 2000 ms interval, 4500 ms of continuous throttling gives index
                // 2, a 3000 ms sleep; from 12000 ms on the last entry, 5000 ms, is always used. A
                // zero interval throws ArithmeticException, which is swallowed.
                long delayTicks = elapsed / this.delayIncrementInterval;
                int delayIndex = (int) delayTicks;    // Get array index
                // Use the last entry if in incremented sleep time exceeds array length
                if (delayIndex >= this.delays.length)
                {
                    delayIndex = this.delays.length-1;
                }
                //  A delay of -1 signals an abort
                if (this.delays[delayIndex] == -1L)
                {
                    throw new ControlException();
                }
                //  Sleep size is based on the elapsed millisecods divided by a contant delta.
                //  delays[delayIndex] is a millisecond value
                Thread.sleep( this.delays[delayIndex] );
            }
            catch (ControlException ce)
            {
                // Rethrown separately so the abort is not lost in the catch-all below.
                throw ce;
            }
            catch (Exception e)
            {
                //  Failed sleeps do not block delivery
            }
        }

        void
        clear(String sleepKey)
        {
            // Resets the escalation so the next throttle episode starts again at delays[0].
            this.hits.remove( sleepKey );
        }
    }

    /**
     * Built after the static block has run, so it sees the configured or default values.
     */
    private final Sleeper sleeper = new Sleeper( DELAY_INCREMENT_INTERVAL, DELAYS );
    private final static ControlledDeliverToTriggers current = new ControlledDeliverToTriggers();

    private ControlledDeliverToTriggers()
    {
    }

    /**
     * Get the instance for this class.
     */
    public static ControlledDeliverToTriggers getInstance()
    {
        return current;
    }

    /**
     * This method throttles fetch activity when triggers go over their high-water marks.  The controller is
     * looked up in the InboundBrokerDocStrategy's table, keyed on the trigger name.
     * @throws ControlException when an error occurs
     */
    public void
    prepareToDeliver(Trigger trigger, int newMsgCount)
        throws ControlException, PersistenceException
    {
        try
        {
            final InboundBrokerDocStrategy strategy = InboundBrokerDocStrategy.getInstance();
            final String triggerId = trigger.getNSName().getFullName();
            final TriggerInputControl inputControl = (TriggerInputControl)strategy.find( triggerId );
            //  There may not have been a controller
            if (inputControl != null)
            {
                // The first check uses strictly greater than max, the recheck greater or equal, so
                // a count equal to max is tolerated once but rejected after the wait.
                if (REJECT_LOCAL_OOS)
                {
                    int count = getTotalQueueCount(trigger);
                    int max = inputControl.getMax();
                    if (count > max)
                    {
                        // If the queue is full, wait just 1/4 second to see if it briefly
                        // jumped above the threshold. Sometimes a surge in incoming
                        // messages is quickly consumed.
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ie) {
                            // ignored
                        }
                        count = getTotalQueueCount(trigger);
                        if (count >= max)
                        {
                            JournalLogger.logDebug(9999,98,
                                        "Rejecting document because trigger "+trigger.getNSName().getFullName()+" has exceeded its maximum capacity.");
                            // Subclass of PersistenceException presumably, given it escapes the
                            // catch-all; otherwise it would be swallowed below.
                            throw new OutOfStorageException();
                        }
                    }
                }
                final int active = inputControl.getActive();
                // Integer arithmetic truncates: with max 15 and PCTMAX 90 the threshold is 13, not
                // 13.5.
                if (active >= ((inputControl.getMax() * PCTMAX) / 100))
                {
                    // The same thread blocks here for the chosen delay, which is what slows
                    // fetching for this trigger.
                    this.sleeper.sleep( triggerId );
                }
                else
                {
                    // Dropping below the threshold clears the start time, so escalation is per
                    // continuous over-threshold episode.
                    this.sleeper.clear( triggerId );
                }
            }
        }
        catch (PersistenceException pe)
        {
            // Do not catch PersistenceException, rethrow it
            throw pe;
        }
        catch (ControlException ce)
        {
            throw ce;
        }
        catch (Exception e)
        {
            //  Missing controls will not block delivery
        }
    }

    private int
    getTotalQueueCount(Trigger trigger)
        throws ServiceException
    {
        final ProcessingState processingState = trigger.getProcessingState();
        try
        {
            // Both the volatile and persisted stores count toward capacity; a null store counts as
            // zero.
            int volatileQueueCount = getQueueCount( processingState.getVolatileMessageStore() );
            int persistedQueueCount = getQueueCount( processingState.getMessageStore() );
            return (volatileQueueCount+persistedQueueCount);
        }
        catch (Exception ex)
        {
            throw new ServiceException( DispatchExceptionBundle.class,
                                        DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                                        "",
                                        new String[] { trigger.getNSName().getFullName(), ex.toString() });
        }
    }

    private int
    getQueueCount(Object store)
        throws TSException, PersistenceException
    {
        int count = 0;
        if (store != null)
        {
            if (store instanceof IMessageStore)
            {
                IMessageStore mstore = (IMessageStore)store;
                count = mstore.getMsgStoreSize();
            }
            else
            {
                // Any store that is not an IMessageStore is assumed to be a SimpleQueue; another
                // type would throw ClassCastException, reported through ServiceException.
                count = ((SimpleQueue)store).size();
            }
        }
        return count;
    }
}
