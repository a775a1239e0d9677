package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

/**
 * A trigger that consumes messages from JMS destinations. Its settings are the record "trigger"
 * of its node data: aliasName, enabled, jmsTriggerType (0 standard, 1 SOAP/JMS), isConcurrent,
 * connectionCount, maxConcurrentThreads, batchSize, acknowledgeMode (1 auto, 2 client, 3 dups ok),
 * joinType (1 AND, 2 XOR, 3 OR) and joinTimeout (ms, -1 never), deliveryMax and redeliveryDelay
 * (ms), redeliveryFailureAction (0 throw, 1 suspend), serialSuspendOnError, inDoubtDetection,
 * resolveWithHistory, resolutionHistoryTTL (ms), resolverSvcName, resourceMonitoringSvcName,
 * executeUser, prefetchSize, inactiveWaitTime (ms), includeOriginalMessage, destinationFilterPairs
 * (see JMSDestinationFilterPair) and routingRules (see JMSRoutingRule).
 */
public abstract class NSJMSTrigger extends NSTrigger
{
    protected boolean initialized;
    protected boolean enabled;
    protected int jmsTriggerType;
    protected String aliasName;
    protected boolean isConcurrent;
    protected int connectionCount = 1;
    protected int maxConcurrentThreads = 1;
    protected int batchSize = 1;
    protected int acknowledgeMode = 1;
    protected int joinType = 3;
    protected long joinTimeout = 86400000L;
    protected int deliveryMax;
    protected long redeliveryDelay;
    protected int redeliveryFailureAction;
    protected boolean serialSuspendOnError;
    protected boolean inDoubtDetection;
    protected boolean resolveWithHistory;
    protected long resolutionHistoryTTL = 7200000L;
    protected NSName resolverSvcName;
    protected NSName resourceMonitoringSvcName;
    protected String executeUser;
    protected int prefetchSize = 10;
    protected long inactiveWaitTime = 20000L;
    protected boolean includeOriginalMessage;
    protected ArrayList<JMSDestinationFilterPair> destinationFilterPairs = new ArrayList<JMSDestinationFilterPair>();
    protected ArrayList<JMSRoutingRule> routingRules = new ArrayList<JMSRoutingRule>();

    protected NSJMSTrigger(Namespace ns, IData node)
    {
        super(ns, node);
    }

    /** Reads the settings from the node data. */
    protected void init()
    {
        read();
    }

    public void setFromData(IData node)
    {
        if (node == null)
        {
            return;
        }
        nodeData = node;
        setNodeBase(com.wm.util.Values.use(nodeData));
        read();
    }

    private void read()
    {
        IData t = getTriggerData();
        if (t == null)
        {
            return;
        }
        IDataCursor c = t.getCursor();
        enabled = "true".equalsIgnoreCase(IDataUtil.getString(c, "enabled"));
        deliveryEnabled = !"false".equals(IDataUtil.getString(c, KEY_DELIVERY_ENABLED));
        executeEnabled = !"false".equals(IDataUtil.getString(c, KEY_EXECUTE_ENABLED));
        jmsTriggerType = IDataUtil.getInt(c, "jmsTriggerType", 0);
        aliasName = IDataUtil.getString(c, "aliasName");
        isConcurrent = "true".equalsIgnoreCase(IDataUtil.getString(c, "isConcurrent"));
        connectionCount = IDataUtil.getInt(c, "connectionCount", 1);
        maxConcurrentThreads = IDataUtil.getInt(c, "maxConcurrentThreads", 1);
        batchSize = IDataUtil.getInt(c, "batchSize", 1);
        acknowledgeMode = IDataUtil.getInt(c, "acknowledgeMode", 1);
        joinType = IDataUtil.getInt(c, "joinType", 3);
        joinTimeout = getLong(c, "joinTimeout", 86400000L);
        deliveryMax = IDataUtil.getInt(c, "deliveryMax", 0);
        redeliveryDelay = getLong(c, "redeliveryDelay", 0L);
        redeliveryFailureAction = IDataUtil.getInt(c, "redeliveryFailureAction", 0);
        serialSuspendOnError = "true".equalsIgnoreCase(IDataUtil.getString(c, "serialSuspendOnError"));
        inDoubtDetection = "true".equalsIgnoreCase(IDataUtil.getString(c, "inDoubtDetection"));
        resolveWithHistory = "true".equalsIgnoreCase(IDataUtil.getString(c, "resolveWithHistory"));
        resolutionHistoryTTL = getLong(c, "resolutionHistoryTTL", 7200000L);
        resolverSvcName = name(IDataUtil.getString(c, "resolverSvcName"));
        resourceMonitoringSvcName = name(IDataUtil.getString(c, "resourceMonitoringSvcName"));
        executeUser = IDataUtil.getString(c, "executeUser");
        prefetchSize = IDataUtil.getInt(c, "prefetchSize", 10);
        inactiveWaitTime = getLong(c, "inactiveWaitTime", 20000L);
        includeOriginalMessage = "true".equalsIgnoreCase(IDataUtil.getString(c, "includeOriginalMessage"));
        IData[] dests = IDataUtil.getIDataArray(c, "destinationFilterPairs");
        IData[] rules = IDataUtil.getIDataArray(c, "routingRules");
        c.destroy();
        destinationFilterPairs = new ArrayList<JMSDestinationFilterPair>();
        for (int i = 0; dests != null && i < dests.length; i++)
        {
            destinationFilterPairs.add(JMSDestinationFilterPair.create(dests[i]));
        }
        routingRules = new ArrayList<JMSRoutingRule>();
        for (int i = 0; rules != null && i < rules.length; i++)
        {
            routingRules.add(JMSRoutingRule.create(rules[i]));
        }
    }

    private static long getLong(IDataCursor c, String key, long dflt)
    {
        String v = IDataUtil.getString(c, key);
        try
        {
            return v == null ? dflt : Long.parseLong(v.trim());
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    private static NSName name(String s)
    {
        return s == null || s.trim().length() == 0 ? null : NSName.create(s.trim());
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
        putSetting("enabled", String.valueOf(b));
    }

    /** The trigger's name, unique on this server. */
    public String getUniqueId()
    {
        return getNSName().getFullName();
    }

    public int getJmsTriggerType()
    {
        return jmsTriggerType;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public boolean allowsConcurrent()
    {
        return isConcurrent;
    }

    public int getMaxConcurrentThreads()
    {
        return maxConcurrentThreads;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    public int getAcknowledgeMode()
    {
        return acknowledgeMode;
    }

    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    public int getMaxDeliveryAttempts()
    {
        return deliveryMax;
    }

    public long getRedeliveryDelay()
    {
        return redeliveryDelay;
    }

    public int getRedeliveryFailureAction()
    {
        return redeliveryFailureAction;
    }

    public boolean getSerialSuspendOnError()
    {
        return serialSuspendOnError;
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
        return resolverSvcName;
    }

    public NSName getResourceMonitoringSvcName()
    {
        return resourceMonitoringSvcName;
    }

    public String getExecuteUser()
    {
        return executeUser;
    }

    public int getPrefetchSize()
    {
        return prefetchSize;
    }

    public long getInactiveWaitTime()
    {
        return inactiveWaitTime;
    }

    public boolean shouldIncludeOriginalMessage()
    {
        return includeOriginalMessage;
    }

    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs()
    {
        return destinationFilterPairs;
    }

    public int getDestinationFilterPairsCount()
    {
        return destinationFilterPairs == null ? 0 : destinationFilterPairs.size();
    }

    public ArrayList<JMSRoutingRule> getRoutingRules()
    {
        return routingRules;
    }

    /** A service the trigger routes to was renamed; true when the trigger changed. */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        boolean changed = false;
        for (int i = 0; routingRules != null && i < routingRules.size(); i++)
        {
            JMSRoutingRule r = routingRules.get(i);
            if (r.getServiceName() != null && oldName != null && r.getServiceName().getFullName().equals(oldName.getFullName()))
            {
                routingRules.set(i, new JMSRoutingRule(r.getName(), newName, r.getFilter()));
                changed = true;
            }
        }
        return changed;
    }
}
