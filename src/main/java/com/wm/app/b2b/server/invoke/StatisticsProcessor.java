package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Invoke-chain step that records a start and end statistic around the rest of the chain, and
 * counts a failure of the service: an ISRuntimeException as a transient error, any other as a
 * service error.
 */
public class StatisticsProcessor implements InvokeChainProcessor {
    static boolean running;

    public StatisticsProcessor() {
        init();
    }

    /**
     * Logs the startup message only once per class, however many instances are built.
     */
    static synchronized void init() {
        if (!running) {
            JournalLogger.logInfo(22, 25);
            running = true;
        }
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        NSName svcName = se.getNSName();
        status.setStartTime(Statistics.startInvoke(svcName));

        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } catch (ISRuntimeException isre) {
            Statistics.addTransientError(se.getNSName());
            throw isre;
        } catch (ServerException e) {
            Statistics.addServiceError(svcName);
            throw e;
        } catch (RuntimeException e) {
            Statistics.addServiceError(svcName);
            throw e;
        } finally {
            Statistics.endInvoke(svcName, status.getStartTime());
        }

    }
}
