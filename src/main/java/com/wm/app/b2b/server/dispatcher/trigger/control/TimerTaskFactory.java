/*
 * Creates timed retrieval tasks that Timer runs on its daemon thread. Each run first waits on the
 * broker sensor when a broker transport exists. It then asks the TriggerInputControl for a
 * consumer and hands it to the inbound service thread pool. The broker transport factory is looked
 * up by task constructors and cached in the factory for later tasks.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.ControlledInboundSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

public class TimerTaskFactory implements IDmRetrievalTaskFactory {

    boolean _debug=false;
	
    private BrokerTransportFactory _brokerTransportFactory;

    final ControlledInboundSvcThreadPool inboundThreadPool = ControlledInboundSvcThreadPool.getInstance();
    
	public IDmRetrievalTask create(String name, TriggerInputControl tic) throws CommException {
		IDmRetrievalTask task = new TimerTaskImpl(name, tic);
		return task;
	}

	

    class TimerTaskImpl extends TimerTask {
		String _name;
		TriggerInputControl _tic;

        public TimerTaskImpl(String name, TriggerInputControl tic) throws CommException {
			_name = name;
			_tic = tic;
			
            // The scan runs only while nothing is cached. If several managers expose a
            // BrokerTransportFactory, the last one enumerated is kept; if none does, every later
            // construction scans again.
            if (_brokerTransportFactory == null) {
                for ( Enumeration e = DispatcherManager.list(); e.hasMoreElements(); ) {
                    IDispatcherManager dm = (IDispatcherManager)e.nextElement();
                    TransportFactory tf = dm.getTransportFactory();
                    if ( tf instanceof BrokerTransportFactory ) {
                        _brokerTransportFactory = (BrokerTransportFactory)tf;
                    }
                }
            }
        }

        /**
         * This is called by the timer daemon. This is where the timed work
         * is processed: the input control prepares a consumer, which is then
         * run on the inbound thread pool.
         */
        public void run() {

            // run executes on the Timer daemon thread, so any time spent in waitIfNotConnected
            // holds back every later scheduled task.
            if ( _brokerTransportFactory != null ) {
                BrokerSensor brokerSensor = _brokerTransportFactory.getBrokerSensor();
                if ( brokerSensor != null )
                    brokerSensor.waitIfNotConnected();
            }

            // skip cancelled tasks
            if ( state == 1 )
                return;
			
			// Catching Throwable keeps the timer alive. Timer's loop recovers only from a
			// RuntimeException thrown by a task, and any other Throwable escaping run would end
			// its daemon thread.
			try {
				IDmConsumer consumer = _tic.prepareToExecute();				
				if ( consumer != null ) {					
					inboundThreadPool.runTarget( consumer );
				}


			}
			catch (Throwable t) {
				JournalLogger.logDebug(62, 98, null, t.toString());

				if ( _debug ) {
		        	System.out.println(Thread.currentThread().getName()+" calling TriggerInputControl----> exception while calling createTimerTask: "+t);
		        	t.printStackTrace();
				}				
			}

		}
		
		@Override
		public String toString() {
			return _name;
		}

		@Override
		public String getClientId() {
			return _tic.getClientId();
		}
	
    }
}
