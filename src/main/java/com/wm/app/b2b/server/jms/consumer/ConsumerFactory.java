package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.JournalLogger;

import javax.jms.ConnectionMetaData;

/**
 * Chooses a consumer context factory from the provider name in the connection metadata, then
 * chooses a serial or concurrent consumer from the trigger.
 */
class ConsumerFactory {
	/**
	 * The index is shared by all calls and keeps the last value parsed. A call whose connection ID
	 * has no numeric suffix reuses the previous call's index.
	 */
	private static int _index = 0;
	
	static Consumer createConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID, 
			ControlledConsumerThreadPool threadPool) 
		throws JMSSubsystemException, ResourceUnavailableException {
		// a trigger connection ID ending in _WMIS_CONNECTION_ID<number> sets the consumer index
		if (triggerConnectionID != null && triggerConnectionID.length() > 0) {
			// lastIndexOf uses the final marker. For example, "trg_WMIS_CONNECTION_ID3" yields the
			// suffix "3", so the index becomes 3.
			int index = triggerConnectionID.lastIndexOf("_WMIS_CONNECTION_ID");
			 
			// At least one character must follow the marker. An ID that ends with the marker
			// leaves the index unchanged.
			if (index > -1 && triggerConnectionID.length() > index + "_WMIS_CONNECTION_ID".length()) {
				String n = triggerConnectionID.substring(index + "_WMIS_CONNECTION_ID".length());
				try {
					// if String to int parse works, we replace the index. Otherwise we just keep the current one
					_index = Integer.valueOf(n);
				} catch (NumberFormatException nfe) {
					// keep the current index
				}
			}
		}
		
		String name = null;
		// Both versions stay 0 when the metadata is null or reading it fails.
		int majorVersion=0, minorVersion=0;
		// read the provider name and version to pick the consumer context factory
    	try {
    		ConnectionMetaData metaData = connectionAlias.getMetaData();
    		if(metaData != null){
    			name = metaData.getJMSProviderName();
    			majorVersion = metaData.getProviderMajorVersion();
    			minorVersion = metaData.getProviderMinorVersion(); 	
    		}
    		if (name == null) {
				JournalLogger.logInfo(33, 134, connectionAlias.getName());
				// An empty name matches none of the known providers and falls through to the
				// default factory.
				name = "";
    		} 
    	}
    	catch (Exception ex) {
			JournalLogger.logInfo(34, 134, connectionAlias.getName(), ex);
			name = "";
    	} 

    	// The match is exact and case-sensitive, and any unlisted name gets the default consumer.
    	if (name.equals("webMethods JMS Provider")) {
    		return createWmConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, majorVersion, minorVersion);
    		
    	} else if (name.equals("IBM WebSphere MQ")) {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "WebSphere MQ");
    		
    	} else if (name.equals("BEA Systems, Inc.")) {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "WebLogic");
    		
    	} else if (name.equals("SonicMQ")) {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "Sonic MQ");
    		
    	} else {
    		return createDefaultConsumer(connectionAlias, trigger, triggerConnectionID, threadPool, "default");
    	}
	}
	
	private static Consumer createWmConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID,
			ControlledConsumerThreadPool threadPool, int majorVersion, int minorVersion) 
		throws JMSSubsystemException, ResourceUnavailableException {
		ConsumerContextFactory ccf;
		// A non-empty connection ID selects the complex factory that takes the ID, and an empty or
		// null one selects the plain factory.
		if (triggerConnectionID!=null && triggerConnectionID.length() > 0) {
			JournalLogger.logDebugPlus(1, 8, 134, "webMethods", 
					triggerConnectionID);
			ccf = new WmComplexConsumerContextFactory(connectionAlias, trigger, triggerConnectionID);
		} else {
			JournalLogger.logDebugPlus(1, 8, 134, "webMethods", 
					trigger.getName());
			ccf = new WmConsumerContextFactory(connectionAlias, trigger);
		}
		return createConsumer(connectionAlias, trigger, threadPool, ccf);
	}
	
	private static Consumer createDefaultConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID,
			ControlledConsumerThreadPool threadPool, String name) 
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
		return createConsumer(connectionAlias, trigger, threadPool, ccf);
	}
	
	private static Consumer createConsumer(ConnectionAlias connectionAlias, JMSTrigger trigger,  
			ControlledConsumerThreadPool threadPool,
			ConsumerContextFactory ccf) 
		throws JMSSubsystemException, ResourceUnavailableException {
		// Only concurrent consumers receive the shared index, and serial consumers ignore it.
		if (trigger.allowsConcurrent()) {
			return new ConcurrentConsumer(connectionAlias, trigger, threadPool, ccf, _index);
		} else {
			return	new SerialConsumer(connectionAlias, trigger, threadPool, ccf);
		}
	}	
}
