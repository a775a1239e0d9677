/*
 * Holds the settings of a JMS trigger as typed fields and moves them between those fields and a
 * settings cursor keyed by the KEY_ constants. readSettings overwrites every field from the
 * cursor, turning each destination record and each routing-rule record into an object through
 * JMSDestinationFilterPair.create and JMSRoutingRule.create. writeSettings puts the scalar
 * settings from enabled through isConcurrent back as strings. The getters return the fields as
 * they stand, and the two lists by reference, so a caller sees the values of the latest
 * readSettings or setEnabled call.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

/**
 * A trigger that consumes messages from JMS destinations through a connection alias and hands
 * them to services by its routing rules. Its settings are the record "trigger" of its node data.
 * The destinations and routing rules are filled in by the JMS part, which knows their types.
 */
public abstract class NSJMSTrigger extends NSTrigger
{
    /**
     * Keys of the settings record: readSettings reads each one, and writeSettings writes the keys
     * from enabled through isConcurrent, each value turned into a string.
     */
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_JMS_TRIGGER_TYPE = "jmsTriggerType";
    public static final String KEY_ALIAS = "aliasName";
    public static final String KEY_ACK_MODE = "acknowledgeMode";
    public static final String KEY_BATCH_SIZE = "batchSize";
    public static final String KEY_JOIN_TIMEOUT = "joinTimeout";
    public static final String KEY_JOIN_TYPE = "joinType";
    public static final String KEY_MAX_THREADS = "maxConcurrentThreads";
    public static final String KEY_CONNECTION_COUNT = "connectionCount";
    public static final String KEY_DELIVERY_MAX = "deliveryMax";
    public static final String KEY_REDELIVERY_DELAY = "redeliveryDelay";
    public static final String KEY_REDELIVERY_ACTION = "redeliveryFailureAction";
    public static final String KEY_HISTORY_TTL = "resolutionHistoryTTL";
    public static final String KEY_RESOLVER = "resolverSvcName";
    public static final String KEY_MONITOR = "resourceMonitoringSvcName";
    public static final String KEY_CONCURRENT = "isConcurrent";
    public static final String KEY_IN_DOUBT = "inDoubtDetection";
    public static final String KEY_HISTORY = "resolveWithHistory";
    public static final String KEY_SUSPEND_ON_ERROR = "serialSuspendOnError";
    public static final String KEY_PREFETCH = "prefetchSize";
    public static final String KEY_INACTIVE_WAIT = "inactiveWaitTime";
    public static final String KEY_EXECUTE_USER = "executeUser";
    public static final String KEY_UNIQUE_ID = "uniqueId";
    public static final String KEY_INCLUDE_ORIGINAL = "includeOriginalMessage";
    public static final String KEY_DESTINATIONS = "destinationFilterPairs";
    public static final String KEY_ROUTING_RULES = "routingRules";

    /**
     * Every field below starts at its initializer value, and readSettings passes that same value
     * as the third argument to getInt, getLong or getBoolean, so keep the two in step when
     * changing a default.
     */
    protected boolean enabled;
    /** 0 a standard trigger, 1 a SOAP/JMS trigger. */
    protected int jmsTriggerType;
    protected String aliasName;
    protected int acknowledgeMode = 1;
    protected int batchSize = 1;
    protected long joinTimeout = -1;
    /** 1 AND, 2 XOR, 3 a single message. */
    protected int joinType = 3;
    protected int maxConcurrentThreads = 1;
    protected int connectionCount = 1;
    protected int deliveryMax = 0;
    protected long redeliveryDelay;
    protected int redeliveryFailureAction;
    protected long resolutionHistoryTTL;
    /**
     * Stays null when the settings carry no name, because NSName.create gives null for a null or
     * blank string.
     */
    protected NSName resolverSvcName;
    protected NSName resourceMonitoringSvcName;
    protected boolean isConcurrent;
    protected boolean inDoubtDetection;
    protected boolean resolveWithHistory;
    protected boolean serialSuspendOnError;
    protected int prefetchSize = 10;
    /**
     * Starts at 1000, which getInactiveWaitTime hands out narrowed to int.
     */
    protected long inactiveWaitTime = 1000;
    protected String executeUser;
    protected String uniqueId;
    protected boolean includeOriginalMessage;
    /** The destinations and their filters (com.wm.msg.JMSDestinationFilterPair). */
    protected ArrayList destinationFilterPairs = new ArrayList();
    /** The routing rules, service and filter each (com.wm.msg.JMSRoutingRule). */
    protected ArrayList routingRules = new ArrayList();

    protected NSJMSTrigger(Namespace ns, IData node)
    {
        super(ns, node);
    }

    /**
     * Replaces every field from the cursor, both lists included, so no value survives from an
     * earlier call.
     */
    protected void readSettings(IDataCursor c)
    {
        enabled = getBoolean(c, KEY_ENABLED, false);
        // Taken as given; nothing here checks that the value is 0 or 1.
        jmsTriggerType = getInt(c, KEY_JMS_TRIGGER_TYPE, 0);
        aliasName = IDataUtil.getString(c, KEY_ALIAS);
        acknowledgeMode = getInt(c, KEY_ACK_MODE, 1);
        batchSize = getInt(c, KEY_BATCH_SIZE, 1);
        joinTimeout = getLong(c, KEY_JOIN_TIMEOUT, -1);
        joinType = getInt(c, KEY_JOIN_TYPE, 3);
        maxConcurrentThreads = getInt(c, KEY_MAX_THREADS, 1);
        connectionCount = getInt(c, KEY_CONNECTION_COUNT, 1);
        deliveryMax = getInt(c, KEY_DELIVERY_MAX, 0);
        redeliveryDelay = getLong(c, KEY_REDELIVERY_DELAY, 0);
        redeliveryFailureAction = getInt(c, KEY_REDELIVERY_ACTION, 0);
        resolutionHistoryTTL = getLong(c, KEY_HISTORY_TTL, 0);
        // NSName.create trims the string and gives null for a null or blank one, so an absent
        // service name leaves the field null rather than empty.
        resolverSvcName = NSName.create(IDataUtil.getString(c, KEY_RESOLVER));
        resourceMonitoringSvcName = NSName.create(IDataUtil.getString(c, KEY_MONITOR));
        isConcurrent = getBoolean(c, KEY_CONCURRENT, false);
        inDoubtDetection = getBoolean(c, KEY_IN_DOUBT, false);
        resolveWithHistory = getBoolean(c, KEY_HISTORY, false);
        serialSuspendOnError = getBoolean(c, KEY_SUSPEND_ON_ERROR, false);
        prefetchSize = getInt(c, KEY_PREFETCH, 10);
        inactiveWaitTime = getLong(c, KEY_INACTIVE_WAIT, 1000);
        executeUser = IDataUtil.getString(c, KEY_EXECUTE_USER);
        uniqueId = IDataUtil.getString(c, KEY_UNIQUE_ID);
        includeOriginalMessage = getBoolean(c, KEY_INCLUDE_ORIGINAL, false);
        // A fresh list on each call, so reading settings twice does not append to the destinations
        // already held.
        destinationFilterPairs = new ArrayList();
        IData[] dests = IDataUtil.getIDataArray(c, KEY_DESTINATIONS);
        // The null test sits in the loop condition, so a missing array leaves the list empty; each
        // record becomes a JMSDestinationFilterPair through its create method.
        for (int i = 0; dests != null && i < dests.length; i++)
            destinationFilterPairs.add(JMSDestinationFilterPair.create(dests[i]));
        routingRules = new ArrayList();
        IData[] rules = IDataUtil.getIDataArray(c, KEY_ROUTING_RULES);
        // Same pattern as the destinations: a missing array gives an empty list, and each record
        // becomes a JMSRoutingRule.
        for (int i = 0; rules != null && i < rules.length; i++)
            routingRules.add(JMSRoutingRule.create(rules[i]));
    }

    /**
     * Writes numbers and flags with String.valueOf, for example a joinTimeout of -1 as "-1" and
     * enabled as "true" or "false", and writes service names as their full names.
     */
    protected void writeSettings(IDataCursor c)
    {
        IDataUtil.put(c, KEY_ENABLED, String.valueOf(enabled));
        IDataUtil.put(c, KEY_JMS_TRIGGER_TYPE, String.valueOf(jmsTriggerType));
        IDataUtil.put(c, KEY_ALIAS, aliasName);
        IDataUtil.put(c, KEY_ACK_MODE, String.valueOf(acknowledgeMode));
        IDataUtil.put(c, KEY_BATCH_SIZE, String.valueOf(batchSize));
        IDataUtil.put(c, KEY_JOIN_TIMEOUT, String.valueOf(joinTimeout));
        IDataUtil.put(c, KEY_JOIN_TYPE, String.valueOf(joinType));
        IDataUtil.put(c, KEY_MAX_THREADS, String.valueOf(maxConcurrentThreads));
        IDataUtil.put(c, KEY_CONNECTION_COUNT, String.valueOf(connectionCount));
        IDataUtil.put(c, KEY_DELIVERY_MAX, String.valueOf(deliveryMax));
        IDataUtil.put(c, KEY_REDELIVERY_DELAY, String.valueOf(redeliveryDelay));
        IDataUtil.put(c, KEY_REDELIVERY_ACTION, String.valueOf(redeliveryFailureAction));
        IDataUtil.put(c, KEY_HISTORY_TTL, String.valueOf(resolutionHistoryTTL));
        // A null name is stored as a null value instead of being dereferenced.
        IDataUtil.put(c, KEY_RESOLVER, resolverSvcName == null ? null : resolverSvcName.getFullName());
        IDataUtil.put(c, KEY_MONITOR, resourceMonitoringSvcName == null ? null : resourceMonitoringSvcName.getFullName());
        IDataUtil.put(c, KEY_CONCURRENT, String.valueOf(isConcurrent));
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    public int getJmsTriggerType()
    {
        return jmsTriggerType;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public int getAcknowledgeMode()
    {
        return acknowledgeMode;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    public int getJoinType()
    {
        return joinType;
    }

    public int getMaxConcurrentThreads()
    {
        return maxConcurrentThreads;
    }

    public int getConnectionCount()
    {
        return connectionCount;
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

    public boolean allowsConcurrent()
    {
        return isConcurrent;
    }

    public boolean getInDoubtDetection()
    {
        return inDoubtDetection;
    }

    public boolean getResolveWithHistory()
    {
        return resolveWithHistory;
    }

    public boolean getSerialSuspendOnError()
    {
        return serialSuspendOnError;
    }

    public int getPrefetchSize()
    {
        return prefetchSize;
    }

    /** How long (ms) an idle consumer waits for a message before it polls again. */
    public int getInactiveWaitTime()
    {
        // The stored long is narrowed to int; the starting 1000 ms passes through unchanged.
        return (int) inactiveWaitTime;
    }

    public String getExecuteUser()
    {
        return executeUser;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public boolean shouldIncludeOriginalMessage()
    {
        return includeOriginalMessage;
    }

    public ArrayList getDestinationFilterPairs()
    {
        // The live list, not a copy: changes a caller makes show in this trigger until the next
        // readSettings replaces the list.
        return destinationFilterPairs;
    }

    public int getDestinationFilterPairsCount()
    {
        // A null list counts as 0, although readSettings itself always leaves a list in place.
        return destinationFilterPairs == null ? 0 : destinationFilterPairs.size();
    }

    public ArrayList getRoutingRules()
    {
        // Also the live list; readSettings fills it with JMSRoutingRule objects.
        return routingRules;
    }
}
