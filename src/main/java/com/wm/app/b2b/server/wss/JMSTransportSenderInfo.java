/*
 * Holds the sender-side JMS transport settings that axis2 uses to send SOAP messages over JMS.
 * Settings come from a jms URI, a consumer web service endpoint alias, a WSBinder, or, for
 * replies, a connection alias name plus the correlation ID, Destination, request URI and trigger
 * of the request. initFromWSE fills reply-to, JNDI and connection alias data, and initFromBinder
 * then sets only values that are still null. At send time, getSettingsAsData expands the
 * connection alias into flat IData settings, getWaitTimeAsLong turns the wait time text into
 * milliseconds, and getURI returns the request URI unchanged for replies.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.NativeWMConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.JMSTransportInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.Config;

import java.util.HashMap;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

import org.apache.axis2.AxisFault;

/**
 * JMSTransportSenderInfo are simple beans that provide the info  
 * for axis2 to communicate over JMS.    
 *
 */
public class JMSTransportSenderInfo 
	extends JMSTransportInfo {
    /**
     * Default wait time in milliseconds, set once by the static block; getWaitTimeAsLong falls
     * back to it when the wait time is missing, negative or not a number.
     */
    private static long DEFAULT_WAIT_TIME;
    /**
     * Only the reply constructor and the setter assign this; the other constructors leave it null.
     */
    private String replyToCorrelationID = null;
    private Destination destination = null;
    /**
     * Set to true only by the reply constructor; getURI checks it to decide whether to return the
     * request URI.
     */
    private boolean isReply = false;
    private boolean replyAsText = false;
    /**
     * Assigned only in initFromBinder, so it stays false for instances built without a binder.
     */
    private boolean useCSQ;
    /**
     * The URI of the request being answered, kept so a reply can report the same URI from getURI.
     */
    private String requestURI = null;
    private JMSTrigger trigger = null;
    
    static {
        //==0 - max possible value
        //>0  - specified value
        int defaultWaitTimeInSec = Config.getPositiveIntProperty(10, "watt.server.soapjms.request.timeout");
        // A setting of 0 means no limit; any other value is seconds, so 10 becomes 10000 ms.
        if (0 == defaultWaitTimeInSec) {
            //Continue forever
            DEFAULT_WAIT_TIME = Long.MAX_VALUE;
        } else {
            // The product is computed in int before it is widened to long, so settings above
            // 2147483 seconds wrap around.
            DEFAULT_WAIT_TIME = 1000 * defaultWaitTimeInSec;
        }
    }
       
    /**
     * Create a new JMSTransportSenderInfo.
     * 
     * @param uri
     * 		the jms://{type}/{destination-name} uri that provides the data for this object. 
     * 
     * @throws Exception
     */
    public JMSTransportSenderInfo(String uri) throws Exception {
        super(uri);
        // The superclass has parsed the URI. When the URI names a web service endpoint alias but
        // no connection alias, the missing data is read from that consumer JMS endpoint. Lookup
        // failures are printed and swallowed, so the object keeps only the URI data.
        if (jmsConnectionAliasName == null && wsendpointName != null) {
            try {
                WSEndpoint wse = WSEndpointManagerFacade.getConsumerEndpoint(
                        wsendpointName, 
                        WSEndpoint.TransportInfo.TransportType.JMS);
                if (wse != null) {
                    initFromWSE(wse.getJMSEndpointInfo());
                }
            } catch (Exception e) {
                System.out.println("LOG ERROR: unable to retrieve WS Endpoint Alias: "+wsendpointName);
            }
        }
    }

    /**
     * Create a new JMSTransportSenderInfo.
     * 
     * @param jmsEndpoint
     * 		the JMSEndpointInfo object that provides the data for this object.
     * 
     * @throws AxisFault
     */
    public JMSTransportSenderInfo(WSEndpoint.JMSEndpointInfo jmsEndpoint) throws AxisFault {
        // No URI is parsed here, so every setting comes from the endpoint.
        if (jmsEndpoint == null)
            throw new AxisFault("Unable to create JMSTransportInfo. Missing JMS WS-Endpoint data");
        
        initFromWSE(jmsEndpoint);
    }
    
    public JMSTransportSenderInfo(WSBinder binder, String uri) throws Exception {
        super(uri);
        // The binder only supplies values that the URI left null.
        initFromBinder(binder);
    }
    
    /**
     * Create a new JMSTransportSenderInfo.
     * 
     * @param jmsEndpoint
     * 		the JMSEndpointInfo object that provides the data for this object.
     * @param binder
     *      the WSBinder object.
     * @param uri
     * 		the jms://{type}/{destination-name} uri that provides the data for this object. 
     * 
     * @throws Exception
     */
    public JMSTransportSenderInfo(WSEndpoint.JMSEndpointInfo jmsEndpoint, WSBinder binder, String uri) 
    	throws Exception {
        super(uri);
        // The endpoint is applied first, so its values take precedence over the binder's, which
        // only fill the remaining nulls.
        initFromWSE(jmsEndpoint);
        initFromBinder(binder);
    }

    public JMSTransportSenderInfo(
            String jmsConnectionAliasName, 
            String replyToCorrelationID, 
            Destination destination, 
            String uri, 
            JMSTrigger trigger) {
        // Reply form: the lookup variant is fixed to queue and destinationName is the literal text
        // "null", because the reply goes to the Destination object taken from the request rather
        // than to a named destination.
        this.lookupVariant = "queue";
        this.destinationName = "null";
        this.jmsConnectionAliasName = jmsConnectionAliasName;
        this.replyToCorrelationID = replyToCorrelationID;
        this.destination = destination;
        this.isReply = true;
        this.requestURI = uri;
        this.trigger = trigger;
    }

    private void initFromWSE(WSEndpoint.JMSEndpointInfo jmsEndpoint) {
    	
    	// A null endpoint is tolerated so that the three-argument constructor can be given one and
    	// still apply the binder.
    	if (jmsEndpoint == null) {
    		return;
    	}
    	
        // Reply to name
        if (jmsEndpoint.getReplyToName() != null 
        		&& jmsEndpoint.getReplyToName().length() > 0) {
            // Any reply-to type other than topic, including null, is treated as a queue.
            if ("topic".equalsIgnoreCase(jmsEndpoint.getReplyToType())) {
                this.setTopicReplyToName(jmsEndpoint.getReplyToName());
            } else {
                this.setReplyToName(jmsEndpoint.getReplyToName());
            }
        }
        
    	// Uses JNDI
		if ("jndi".equalsIgnoreCase(jmsEndpoint.getAliasType())) {
			// JNDI endpoints read their provider properties from the named JNDI alias. The
			// description key is skipped, the initial context factory and provider URL go to their
			// own fields, and each other key is copied into otherJndiProperties, which is created
			// on the first such key.
			setLookupVariant("jndi");
			
			if (jmsEndpoint.getConnectionFactoryName() != null
					&& jmsEndpoint.getConnectionFactoryName().length() > 0) {
				setJndiConnectionFactoryName(jmsEndpoint.getConnectionFactoryName());
			}
			
			if (jmsEndpoint.getJndiProviderAlias() != null
					&& jmsEndpoint.getJndiProviderAlias().length() > 0) {
	            Properties wse_jndiProperties;
	            wse_jndiProperties = JNDIConfigurationManager.getInstance()
	            						.getJNDIConfiguration(jmsEndpoint.getJndiProviderAlias());
	            
	            if (wse_jndiProperties != null
	            		&& !wse_jndiProperties.isEmpty()) {
					String keys[] = new String[wse_jndiProperties.size()];
					wse_jndiProperties.keySet().toArray(keys);
					
					for (int i = 0; i < keys.length; i++) {
						if (keys[i].equals("is.jndiAlias.description")) {
							continue;
						}
						
						if (keys[i].equals("java.naming.factory.initial")) {
							this.jndiInitialContextFactory = wse_jndiProperties.getProperty(keys[i]);
						}
						else if (keys[i].equals("java.naming.provider.url")) {
							this.jndiURL = wse_jndiProperties.getProperty(keys[i]);
						}
						else {
					        if (this.otherJndiProperties == null){
					            this.otherJndiProperties = new HashMap<>();
					        }
					        this.otherJndiProperties.put(keys[i], wse_jndiProperties.getProperty(keys[i]));
						}
					}
	            }
			}
		}
		else if ("jms".equalsIgnoreCase(jmsEndpoint.getAliasType())) {
			// An existing lookup variant, such as topic from the URI, is kept; queue is used only
			// when none was set.
			if (lookupVariant == null) { 
				lookupVariant = "queue";
			}

			// JMS Connection Alias from WSE
			if (jmsEndpoint.getJmsConnectionAlias() != null
					&& jmsEndpoint.getJmsConnectionAlias().length() > 0) {
				setJmsConnectionAliasName(jmsEndpoint.getJmsConnectionAlias());
			}
		}
    }
    
    private void initFromBinder(WSBinder wsb) {
        // Uses JNDI
        if (this.getLookupVariant().equalsIgnoreCase("jndi")) {
            // Each value is copied from the binder only when it is still null, so settings from
            // the URI or endpoint are never overwritten.
            if (this.getJndiConnectionFactoryName() == null){
                this.setJndiConnectionFactoryName(wsb.getJmsJndiConnectionFactoryName());
            }
            if (this.getJndiInitialContextFactory() == null){
                this.setJndiInitialContextFactory(wsb.getJmsJndiInitialContextFactory());
            }
            if (this.getJndiURL() == null){
                this.setJndiURL(wsb.getJmsJndiURL());
            }
        }
        // Generic Properties
        if (this.getDeliveryMode() == null){
            this.setDeliveryMode(wsb.getJmsDeliveryMode());
        }
        if (this.getPriority() == null){
            this.setPriority(wsb.getJmsPriority());
        }
        if (this.getTimeToLive() == null){
            this.setTimeToLive(wsb.getJmsTimeToLive());
        }
        // Reply to name
        if (this.getReplyToDestinationName() == null && wsb.getJmsReplyToName() != null) {
            if ("topic".equalsIgnoreCase(wsb.getJmsReplyToType())) {
                this.setTopicReplyToName(wsb.getJmsReplyToName());
            } else {
                this.setReplyToName(wsb.getJmsReplyToName());
            }
        }
        // Unlike the other settings, this flag is always taken from the binder.
        this.useCSQ = wsb.getUseCSQ();
    }
    
    @Override
    public IData getSettingsAsData() {
        // Without a connection alias, the settings come from the superclass as they are.
        if(jmsConnectionAliasName == null || this.jmsConnectionAliasName.length() < 1)
        {
            return super.getSettingsAsData();
        }
        IData iData = IDataFactory.create();
        IDataCursor ic = iData.getCursor();
        try {
            // The alias is resolved from the JMS subsystem's runtime configuration at call time,
            // so its current definition is used rather than the one in effect when this object was
            // built.
            ConnectionAlias ca = JMSSubsystem.getInstance().getRuntimeConfiguration()
                    .getConnectionAlias(this.jmsConnectionAliasName);

            // Native aliases report queue unless the lookup variant is topic. Every other alias is
            // cast to JNDIConnectionAlias and reported as jndi, together with its factory name and
            // JNDI properties.
            if(ca instanceof NativeWMConnectionAlias)
            {
                // A null lookup variant throws here; the catch below then returns the IData with
                // whatever was put before the exception, which is nothing at this point.
                if(this.lookupVariant.equalsIgnoreCase("topic"))
                {
                    IDataUtil.put(ic, "lookupVariant", "topic");
                    IDataUtil.put(ic, "connectUsing", "topic");
                }
                else
                {
                    IDataUtil.put(ic, "lookupVariant", "queue");
                    IDataUtil.put(ic, "connectUsing", "queue");
                }
                IDataUtil.put(ic, "jmsConnectionAliasName", this.jmsConnectionAliasName);
            }
            else
            {
                // If the alias is null or of another type, the resulting exception is caught below
                // and the partially filled IData is returned.
                JNDIConnectionAlias jca = (JNDIConnectionAlias)ca;
                IDataUtil.put(ic, "lookupVariant", "jndi");
                IDataUtil.put(ic, "connectUsing", "jndi");
                if(jca.getConnectionFactoryName() != null && jca.getConnectionFactoryName().length() > 0)
                    IDataUtil.put(ic, "jndiConnectionFactoryName", jca.getConnectionFactoryName());

                Properties jndiProp = jca.getJNDIProperties();
                if(jndiProp != null && !jndiProp.isEmpty()){
                    String keys[] = new String[jndiProp.size()];
                    jndiProp.keySet().toArray(keys);
                    
                    IData otherJndiProperties = null;
                    IDataCursor otherCr = null;
                    for(int i = 0; i < keys.length; i++){
                            if(keys[i].equals("is.jndiAlias.description")){
                                    continue;
                            }
                            if(keys[i].equals("java.naming.factory.initial")){
                                IDataUtil.put(ic, "jndiInitialContextFactory", jndiProp.getProperty(keys[i]));
                            }
                            else if(keys[i].equals("java.naming.provider.url"))
                            {
                                IDataUtil.put(ic, "jndiURL", jndiProp.getProperty(keys[i]));
                            }
                            else{
                                if(otherJndiProperties == null){
                                    otherJndiProperties = IDataFactory.create();
                                    otherCr = otherJndiProperties.getCursor();
                                }
                                IDataUtil.put(otherCr, keys[i], jndiProp.getProperty(keys[i]));
                            }
                            // Once the nested IData exists, it is put again on each later key, so
                            // the parent holds it under the single key otherJndiProperties.
                            if(otherJndiProperties != null){
                                IDataUtil.put(ic, "otherJndiProperties", otherJndiProperties);
                            }
                    }
                }
            }
        }catch(Exception e) {
            // ignored; the settings gathered so far are returned
        }
        // The cursor is released whether or not an exception was caught.
        ic.destroy();
        return iData;
    }
    
    /**
     * Converts the inherited wait time text to milliseconds. For example, "5000" gives 5000 and
     * "0" gives Long.MAX_VALUE (no limit), while null, "-1" or "abc" give DEFAULT_WAIT_TIME.
     */
    public long getWaitTimeAsLong() {
        long waitTimeLong;
        if (waitTime != null) {
            try {
                waitTimeLong = Long.parseLong(waitTime);
                if (waitTimeLong < 0) {
                    waitTimeLong = DEFAULT_WAIT_TIME;
                } else if (waitTimeLong == 0) {
                    waitTimeLong = Long.MAX_VALUE;
                }
            } catch (NumberFormatException nfe) {
                waitTimeLong = DEFAULT_WAIT_TIME;
            }
        } else {
            waitTimeLong = DEFAULT_WAIT_TIME;
        }
        return waitTimeLong;
    }
    
    /**
     * @return Returns the replyToCorrelationID.
     */
    public String getReplyToCorrelationID() {
        return replyToCorrelationID;
    }
    /**
     * @param replyToCorrelationID The replyToCorrelationID to set.
     */
    public void setReplyToCorrelationID(String replyToCorrelationID) {
        this.replyToCorrelationID = replyToCorrelationID;
    }
    /**
     * @return Returns the destination.
     */
    public Destination getDestination() {
        return destination;
    }
    /**
     * @param destination The destination to set.
     */
    public void setDestination(Destination destination) {
        this.destination = destination;
    }
    
    /**
     * Determines if the saved destination is a temporary destination
     * 
     * @return true when the destination for this object is temporary, otherwise false.  
     */
    public boolean isTempDestination() {
        // A null destination counts as not temporary.
        if (this.destination != null) {
            if ((this.destination instanceof TemporaryQueue)
                    || (this.destination instanceof TemporaryTopic)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isReply() {
        return this.isReply;
    }
    
    public void setReplyAsText(boolean replyAsText) {
        this.replyAsText = replyAsText;
    }
    
    public boolean isReplyAsText() {
        return this.replyAsText;
    }
    
    public JMSTrigger getJMSTrigger() {
        return this.trigger;
    }
    
    public boolean getUseCSQ(){
        return this.useCSQ;
    }
    
    @Override
    public String getURI(
            boolean includeConnFactoryName, 
            boolean includeJNDIParams, 
            boolean includeJMSConAliasName, 
            boolean includeMessageProperties, 
            boolean includeTargetService, 
            boolean includeOtherProperties) 
    	throws Exception {
        // A reply with a non-empty request URI returns it as it is and ignores every include flag.
        // Otherwise the superclass builds the URI from the current settings.
        if (this.isReply &&
            (this.requestURI != null && this.requestURI.length() > 0)) {
            return this.requestURI;
        }
        return super.getURI(
        		includeConnFactoryName, 
        		includeJNDIParams, 
        		includeJMSConAliasName, 
        		includeMessageProperties, 
        		includeTargetService, 
        		includeOtherProperties);
    }
}
