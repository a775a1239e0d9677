/*
 * Holds a broker or local trigger's settings. init takes the "trigger" record through the
 * inherited getTriggerData, reads the two enable flags and then calls readSettings, which fills
 * each field from the cursor and uses a default when a key is missing. writeSettings puts back
 * only the prefetch limits, thread count, concurrency, ordering and the two suspend flags.
 * Conditions live both as ICondition objects in a field and as IData definitions stored through
 * putSetting; setConditions keeps the two in step, and nodeChanged goes through it when a service
 * or document type is renamed.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.msg.AbstractCondition;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A trigger that subscribes to documents on the message broker or locally. Its settings are the
 * record "trigger" of its node data; its conditions (which documents it takes and which service
 * each goes to) are read by the dispatcher part, which knows their types.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger
{
    /**
     * The key names inside the "trigger" record; readSettings reads all of them and writeSettings
     * writes a subset.
     */
    public static final String KEY_MAX_PREFETCH = "docsPrefetchMax";
    public static final String KEY_MIN_PREFETCH = "docsPrefetchMin";
    public static final String KEY_MAX_THREADS = "maxConcurrentThreads";
    public static final String KEY_CONCURRENT = "isConcurrent";
    public static final String KEY_ORDERING = "orderingMode";
    public static final String KEY_PRIORITY = "priorityEnabled";
    public static final String KEY_JOIN_TIMEOUT = "joinTimeOut";
    public static final String KEY_ACK_SIZE = "ackQueueSize";
    public static final String KEY_MAX_RETRIES = "maxRetryAttempts";
    public static final String KEY_RETRY_INTERVAL = "retryInterval";
    public static final String KEY_REDELIVERY_ACTION = "redeliveryAction";
    public static final String KEY_IN_DOUBT = "dupDetection";
    public static final String KEY_HISTORY = "dupHistory";
    public static final String KEY_HISTORY_TTL = "dupHistoryTTL";
    public static final String KEY_RESOLVER = "dupResolverService";
    public static final String KEY_MONITOR = "monitorServiceName";
    public static final String KEY_SUSPEND_ON_ERROR = "serialSuspendOnError";
    public static final String KEY_PROCESSING_SUSPENDED = "processingSuspended";
    public static final String KEY_RETRIEVAL_SUSPENDED = "retrievalSuspended";
    /** The conditions: name, service, join type and document types with filters each (AbstractCondition). */
    public static final String KEY_CONDITIONS = "conditions";

    /**
     * These starting values match the defaults in readSettings, so a trigger whose init finds no
     * trigger record ends up with the same numbers and flags as one whose record is empty.
     */
    protected int maxDocsPrefetch = 10;
    protected int minDocsPrefetch = 4;
    protected int maxConcurrentThreads = 1;
    protected boolean concurrent;
    /** 0 concurrent, 1 ordered. */
    protected int orderingMode = 1;
    protected boolean priorityEnabled;
    protected long joinTimeout = -1;
    protected int transportAckSize = 1;
    protected int maxDeliveryAttempts;
    protected long redeliveryDelay;
    protected int redeliveryFailureAction;
    protected boolean inDoubtDetection;
    protected boolean resolveWithHistory;
    protected long resolutionHistoryTTL;
    protected NSName resolverServiceName;
    protected NSName resourceMonitoringSvcName;
    protected boolean serialSuspendOnError;
    protected boolean processingSuspended;
    protected boolean retrievalSuspended;
    /**
     * Starts as an empty array, so nodeChanged can take its length before any settings have been
     * read.
     */
    protected ICondition[] conditions = new ICondition[0];

    protected NSBrokerLocalTrigger(Namespace ns, IData node)
    {
        super(ns, node);
    }

    /**
     * Reads the settings straight from the node data: a trigger's own setFromData may rely on what
     * its init sets up after this.
     */
    protected void init()
    {
        IData t = getTriggerData();
        if (t == null)
        {
            // Without a trigger record the fields keep their starting values and the enable flags
            // keep whatever the superclass set.
            return;
        }
        IDataCursor tc = t.getCursor();
        // Each flag is on unless the stored string is exactly "false"; a missing key or any other
        // text leaves it enabled.
        deliveryEnabled = !"false".equals(IDataUtil.getString(tc, KEY_DELIVERY_ENABLED));
        executeEnabled = !"false".equals(IDataUtil.getString(tc, KEY_EXECUTE_ENABLED));
        // readSettings can be overridden, so a subclass can read further keys from this same
        // cursor before it is destroyed.
        readSettings(tc);
        tc.destroy();
    }

    protected void readSettings(IDataCursor c)
    {
        conditions = ConditionFactory.create(IDataUtil.getIDataArray(c, KEY_CONDITIONS));
        maxDocsPrefetch = getInt(c, KEY_MAX_PREFETCH, 10);
        minDocsPrefetch = getInt(c, KEY_MIN_PREFETCH, 4);
        maxConcurrentThreads = getInt(c, KEY_MAX_THREADS, 1);
        concurrent = getBoolean(c, KEY_CONCURRENT, false);
        // The default depends on concurrent, so it must be read after the line above: isConcurrent
        // "true" with no orderingMode gives 0, and with isConcurrent missing it gives 1.
        orderingMode = getInt(c, KEY_ORDERING, concurrent ? 0 : 1);
        priorityEnabled = getBoolean(c, KEY_PRIORITY, false);
        // A missing join timeout keeps the value -1, the same as the field's starting value.
        joinTimeout = getLong(c, KEY_JOIN_TIMEOUT, -1);
        transportAckSize = getInt(c, KEY_ACK_SIZE, 1);
        maxDeliveryAttempts = getInt(c, KEY_MAX_RETRIES, 0);
        redeliveryDelay = getLong(c, KEY_RETRY_INTERVAL, 0);
        redeliveryFailureAction = getInt(c, KEY_REDELIVERY_ACTION, 0);
        inDoubtDetection = getBoolean(c, KEY_IN_DOUBT, false);
        resolveWithHistory = getBoolean(c, KEY_HISTORY, false);
        resolutionHistoryTTL = getLong(c, KEY_HISTORY_TTL, 0);
        // Both service names go through NSName.create even when the key is missing, so the result
        // for an absent key is whatever NSName.create gives for null.
        resolverServiceName = NSName.create(IDataUtil.getString(c, KEY_RESOLVER));
        resourceMonitoringSvcName = NSName.create(IDataUtil.getString(c, KEY_MONITOR));
        serialSuspendOnError = getBoolean(c, KEY_SUSPEND_ON_ERROR, false);
        processingSuspended = getBoolean(c, KEY_PROCESSING_SUSPENDED, false);
        retrievalSuspended = getBoolean(c, KEY_RETRIEVAL_SUSPENDED, false);
    }

    protected void writeSettings(IDataCursor c)
    {
        // Values are written as strings, for example String.valueOf(10) gives "10"; the retry,
        // duplicate-detection and priority settings and the conditions are not written here.
        IDataUtil.put(c, KEY_MAX_PREFETCH, String.valueOf(maxDocsPrefetch));
        IDataUtil.put(c, KEY_MIN_PREFETCH, String.valueOf(minDocsPrefetch));
        IDataUtil.put(c, KEY_MAX_THREADS, String.valueOf(maxConcurrentThreads));
        IDataUtil.put(c, KEY_CONCURRENT, String.valueOf(concurrent));
        IDataUtil.put(c, KEY_ORDERING, String.valueOf(orderingMode));
        IDataUtil.put(c, KEY_PROCESSING_SUSPENDED, String.valueOf(processingSuspended));
        IDataUtil.put(c, KEY_RETRIEVAL_SUSPENDED, String.valueOf(retrievalSuspended));
    }

    public boolean allowsConcurrent()
    {
        return concurrent;
    }

    public int getMaxDocsPrefetch()
    {
        return maxDocsPrefetch;
    }

    public void setMaxDocsPrefetch(int n)
    {
        maxDocsPrefetch = n;
    }

    public int getMinDocsPrefetch()
    {
        return minDocsPrefetch;
    }

    public void setMinDocsPrefetch(int n)
    {
        minDocsPrefetch = n;
    }

    public int getMaxConcurrentThreads()
    {
        return maxConcurrentThreads;
    }

    public void setMaxConcurrentThreads(int n)
    {
        maxConcurrentThreads = n;
    }

    public int getOrderingMode()
    {
        return orderingMode;
    }

    public void setOrderingMode(int mode)
    {
        orderingMode = mode;
    }

    public boolean getPriorityProcessingInd()
    {
        return priorityEnabled;
    }

    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    public int getTransportAckSize()
    {
        return transportAckSize;
    }

    /** Whether documents are acknowledged to the transport in batches. */
    public boolean isBatchTransportAck()
    {
        // A size of 1 gives false and 5 gives true; 0 or a negative size also gives false.
        return transportAckSize > 1;
    }

    public int getMaxDeliveryAttempts()
    {
        return maxDeliveryAttempts;
    }

    public long getRedeliveryDelay()
    {
        return redeliveryDelay;
    }

    public int getRedeliveryFailureAction()
    {
        return redeliveryFailureAction;
    }

    public boolean getInDoubtDetection()
    {
        return inDoubtDetection;
    }

    public boolean getResolveWithHistory()
    {
        return resolveWithHistory;
    }

    public long getResolutionHistoryTTL()
    {
        return resolutionHistoryTTL;
    }

    public NSName getResolverServiceName()
    {
        return resolverServiceName;
    }

    public NSName getResourceMonitoringSvcName()
    {
        return resourceMonitoringSvcName;
    }

    public boolean getSerialSuspendOnError()
    {
        return serialSuspendOnError;
    }

    public boolean isProcessingSuspended()
    {
        return processingSuspended;
    }

    public void setProcessingSuspended(boolean b)
    {
        processingSuspended = b;
    }

    public boolean isRetrievalSuspended()
    {
        return retrievalSuspended;
    }

    public void setRetrievalSuspended(boolean b)
    {
        retrievalSuspended = b;
    }

    public ICondition[] getConditions()
    {
        return conditions;
    }

    public void setConditions(ICondition[] conds)
    {
        // A null argument becomes an empty array, so the field and the stored definitions are both
        // empty.
        conditions = conds == null ? new ICondition[0] : conds;
        IData[] defs = new IData[conditions.length];
        for (int i = 0; i < conditions.length; i++)
        {
            // Each condition must be an AbstractCondition; any other ICondition implementation
            // makes this cast throw ClassCastException before anything is stored.
            defs[i] = ((AbstractCondition) conditions[i]).getAsData();
        }
        // Storing the definitions keeps the node data in step with the field, in the same order as
        // the conditions array.
        putSetting(KEY_CONDITIONS, defs);
    }

    /**
     * A node was renamed: besides the trigger's own name, conditions naming it (as their service or
     * one of their document types) take the new name.
     */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        // The superclass handles the trigger's own name; its answer is combined with the condition
        // changes at the end.
        boolean changed = super.nodeChanged(oldName, newName);
        if (oldName == null || newName == null)
        {
            // Without both names only the superclass result counts, and the conditions stay
            // untouched.
            return changed;
        }
        String old = oldName.getFullName();
        boolean condChanged = false;
        // A new array is filled beside the old one; conditions that do not match are copied across
        // by reference.
        ICondition[] updated = new ICondition[conditions.length];
        for (int i = 0; i < conditions.length; i++)
        {
            ICondition c = conditions[i];
            NSName svc = c.getServiceName();
            boolean mine = svc != null && svc.getFullName().equals(old);
            List pairs = new ArrayList();
            List oldPairs = c.getMessageTypeFilterPairs();
            for (int j = 0; j < oldPairs.size(); j++)
            {
                MessageTypeFilterPair p = (MessageTypeFilterPair) oldPairs.get(j);
                // Document types are compared by full name; a match is replaced by a new pair with
                // the new name and the same filter, and the rest keep their order.
                if (p.getMessageType().equals(old))
                {
                    pairs.add(new MessageTypeFilterPair(newName.getFullName(), p.getFilter()));
                    mine = true;
                }
                else
                {
                    pairs.add(p);
                }
            }
            if (!mine)
            {
                // A condition naming neither the service nor a document type is reused unchanged.
                updated[i] = c;
                continue;
            }
            condChanged = true;
            // The service is swapped only if it was the renamed node; a condition matched only
            // through a document type keeps its service, for example service a:b with document
            // type x:y renamed to x:z stays on a:b.
            NSName newSvc = svc != null && svc.getFullName().equals(old) ? newName : svc;
            // A JoinCondition is rebuilt with its join type carried over; any other kind of
            // condition is rebuilt as a SimpleCondition with the same name.
            updated[i] = c instanceof JoinCondition
                ? (ICondition) new JoinCondition(c.getName(), newSvc, pairs, ((JoinCondition) c).getJoinType())
                : (ICondition) new SimpleCondition(c.getName(), newSvc, pairs);
        }
        if (condChanged)
        {
            // Runs only when some condition changed, and through setConditions it also rewrites
            // the stored definitions.
            setConditions(updated);
        }
        return changed || condChanged;
    }
}
