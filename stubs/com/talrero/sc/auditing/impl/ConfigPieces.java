/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.impl;

import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The plain configuration objects of the auditing configuration file. */
class ConfigPieces
{
    static class Auditing implements IWmAuditingConfig
    {
        String serverId;
        int defaultMaxSize = 100000;
        long readTimeout = 1000;
        List<IWmDestinationConfig> destinations = new ArrayList<IWmDestinationConfig>();
        List<IWmQueueConfig> queues = new ArrayList<IWmQueueConfig>();
        List<IWmLoggerConfig> loggers = new ArrayList<IWmLoggerConfig>();

        public String getServerId() { return serverId; }
        public void setServerId(String id) { serverId = id; }
        public int getDefaultMaxSize() { return defaultMaxSize; }
        public long getReadTimeout() { return readTimeout; }
        public synchronized IWmDestinationConfig[] getDestinations() { return destinations.toArray(new IWmDestinationConfig[0]); }
        public synchronized IWmQueueConfig[] getQueues() { return queues.toArray(new IWmQueueConfig[0]); }
        public synchronized IWmLoggerConfig[] getLoggers() { return loggers.toArray(new IWmLoggerConfig[0]); }
        public synchronized void addDestination(IWmDestinationConfig d) { destinations.add(d); }
        public synchronized void addQueue(IWmQueueConfig q) { queues.add(q); }
        public synchronized void addLogger(IWmLoggerConfig l) { loggers.add(l); }
        public synchronized void deleteLogger(IWmLoggerConfig l)
        {
            for (int i = loggers.size() - 1; i >= 0; i--)
                if (loggers.get(i) == l || loggers.get(i).getName().equals(l.getName()))
                    loggers.remove(i);
        }

        IWmDestinationConfig destination(String name)
        {
            for (IWmDestinationConfig d : getDestinations())
                if (d.getName().equals(name))
                    return d;
            return null;
        }

        IWmQueueConfig queue(String name)
        {
            for (IWmQueueConfig q : getQueues())
                if (q.getName().equals(name))
                    return q;
            return null;
        }

        IWmLoggerConfig logger(String name)
        {
            for (IWmLoggerConfig l : getLoggers())
                if (l.getName().equals(name))
                    return l;
            return null;
        }
    }

    static class Destination implements IWmDestinationConfig
    {
        String name, uri, tz;
        IWmRolloverConfig[] rollover = new IWmRolloverConfig[0];

        public String getName() { return name; }
        public void setName(String n) { name = n; }
        public String getUri() { return uri; }
        public void setUri(String u) { uri = u; }
        public boolean isFile() { return uri != null && uri.startsWith("file:"); }
        public boolean isDirectory() { return uri != null && uri.startsWith("dir:"); }
        public boolean isDataSource() { return uri != null && !isFile() && !isDirectory(); }
        public String getTSTimeZone() { return tz; }
        public void setTSTimeZone(String t) { tz = t; }
        public IWmRolloverConfig[] getRolloverConfig() { return rollover; }
        public void setRolloverConfig(IWmRolloverConfig[] r) { rollover = r == null ? new IWmRolloverConfig[0] : r; }

        public String getUriPath()
        {
            if (isDirectory())
                return uri.substring("dir:".length());
            if (isFile())
            {
                try
                {
                    return new File(new URI(uri.trim())).getPath();
                }
                catch (Exception e)
                {
                    return uri.substring("file:".length());
                }
            }
            return null;
        }
    }

    static class Queue implements IWmQueueConfig
    {
        String name, destination;
        QueueType type = QueueType.VOLATILE;
        int maxSize, retries;
        long backoff;

        public String getName() { return name; }
        public void setName(String n) { name = n; }
        public QueueType getType() { return type; }
        public void setType(QueueType t) { type = t; }
        public boolean isGuaranteed() { return type == QueueType.GUARANTEED; }
        public String getDestination() { return destination; }
        public void setDestination(String d) { destination = d; }
        public int getMaxSize() { return maxSize; }
        public void setMaxSize(int s) { maxSize = s; }
        public int getRetries() { return retries; }
        public void setRetries(int r) { retries = r; }
        public long getBackoff() { return backoff; }
        public void setBackoff(long b) { backoff = b; }
    }

    static class Logger implements IWmLoggerConfig
    {
        String name, queue, destination;
        boolean validate;

        public String getName() { return name; }
        public void setName(String n) { name = n; }
        public String getQueue() { return queue; }
        public void setQueue(String q) { queue = q; }
        public String getDestination() { return destination; }
        public void setDestination(String d) { destination = d; }
        public boolean isAsynchronous() { return destination == null || destination.trim().length() == 0; }
        public boolean getValidate() { return validate; }
        public void setValidate(boolean v) { validate = v; }
    }

    static class Rollover implements IWmRolloverConfig
    {
        RolloverFreq freq = RolloverFreq.DAILY;
        long threshold;

        public RolloverFreq getFrequency() { return freq; }
        public void setFrequency(RolloverFreq f) { freq = f; }
        public long getThreshold() { return threshold; }
        public void setThreshold(long t) { threshold = t; }
    }
}
