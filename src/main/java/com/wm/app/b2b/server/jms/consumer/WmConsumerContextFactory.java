package com.wm.app.b2b.server.jms.consumer;

import COM.activesw.api.client.BrokerClientInfo;

import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.NativeWMConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

public class WmConsumerContextFactory extends ConsumerContextFactory {
    
    /**
     * Defaults to true; this is read once when the class loads.
     */
    public static final boolean WMJMS_CLIENT_ID_SHARING = Config.getBooleanProperty (true, "watt.server.jms.trigger.wmjms.clientIDSharing");
    
    private static final String PREFETCH_SIZE_PROPERTY = "watt.server.jms.trigger.maxPrefetchSize";
    private static final int    PREFETCH_SIZE_DEFAULT  = 10;
    // _maxReceive will be the trigger's prefetch size, or the configured
    // prefetch size if the trigger doesn't specify one
    private int   _maxReceive;

    /**
     * Creates a new Factory to generate new consumer contexts, based upon an
     * admin alias and a trigger.
     * @param connectionAlias
     * @param trigger
     */
    public WmConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger) {
        super(connectionAlias, trigger);

        // use the trigger prefetch size, or the static config prefetch size if the trigger has none
        int triggerPrefetchSize = trigger.getPrefetchSize();
        // A prefetch of 0 from the trigger is kept here and raised to 1 when applied; only
        // negative values use the configured default.
        if (triggerPrefetchSize >= 0)
            _maxReceive = triggerPrefetchSize;
        else
            _maxReceive = Config.getIntProperty(PREFETCH_SIZE_DEFAULT, PREFETCH_SIZE_PROPERTY);
    }

    /**
     * Creates a MessageConsumer from the set properties.<br><br>
     * 
     * Note: uses wmJMS-specific method to check if durable subscriber is shared state<br>
     * Note: uses wmJMS-specific method for determining if Consumer can accept more messages
     * before being cleaned up<br>
     * @param destinationFilterPair
     * @param session
     * @return newly created MessageConsumer
     * @exception JMSException
     * 
     */
    protected MessageConsumer createMessageConsumer(JMSDestinationFilterPair destinationFilterPair, Session session)
        throws JMSSubsystemException, ResourceUnavailableException, JMSException{

        String destinationName = destinationFilterPair.getDestinationName();
        int destinationType = destinationFilterPair.getDestinationType();
        String messageSelector = 	destinationFilterPair.getMesageSelector();
        String subscriberName = destinationFilterPair.getDurableSubscriberName();
		
        Object destination;
		
        // get the destination
        if (destinationType == 1 && (subscriberName != null) && (subscriberName.length() > 0)){
	
            // we're using the WM-specific API to determine if this is
            // a shared durable simple subject
            try {			
                if (_connectionAlias instanceof NativeWMConnectionAlias) {
                    // Native aliases look the topic up through the wmJMS factory; the casts to
                    // WmTopic below need a wmJMS topic in either case.
                    destination = WmJMSFactory.getTopic(destinationName);
                } else {
                    destination = _connectionAlias.getDestination (destinationName, destinationType);
                }

                // DURABLE SUBSCRIBERS 

                // Implementation Note: depending on our configuration setting, we will set the Durable
                // Subscriber State Property on the wmTopic subject itself.

                //
                // Check if Simple Subject has a subscriber state on it already; if one exists then
                // get it and use it to set trigger properties
                //

                BrokerClientInfo bc = _connectionAlias.getSubscriberClientInfo(subscriberName);
                // No existing subscriber state means this trigger sets sharing from config and
                // ordering from its own concurrency flag.
                if (bc == null) {

                    if (WMJMS_CLIENT_ID_SHARING == true) {
                        ((WmTopic)destination).setSharedState(true);
                    } else {
                        ((WmTopic)destination).setSharedState(false);
                    }
  
                    // No Subscriber state: check if trigger is marked as allowed concurrent,
                    // if so then the subject is marked as no order, otherwise
                    // the subject is marked as strict order
                    if (_trigger.allowsConcurrent()==true) {
                        ((WmTopic) destination).setSharedStateOrdering(0);
                    } else {
                        ((WmTopic) destination).setSharedStateOrdering(1);
                    }

                } else {
                    // Subscriber state already exists so set the trigger properties accordingly

                    // determine if this is shared strict or no ordering
                    if ("Publisher".equals(bc.shared_event_ordering)) {
                        ((WmTopic)destination).setSharedStateOrdering(1);
                    } else { // = "No Order"
                        ((WmTopic)destination).setSharedStateOrdering(0);
                    }

                    // determine if we can share consumer state or not
                    if (bc.can_share_state) {
                        ((WmTopic)destination).setSharedState( true );
                    } else {
                        ((WmTopic)destination).setSharedState( false );
                    }
                }  

		
            } catch (Exception ex) {		
                // Any failure here, including a ClassCastException from a non-wmJMS topic, is
                // wrapped as a subsystem error.
                throw new JMSSubsystemException(ex);
            }

        } else {	
            destination = _connectionAlias.getDestination (destinationName, destinationType);
        }

        MessageConsumer consumer;

        // create the consumer
        if (destination instanceof Queue){

            // queue consumer

            consumer = session.createConsumer ((Destination) destination, messageSelector);

        } else {

            // topic consumer
            // check for durable subscriber set true or false
            boolean noLocal = destinationFilterPair.getDurableSubscriberNoLocal();

            // Here a name made only of whitespace counts as empty, because the name is trimmed,
            // unlike the untrimmed check above.
            if (subscriberName != null && 
                subscriberName.trim().length() > 0){
                consumer = session.createDurableSubscriber(	(Topic) destination, 
                                                            encodeName(subscriberName),
                                                            messageSelector,
                                                            noLocal);
            } else {
                consumer = session.createConsumer ((Destination) destination, messageSelector);
            }
        }

        // note we are using a setter method on the consumer from wmJMS that
        // limits how many messages the consumer prefetches (at least 1).

        if (consumer instanceof WmMessageConsumer) {

            // Values below 1 are raised to 1, so a prefetch of 0 still fetches one message at a
            // time.
            int maxReceive = (_maxReceive < 1) ? 1 : _maxReceive;
            JournalLogger.logDebugPlus(4, 80, 134, Integer.valueOf(maxReceive));

            try {				
                ((WmMessageConsumer) consumer).setMaxReceive(maxReceive);
            } catch (JMSException jmse) {
                throw new JMSSubsystemException(jmse);
            }
        }

        return consumer;
    }

}
