/*
 * Builds the consumer for a JMS trigger. It first derives a consumer index from the suffix of the
 * trigger connection ID. It then reads the provider name and version from the alias metadata: the
 * webMethods provider gets the Wm context factories, and any other name, including an unreadable
 * one, gets the generic ones. In both paths a non-empty connection ID selects the complex factory
 * variant. The trigger's concurrency setting then picks a concurrent consumer, which takes the
 * index, or a serial one.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.JournalLogger;

import javax.jms.ConnectionMetaData;

class ConsumerFactory {
	static Consumer createConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID, 
			ControlledConsumerThreadPool threadPool) 
		throws JMSSubsystemException, ResourceUnavailableException {
		// a trigger connection ID ending in _WMIS_CONNECTION_ID<number> sets the consumer index;
		// without one the index is 0
		int consumerIndex = 0;
		if (triggerConnectionID != null && triggerConnectionID.length() > 0) {
			// lastIndexOf means an ID that contains the marker more than once uses only the text
			// after its last occurrence.
			int index = triggerConnectionID.lastIndexOf("_WMIS_CONNECTION_ID");
			 
			// At least one character must follow the marker. An ID that ends with the marker
			// leaves the index at 0.
			if (index > -1 && triggerConnectionID.length() > index + "_WMIS_CONNECTION_ID".length()) {
				// The marker is 19 characters long. For "orders_WMIS_CONNECTION_ID3" it starts at
				// 6, so the substring from 25 is "3" and the index becomes 3. A suffix such as
				// "abc" fails to parse and leaves the index at 0.
				String n = triggerConnectionID.substring(index + "_WMIS_CONNECTION_ID".length());
				try {
					// if String to int parse works, we replace the index. Otherwise it stays 0
					consumerIndex = Integer.valueOf(n);
				} catch (NumberFormatException nfe) {
					// keep index 0
				}
			}
		}
		
		String name = null;
		// Both versions stay 0 when the metadata is null or reading it throws; only
		// createWmConsumer receives them.
		int majorVersion=0, minorVersion=0;
		// read the provider name and version to pick the consumer context factory
    	try {
    		ConnectionMetaData metaData = connectionAlias.getMetaData();
    		if(metaData != null){
    			name = metaData.getJMSProviderName();
    			majorVersion = metaData.getProviderMajorVersion();
    			minorVersion = metaData.getProviderMinorVersion(); 	
    		}
    		// A null name, from missing metadata or a provider that reports none, is logged and
    		// replaced by "" so the equals chain below cannot throw and falls through to the
    		// default branch.
    		if (name == null) {
				JournalLogger.logInfo(33, 134, connectionAlias.getName());
				name = "";
    		} 
    	}
    	catch (Exception ex) {
			// A metadata failure is logged and treated like a missing name, so creation goes on
			// with the default factory instead of failing.
			JournalLogger.logInfo(34, 134, connectionAlias.getName(), ex);
			name = "";
    	} 

    	// The provider names are matched exactly and case-sensitively; any variant spelling gets
    	// the default factory.
    	if (name.equals("webMethods JMS Provider")) {
    		return createWmConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, majorVersion, minorVersion, consumerIndex);
    		
    	} else if (name.equals("IBM WebSphere MQ")) {
    		// The label is used only in the debug log of createDefaultConsumer, and only when
    		// there is no connection ID.
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "WebSphere MQ", consumerIndex);
    		
    	} else if (name.equals("BEA Systems, Inc.")) {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "WebLogic", consumerIndex);
    		
    	} else if (name.equals("SonicMQ")) {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "Sonic MQ", consumerIndex);
    		
    	} else {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "default", consumerIndex);
    	}
	}
	
	private static Consumer createWmConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID,
			ControlledConsumerThreadPool threadPool, int majorVersion, int minorVersion, int consumerIndex) 
		throws JMSSubsystemException, ResourceUnavailableException {
		ConsumerContextFactory ccf;
		// A non-empty connection ID selects the complex factory, which receives that ID, and the
		// log shows the ID; otherwise the log shows the trigger name.
		if (triggerConnectionID!=null && triggerConnectionID.length() > 0) {
			JournalLogger.logDebugPlus(1, 8, 134, "webMethods", 
					triggerConnectionID);
			ccf = new WmComplexConsumerContextFactory(connectionAlias, trigger, triggerConnectionID);
		} else {
			JournalLogger.logDebugPlus(1, 8, 134, "webMethods", 
					trigger.getName());
			ccf = new WmConsumerContextFactory(connectionAlias, trigger);
		}
		return createConsumer(connectionAlias, trigger, threadPool, ccf, consumerIndex);
	}
	
	private static Consumer createDefaultConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID,
			ControlledConsumerThreadPool threadPool, String name, int consumerIndex) 
		throws JMSSubsystemException, ResourceUnavailableException {
		ConsumerContextFactory ccf;
		if (triggerConnectionID!=null && triggerConnectionID.length() > 0) {
			JournalLogger.logDebugPlus(1, 8, 134, "webMethods", 
					triggerConnectionID);
			ccf = new ComplexConsumerContextFactory(connectionAlias, trigger, triggerConnectionID);
		} else {
			JournalLogger.logDebugPlus(1, 8, 134, name,
					trigger.getName());
			ccf = new ConsumerContextFactory(connectionAlias, trigger);
		}
		return createConsumer(connectionAlias, trigger, threadPool, ccf, consumerIndex);
	}
	
	/**
	 * Both factory paths end here, so the concurrent-or-serial choice does not depend on the
	 * provider.
	 */
	private static Consumer createConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger,  
			ControlledConsumerThreadPool threadPool,
			ConsumerContextFactory ccf, int consumerIndex) 
		throws JMSSubsystemException, ResourceUnavailableException {
		// Only concurrent consumers receive the index, and serial consumers ignore it.
		if (trigger.allowsConcurrent()) {
			return new ConcurrentConsumer(connectionAlias, trigger, threadPool, ccf, consumerIndex);
		} else {
			return	new SerialConsumer(connectionAlias, trigger, threadPool, ccf);
		}
	}	
}
