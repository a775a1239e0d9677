package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Writes the service audit records the service's own audit settings ask for: at its start, on
 * success and on error, with the pipeline when its document setting says so (1 on errors, 2
 * always). Audit option 1 audits every run of the service, 2 only a run at the top level (not
 * called from another service), 0 none.
 */
public class AuditProcessor implements InvokeChainProcessor {
    /**
     * Shared by all instances, so only the first one logs the start message.
     */
    static boolean running;

    public AuditProcessor() {
        init();
    }

    static synchronized void init() {
        if (!running) {
            JournalLogger.logInfo(23, 25);
            running = true;
        }
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        int option = se.getAuditOption();
        InvokeState state = InvokeState.getCurrentState();
        // && binds before ||: option 1 always, option 2 only with no invoke state or a call stack
        // of at most one, that is this service itself.
        boolean audit = option == 1 || option == 2 && (state == null || state.getCallStack().size() <= 1);
        AuditSettings as = se.getAuditSettings();
        // 0 never includes the pipeline, 1 includes it on error records, 2 on every record.
        int doc = as.isDocumentAuditEnabled();
        if (audit && as.isStartAuditEnabled()) {
            AuditLogManager.auditLog(se, doc == 2 ? pipeline : null, 1);
        }
        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } catch (ServerException e) {
            // Written before rethrowing; a thrown Error passes without an error record.
            if (audit && as.isErrorAuditEnabled()) {
                AuditLogManager.auditLog(se, doc >= 1 ? pipeline : null, 4);
            }
            throw e;
        } catch (RuntimeException e) {
            if (audit && as.isErrorAuditEnabled()) {
                AuditLogManager.auditLog(se, doc >= 1 ? pipeline : null, 4);
            }
            throw e;
        }
        if (audit && as.isCompleteAuditEnabled()) {
            // The success record carries the service's output, not the input pipeline.
            AuditLogManager.auditLog(se, doc == 2 ? status.getOutput() : null, 2);
        }
    }
}
