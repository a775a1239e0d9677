package com.wm.app.b2b.server.jms.producer;

import com.talrero.jms.impl.WmMessageImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.ErrorResolver;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Session;

class Producer
{
    ConnectionAlias _alias;
    Session         _session;
    MessageProducer _sender;
    MessageCoder    _coder;
    ErrorResolver   _er;

    //This is the list of properties reserved for the JMS provider
    final String[] JMS_PROVIDER_RESERVED_PROPERTIES ={"JMSXUserID","JMSXAppID","JMSXDeliveryCount","JMSXProducerTXID","JMSXConsumerTXID","JMSXRcvTimestamp","JMSXState"};

    // producer that creates its own sender
    Producer(ConnectionAlias alias, Destination destination, Session session)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        this(alias, destination, session, null);
    }

    // producer using the given sender (created here if null)
    Producer(ConnectionAlias alias, Destination destination, Session session, MessageProducer sender)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        if (session == null)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "session");

        try
        {
            _alias = alias;
            _session = session;

            if (sender == null)
            {
                // A null destination makes an unbound producer, so each send must then pass a
                // destination.
                _sender = session.createProducer(destination);
            }
            else // supplied by caller
            {
               _sender = sender;
            }

            _coder = new DefaultMessageCoder();
            _er = alias.getErrorResolver();

        }
        // InvalidDestinationException
        catch (InvalidDestinationException ide) { throw new JMSSubsystemException(ide); }
        // only thrown if supported and fails authorization
        catch (JMSSecurityException se)         { throw new JMSSubsystemException(se);  }
        catch (javax.jms.IllegalStateException ise) { throw new ResourceUnavailableException(ise); }
        // catch any remaining connection exceptions; categorize them and re-throw
        catch (JMSException jmse)
        {
            // _er is assigned only after the sender is created, so a failure in createProducer
            // always comes here with _er null and is treated as recoverable.
            if ((_er != null) && _er.isFatal(jmse))
                throw new JMSSubsystemException(jmse);
            else
                throw new ResourceUnavailableException(jmse);
        }
    }

    // producer without a fixed destination; the destination is passed to send
    Producer(ConnectionAlias alias, Session session)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        this(alias, null, session);
    }

    /**
     * Deliver a message using the headers and properties contained within the envelope.
     *
     * @param  message     the envelope holding header, properties and body
     * @param destination
     * @return the message that was sent
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    Message send(IData message, Destination destination)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        IData header = null, properties = null, body = null;

        if (message != null)
        {
            IDataCursor ic = message.getCursor();
            header = IDataUtil.getIData(ic, "header");
            properties = IDataUtil.getIData(ic, "properties");
            body = IDataUtil.getIData(ic, "body");
            ic.destroy();
        }
        return send(header, properties, body, destination);
    }

    /**
     * Delivers a message (header/properties/body) to the configured destination.
     * Out-of-memory errors are retried, for up to 3 further attempts; if these
     * fail as well the error is re-thrown wrapped in a JMSSubsystemException.
     * <p>
     * If the headers parameter is not supplied, reasonable defaults will be set.
     *
     * @param  headers  the raw JMS headers provided by the client or as defaults
     * @param  props    the properties associated with the JMS envelope
     * @param  body     the payload (body) of the message
     * @param destination
     * @return the message that was sent
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    Message send(IData headers, IData props, IData body, Destination destination)
        throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException
    {
        Message message = null;

        try { message = sendMessage(headers, props, body, destination); }
        catch (OutOfMemoryError oom)
        {
            // The first failure is logged once; the loop then sleeps 3 seconds before each retry,
            // so in total 4 sends are tried (the first plus 3 retries) and about 9 seconds pass
            // before the last error is wrapped.
            JournalLogger.logDebug(31, 134);
            int oomRetryCount = 0;
            do
            {
                // An interrupt during the pause is swallowed, so the retry happens anyway and the
                // thread's interrupt status is not restored.
                try { Thread.sleep(3000); } catch (InterruptedException ie) {}

                try { message = sendMessage(headers, props, body, destination); return message; }
                catch (OutOfMemoryError oome) { if (oomRetryCount < 2) ++oomRetryCount; else throw new JMSSubsystemException(oome); }
            }
            while (true);
        }

        return message;
    }

    private Message sendMessage(IData headers, IData props, IData body, Destination destination)
            throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException, OutOfMemoryError
    {
        Message message = null;
        try
        {

            message = _coder.toMessage(body, _session);
            send(headers, props, message, destination);
        }
        catch (MessageFormatException mfe)        { throw new JMSSubsystemException(mfe); }
        // InvalidDestinationException
        catch (InvalidDestinationException ide)   { throw new JMSSubsystemException(ide); }
        // only thrown if supported and fails authorization
        catch (JMSSecurityException se)           { throw new JMSSubsystemException(se);    }
        catch (javax.jms.IllegalStateException ise)
        {
            // If it's transient, there's still a chance this message can get delivered
            if (_er != null && _er.isTransientSendOnly(ise))
            {
                throw new SendingUnavailableException(ise);
            }
            else // it's unrecoverable
            {
                throw new ResourceUnavailableException(ise);
            }
        }
        // catch any remaining connection exceptions; categorize them and re-throw
        catch (JMSException jmse)
        {
            // The provider's underlying cause is logged here because the wrapped exception may not
            // show it.
            Exception linkedEx = jmse.getLinkedException();
            if (linkedEx != null)
                Server.logError(linkedEx);
            if (_er != null)
            {
                if (_er.isFatal(jmse))
                {
                    throw new JMSSubsystemException(jmse);
                }
                else if (_er.isTransientSendOnly(jmse))
                {
                    throw new SendingUnavailableException(jmse);
                }
            }
            // Any error the resolver does not call fatal or send-only transient, or any error when
            // there is no resolver, is treated as recoverable.
            throw new ResourceUnavailableException(jmse);
        }
        catch (OutOfMemoryError oome) { throw oome; }
        catch (JMSSubsystemException jmsse) { throw jmsse; }
        // catch any unanticipated exceptions
        catch (Throwable t)
        {
            throw new JMSSubsystemException(t);
        }
        return message;
    }

    /**
     * Delivers a message (header/properties/body) to the configured destination.
     *
     * @param  headers   the raw JMS headers provided by the client or as defaults
     * @param  props     the properties associated with the JMS envelope
     * @param  body      the payload (body) of the message
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    Message send(IData headers, IData props, IData body)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        return send(headers, props, body, null);
    }

    /**
     * Delivers a message (header/properties/body) to the specified destination.
     *
     * If the header parameter is not supplied, reasonable defaults will be set.
     *
     * @param  headerIData  a set of fields (ie, raw JMS headers) to associate with the message
     * @param  propsIData   the (optional) application-specific fields to associate with the message
     * @param  message the message to be sent.
     * @param destination  the (optional) destination to which the message is delivered. The destination used when
     *                     creating a producer will be utilized if this argument is null
     * @throws JMSSubsystemException
     * @throws JMSException
     */
    private void send(IData headerIData, IData propsIData, Message message, Destination destination)
        throws JMSSubsystemException, JMSException
    {
        // set the properties on the message
        String clientMessageID = null;
        if (propsIData != null)
        {

            // Properties are set before headers are read, so a property failure stops the send
            // before any header is applied.
            setProperties(message, propsIData);
        }

        // default values
        int priority = 4;         // 0 (low) - 9 (high)
        long timeToLive = 0;      // 0=never expires
        int deliveryMode = 2;

        if (headerIData != null)
        {
            Object o;
            IDataCursor ic = headerIData.getCursor();

            if (ic.first("priority"))
            {
                try
                {
                    int i = Integer.parseInt(ic.getValue().toString());
                    // Values outside 0-9 or values that do not parse are ignored silently, so the
                    // default of 4 stays.
                    if (i >= 0 && i <= 9) priority = i;
                }
                catch (Exception e) {}
            }
            if (ic.first("timeToLive"))
            {
                try
                {

                    long l = Long.parseLong(ic.getValue().toString());
                    // Zero, negative or unparsable values keep 0, which means the message never
                    // expires.
                    if (l > 0) timeToLive = l;
                }
                catch (Exception e) {}
            }
            if (ic.first("deliveryMode"))
            {
                o = ic.getValue();
                // Only the String "1" or "NON_PERSISTENT" turns off persistence; any other value,
                // an Integer included, leaves the message PERSISTENT.
                if (o != null && o instanceof String)
                {
                    String s = (String) o;
                    if (s.equals(String.valueOf(DeliveryMode.NON_PERSISTENT)) || s.equals("NON_PERSISTENT"))
                        deliveryMode = DeliveryMode.NON_PERSISTENT;
                }
            }
            // The short key wins: JMSCorrelationID is read only when correlationID is missing.
            if (ic.first("correlationID"))
            {
                o = ic.getValue();
                if (o != null) message.setJMSCorrelationID(o.toString());
            }
            else if (ic.first("JMSCorrelationID"))
            {
                o = ic.getValue();
                if (o != null) message.setJMSCorrelationID(o.toString());
            }
            if (ic.first("replyTo"))
            {
                o = ic.getValue();
                // A replyTo given as a String name is ignored; only a Destination object is
                // applied.
                if (o != null && o instanceof Destination)
                    message.setJMSReplyTo((Destination) o);
            }
            else if (ic.first("JMSReplyTo"))
            {
                o = ic.getValue();
                if (o != null && o instanceof Destination)
                    message.setJMSReplyTo((Destination) o);
            }
            if (ic.first("JMSType"))
            {
                o = ic.getValue();
                if (o != null) message.setJMSType(o.toString());
            }
            if (ic.first("JMSMessageIDHint"))
            {
               	o = ic.getValue();
                // The hint is applied only to webMethods messages; for other providers it is
                // skipped without notice.
                if (o != null && message instanceof WmMessageImpl)
                    {
                        clientMessageID = o.toString();
                    
                        try
                        {
                            ((WmMessageImpl) message).setJMSMessageIDHint(clientMessageID);
                        }
                        catch (NoSuchMethodError nsme)
                        {
                            // the provider's implementation lacks this method; the hint is skipped
                        }
                    }
            }
        }

        // if no destination supplied, use the one established at object creation
        if (destination != null)
            _sender.send(destination, message, deliveryMode, priority, timeToLive);
        else
            _sender.send(message, deliveryMode, priority, timeToLive);
    }

    /**
     * Sets the properties defined in the IData on the JMS message being sent. This
     * method will throw an exception if setting a property fails.
     *
     * @param  msg   The message on which we should set the properties.
     * @param  properties The list of properties to be set.
     * @throws JMSException
     * @throws JMSSubsystemException
     */
    private void setProperties(Message msg, IData properties) throws JMSException, JMSSubsystemException
    {
        IDataCursor ic = properties.getCursor();

        Object propertyValue;
        String propertyName;

        // while there are more properties in the IData cursor
        while (ic.hasMoreData())
        {
            ic.next();
            propertyName = ic.getKey();
            propertyValue = ic.getValue();

            // Null or empty keys and provider-reserved JMSX names are skipped, not rejected.
            if (propertyName != null &&
                propertyName.length() > 0 &&
                isJMSReservedProperty(propertyName) == false
               )
            {
                try
                {
                    // The type test picks the matching typed setter; any other type goes to
                    // setObjectProperty, which can still throw MessageFormatException.
                    if (propertyValue instanceof String)         msg.setStringProperty(propertyName, (String)propertyValue);
                    else if (propertyValue instanceof Integer)   msg.setIntProperty(propertyName, ((Integer)propertyValue).intValue());
                    else if (propertyValue instanceof Boolean)   msg.setBooleanProperty(propertyName, ((Boolean)propertyValue).booleanValue());
                    else if (propertyValue instanceof Byte)      msg.setByteProperty(propertyName, ((Byte)propertyValue).byteValue());
                    else if (propertyValue instanceof Double)    msg.setDoubleProperty(propertyName, ((Double)propertyValue).doubleValue());
                    else if (propertyValue instanceof Float)     msg.setFloatProperty(propertyName, ((Float)propertyValue).floatValue());
                    else if (propertyValue instanceof Long)      msg.setLongProperty(propertyName, ((Long)propertyValue).longValue());
                    else if (propertyValue instanceof Short)     msg.setShortProperty(propertyName, ((Short)propertyValue).shortValue());
                    else                                         msg.setObjectProperty(propertyName, propertyValue);
                }
                catch (JMSException e) { throw new JMSSubsystemException(e); }
            }
        }// end while

        ic.destroy();
    }

    public void close()
    {
        // Every Throwable from the sender is swallowed so the session close below still runs.
        try { _sender.close(); } catch (Throwable ex) { }
        try { _session.close(); } catch (JMSException ex) { }
    }

    /**
     * Leaves the session open, for when the caller still owns it.
     */
    public void closeMessageProducerOnly()
    {
    	try { _sender.close(); } catch (JMSException ex) { }
    }

    // true if the name is one of the provider-reserved properties
    private boolean isJMSReservedProperty(String propertyName)
    {
        boolean reserved = false;

        for (int i = 0; i < JMS_PROVIDER_RESERVED_PROPERTIES.length; i++)
        {
            if (propertyName != null &&
                propertyName.equals(JMS_PROVIDER_RESERVED_PROPERTIES[i])
               )
            {
                reserved = true;
                break;
            }
        }
        return reserved;
    }
}
