/*
 * Collects completion listeners per InvokeState and notifies them when the top-level service of
 * that invocation ends. Listeners are added or removed from the thread whose current InvokeState
 * keys them. process runs the rest of the invoke chain, records failures on the ServiceStatus and
 * then calls serviceCompleted, which calls each listener and discards the state's entry. The
 * shared map is guarded by synchronizing on the map itself, and one instance is shared through
 * getInstance.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.resources.ServiceCompletionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ServiceCompletionImpl implements IServiceCompletionInfo {
    public static final int ART_LISTENER = 0;
    public static final int JMS_LISTENER = 1;
    public static final int TXM_LISTENER = 2;
    public static final int MTOM_LISTENER = 3;
    static final boolean _dbg = false;
    static ServiceCompletionImpl gInstance;
    /**
     * Entries live from the first addListener on a state until serviceCompleted runs at that
     * state's top level.
     */
    HashMap<InvokeState, Set> gISMap;

    /**
     * Lazy creation under the class lock yields a single instance.
     */
    public static synchronized ServiceCompletionImpl getInstance() {
        if (gInstance == null) {
            gInstance = new ServiceCompletionImpl();
        }
        return gInstance;
    }

    ServiceCompletionImpl() {
        this.gISMap = new HashMap();
    }

    /**
     * Fails with a severity-1 ServerException when the thread has no InvokeState to key the
     * listener by.
     */
    public void addListener(IServiceCompletionListener listener) throws ServerException {
        synchronized (this.gISMap) {
            InvokeState is = InvokeState.getCurrentState();
            if (is == null) {
                ServerException se = new ServerException(ServiceCompletionBundle.class, ServiceCompletionBundle.INVOKE_STATE_NOT_PRESENT, (Object[]) null);
                se.setSeverity(1);
                throw se;
            }

            Set listeners = this.gISMap.get(is);
            if (listeners == null) {
                // The set orders and deduplicates by MyComparator, so contains treats two
                // listeners that it compares as equal as the same listener.
                listeners = new TreeSet(new MyComparator());
                this.gISMap.put(is, listeners);
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(IServiceCompletionListener listener) {
        synchronized (this.gISMap) {
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                Set listeners = this.gISMap.get(is);
                if (listeners != null) {
                    listeners.remove(listener);
                }

            }
        }
    }

    public void serviceCompleted(boolean succeeded) throws ServerException {
        ServerException anySE = null;
        ISRuntimeException anyISRE = null;
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            ServerException se = new ServerException(ServiceCompletionBundle.class, ServiceCompletionBundle.INVOKE_STATE_NOT_PRESENT, (Object[]) null);
            se.setSeverity(1);
            throw se;
        } else if (is.getCallStack().size() > 1) {
            // only the top-level service notifies the listeners
            return;
        } else {
            NSService serv = null;
            Set listeners = null;
            synchronized (this.gISMap) {
                // Only the lookup holds the lock; the listeners are called outside it.
                listeners = this.gISMap.get(is);
            }

            if (listeners != null) {
                Iterator it = listeners.iterator();

                while (it.hasNext()) {
                    IServiceCompletionListener callback = (IServiceCompletionListener) it.next();

                    // Each failure is logged, and the first ISRuntimeException and the first other
                    // failure are kept, so later listeners still run; throwables that are not
                    // ServerExceptions are wrapped in a ServerException.
                    try {
                        if (callback != null) {
                            if (succeeded) {
                                callback.serviceSucceeded(is.getPipeline());
                            } else {
                                Values errorInfo = is.getErrorInfo();
                                // Error info is passed as IData, or null when the state has none.
                                callback.serviceFailed(is.getPipeline(), errorInfo == null ? null : errorInfo.getIData());
                            }
                        }
                    } catch (ISRuntimeException isre) {
                        JournalLogger.logError(9998, 15, isre);
                        if (anyISRE == null) {
                            anyISRE = isre;
                        }
                    } catch (ServerException se) {
                        JournalLogger.logError(9998, 15, se);
                        if (anySE == null) {
                            anySE = se;
                        }
                    } catch (Throwable t) {
                        JournalLogger.logError(9998, 15, t);
                        if (anySE == null) {
                            anySE = new ServerException(t);
                        }
                    }
                }

                synchronized (this.gISMap) {
                    // Removing the entry means a later addListener on the same state starts a new
                    // set.
                    this.gISMap.remove(is);
                }

                // Kept errors are rethrown only after success, an ISRuntimeException before a
                // ServerException; after a failed service they are only logged.
                if (succeeded) {
                    if (anyISRE != null) {
                        throw anyISRE;
                    }

                    if (anySE != null) {
                        throw anySE;
                    }
                }

            }
        }
    }

    /**
     * An ISRuntimeException is recorded and rethrown, while a ServerException, or any other
     * throwable wrapped in an InvokeException, is only recorded on status. The finally block
     * reports success when the status is STATUS_SUCCESS or STATUS_NONE, and if serviceCompleted
     * throws there, that exception replaces any already in flight.
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } catch (ISRuntimeException isre) {
            status.setException(isre);
            throw isre;
        } catch (ServerException srvex) {
            status.setException(srvex);
        } catch (Throwable t) {
            InvokeException ie = new InvokeException(t);
            status.setException(ie);
        } finally {
            this.serviceCompleted(status.getStatus() == ServiceStatus.STATUS_SUCCESS || status.getStatus() == ServiceStatus.STATUS_NONE);
        }

    }

    void log(String msg) {
        System.out.println(msg);
    }
}
