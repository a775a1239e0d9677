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
 * record "trigger" of its node data: conditions (each a name, a service, a join type and the
 * document types with their filters), joinTimeout (ms, -1 never), isConcurrent, orderingMode,
 * maxConcurrentThreads, docsPrefetchMax and docsPrefetchMin (the document store's capacity and
 * refill level), deliveryMax and redeliveryDelay (ms) for retries, redeliveryFailureAction (0
 * throw, 1 suspend), serialSuspendOnError, priorityEnabled, transportAckSize, retrievalSuspended,
 * processingSuspended, inDoubtDetection, resolveWithHistory, resolutionHistoryTTL (ms),
 * resolverSvcName and resourceMonitoringSvcName.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger
{
    public static final String KEY_CONDITIONS = "conditions";

    protected ICondition[] conditions;
    protected boolean initialized;

    protected NSBrokerLocalTrigger(Namespace ns, IData node)
    {
        super(ns, node);
    }

    /** Reads the settings from the node data. */
    protected void init()
    {
        readConditions();
    }

    private void readConditions()
    {
        IData t = getTriggerData();
        IData[] defs = null;
        if (t != null)
        {
            IDataCursor c = t.getCursor();
            defs = IDataUtil.getIDataArray(c, KEY_CONDITIONS);
            c.destroy();
        }
        conditions = ConditionFactory.create(defs);
    }

    /** Takes new settings from node data. */
    public void setFromData(IData node)
    {
        if (node == null)
        {
            return;
        }
        nodeData = node;
        setNodeBase(com.wm.util.Values.use(nodeData));
        IData t = getTriggerData();
        if (t != null)
        {
            IDataCursor tc = t.getCursor();
            deliveryEnabled = !"false".equals(IDataUtil.getString(tc, KEY_DELIVERY_ENABLED));
            executeEnabled = !"false".equals(IDataUtil.getString(tc, KEY_EXECUTE_ENABLED));
            tc.destroy();
        }
        readConditions();
    }

    public ICondition[] getConditions()
    {
        return conditions;
    }

    public void setConditions(ICondition[] conds)
    {
        conditions = conds == null ? new ICondition[0] : conds;
        IData[] defs = new IData[conditions.length];
        for (int i = 0; i < conditions.length; i++)
        {
            defs[i] = ((AbstractCondition) conditions[i]).getAsData();
        }
        putSetting(KEY_CONDITIONS, defs);
    }

    protected String getSetting(String key)
    {
        IData t = getTriggerData();
        if (t == null)
        {
            return null;
        }
        IDataCursor c = t.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v == null ? null : v.toString();
    }

    protected int getIntSetting(String key, int dflt)
    {
        try
        {
            return Integer.parseInt(getSetting(key).trim());
        }
        catch (Exception e)
        {
            return dflt;
        }
    }

    protected long getLongSetting(String key, long dflt)
    {
        try
        {
            return Long.parseLong(getSetting(key).trim());
        }
        catch (Exception e)
        {
            return dflt;
        }
    }

    protected boolean getBooleanSetting(String key, boolean dflt)
    {
        String v = getSetting(key);
        return v == null ? dflt : "true".equalsIgnoreCase(v.trim());
    }

    protected NSName getNameSetting(String key)
    {
        String v = getSetting(key);
        return v == null || v.trim().length() == 0 ? null : NSName.create(v.trim());
    }

    public long getJoinTimeout()
    {
        return getLongSetting("joinTimeout", 86400000L);
    }

    public boolean allowsConcurrent()
    {
        return getBooleanSetting("isConcurrent", false);
    }

    /** 0 concurrent, 1 ordered. */
    public int getOrderingMode()
    {
        return getIntSetting("orderingMode", allowsConcurrent() ? 0 : 1);
    }

    public void setOrderingMode(int mode)
    {
        putSetting("orderingMode", String.valueOf(mode));
    }

    public int getMaxConcurrentThreads()
    {
        return allowsConcurrent() ? getIntSetting("maxConcurrentThreads", 1) : 1;
    }

    public void setMaxConcurrentThreads(int n)
    {
        putSetting("maxConcurrentThreads", String.valueOf(n));
    }

    public int getMaxDocsPrefetch()
    {
        return getIntSetting("docsPrefetchMax", 10);
    }

    public void setMaxDocsPrefetch(int n)
    {
        putSetting("docsPrefetchMax", String.valueOf(n));
    }

    public int getMinDocsPrefetch()
    {
        return getIntSetting("docsPrefetchMin", 4);
    }

    public void setMinDocsPrefetch(int n)
    {
        putSetting("docsPrefetchMin", String.valueOf(n));
    }

    /** How often a service that failed transiently is tried again. */
    public int getMaxDeliveryAttempts()
    {
        return getIntSetting("deliveryMax", 0);
    }

    /** The wait (ms) between tries. */
    public long getRedeliveryDelay()
    {
        return getLongSetting("redeliveryDelay", 10000L);
    }

    /** 0 throws the error when the tries are used up, 1 suspends the trigger. */
    public int getRedeliveryFailureAction()
    {
        return getIntSetting("redeliveryFailureAction", 0);
    }

    public boolean getSerialSuspendOnError()
    {
        return getBooleanSetting("serialSuspendOnError", false);
    }

    public boolean getPriorityProcessingInd()
    {
        return getBooleanSetting("priorityEnabled", false);
    }

    /** How many broker documents are acknowledged together. */
    public int getTransportAckSize()
    {
        return getIntSetting("transportAckSize", 1);
    }

    public boolean isBatchTransportAck()
    {
        return getTransportAckSize() > 1;
    }

    public boolean isRetrievalSuspended()
    {
        return getBooleanSetting("retrievalSuspended", false);
    }

    public void setRetrievalSuspended(boolean b)
    {
        putSetting("retrievalSuspended", String.valueOf(b));
    }

    public boolean isProcessingSuspended()
    {
        return getBooleanSetting("processingSuspended", false);
    }

    public void setProcessingSuspended(boolean b)
    {
        putSetting("processingSuspended", String.valueOf(b));
    }

    /** Whether documents delivered again are checked for duplicates. */
    public boolean getInDoubtDetection()
    {
        return getBooleanSetting("inDoubtDetection", false);
    }

    /** Whether duplicates are found with the document history. */
    public boolean getResolveWithHistory()
    {
        return getBooleanSetting("resolveWithHistory", false);
    }

    /** How long (ms) the document history keeps a document. */
    public long getResolutionHistoryTTL()
    {
        return getLongSetting("resolutionHistoryTTL", 7200000L);
    }

    public NSName getResolverServiceName()
    {
        return getNameSetting("resolverSvcName");
    }

    public NSName getResourceMonitoringSvcName()
    {
        return getNameSetting("resourceMonitoringSvcName");
    }

    /**
     * A node was renamed: conditions naming it (as their service or a document type) take the new
     * name. True when the trigger changed.
     */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        if (conditions == null || oldName == null || newName == null)
        {
            return false;
        }
        boolean changed = false;
        ICondition[] updated = new ICondition[conditions.length];
        for (int i = 0; i < conditions.length; i++)
        {
            ICondition c = conditions[i];
            NSName svc = c.getServiceName();
            boolean mine = svc != null && svc.getFullName().equals(oldName.getFullName());
            List pairs = new ArrayList();
            List old = c.getMessageTypeFilterPairs();
            for (int j = 0; j < old.size(); j++)
            {
                MessageTypeFilterPair p = (MessageTypeFilterPair) old.get(j);
                if (p.getMessageType().equals(oldName.getFullName()))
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
                updated[i] = c;
                continue;
            }
            changed = true;
            NSName newSvc = svc != null && svc.getFullName().equals(oldName.getFullName()) ? newName : svc;
            updated[i] = c instanceof JoinCondition
                ? (ICondition) new JoinCondition(c.getName(), newSvc, pairs, ((JoinCondition) c).getJoinType())
                : (ICondition) new SimpleCondition(c.getName(), newSvc, pairs);
        }
        if (changed)
        {
            setConditions(updated);
        }
        return changed;
    }
}
