/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.impl;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A logger. A synchronous one writes to its own destination in the caller's thread; an
 * asynchronous one puts records on its queue (bounded by the queue's maximum size) and a daemon
 * thread writes them to the queue's destination, retrying as the queue says, and hands what still
 * fails to the failed-audit log.
 */
class AuditLogger implements IWmAuditLogger
{
    private final AuditEngine engine;
    private final IWmLoggerConfig cfg;
    private final IWmQueueConfig queueCfg;
    private final ThreadLocal<UUID[]> contexts = new ThreadLocal<UUID[]>();
    private LinkedBlockingQueue<DestinationWriter.Entry> queue;
    private Thread worker;
    private volatile boolean closing;

    AuditLogger(AuditEngine engine, IWmLoggerConfig cfg, IWmQueueConfig queueCfg)
    {
        this.engine = engine;
        this.cfg = cfg;
        this.queueCfg = queueCfg;
        if (cfg.isAsynchronous() && queueCfg != null)
        {
            int max = queueCfg.getMaxSize() > 0 ? queueCfg.getMaxSize() : engine.defaultMaxSize();
            queue = new LinkedBlockingQueue<DestinationWriter.Entry>(max);
            worker = new Thread(new Runnable()
            {
                public void run()
                {
                    drain();
                }
            }, "AuditLogger-" + cfg.getName());
            worker.setDaemon(true);
            worker.start();
        }
    }

    public String getName()
    {
        return cfg.getName();
    }

    public void setContextStack(UUID[] stack)
    {
        contexts.set(stack);
    }

    public void logRecord(IWmAuditRecord record) throws WmAuditException
    {
        logRecord(new IWmAuditRecord[] { record });
    }

    public void logRecord(IWmAuditRecord[] records) throws WmAuditException
    {
        List<DestinationWriter.Entry> entries = entries(records);
        if (queue == null)
        {
            DestinationWriter w = engine.writer(cfg.getDestination());
            if (w == null)
                throw new WmAuditException("Logger " + cfg.getName() + " has no destination", null, 0);
            w.write(entries);
            return;
        }
        for (int i = 0; i < entries.size(); i++)
        {
            if (closing || !queue.offer(entries.get(i)))
                throw new WmAuditException("Queue of logger " + cfg.getName() + " is full", null, i);
        }
    }

    public boolean failRecord(IWmAuditRecord record)
    {
        return failRecord(new IWmAuditRecord[] { record });
    }

    public boolean failRecord(IWmAuditRecord[] records)
    {
        return fail(entries(records));
    }

    private boolean fail(List<DestinationWriter.Entry> entries)
    {
        DestinationWriter w = engine.writer(AuditEngine.FAILED_AUDIT_DESTINATION);
        if (w == null || w.getConfig().isDataSource())
            return false;
        try
        {
            w.write(entries);
            return true;
        }
        catch (WmAuditException e)
        {
            return false;
        }
    }

    private List<DestinationWriter.Entry> entries(IWmAuditRecord[] records)
    {
        List<DestinationWriter.Entry> list = new ArrayList<DestinationWriter.Entry>(records.length);
        String serverId = engine.serverId();
        for (int i = 0; i < records.length; i++)
            list.add(new DestinationWriter.Entry(records[i], contexts.get(), serverId));
        return list;
    }

    private void drain()
    {
        while (true)
        {
            DestinationWriter.Entry e;
            try
            {
                e = queue.poll(200, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ie)
            {
                e = null;
            }
            if (e == null)
            {
                if (closing)
                    return;
                continue;
            }
            List<DestinationWriter.Entry> one = Collections.singletonList(e);
            boolean written = false;
            for (int attempt = 0; !written && attempt <= queueCfg.getRetries(); attempt++)
            {
                if (attempt > 0 && !closing)
                {
                    try
                    {
                        Thread.sleep(queueCfg.getBackoff());
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                DestinationWriter w = engine.writer(queueCfg.getDestination());
                if (w == null)
                    break;
                try
                {
                    w.write(one);
                    written = true;
                }
                catch (WmAuditException ex)
                {
                }
            }
            if (!written)
                fail(one);
        }
    }

    /** Lets the worker write what is queued, then stops it. */
    void close()
    {
        closing = true;
        if (worker != null)
        {
            try
            {
                worker.join(60000);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
