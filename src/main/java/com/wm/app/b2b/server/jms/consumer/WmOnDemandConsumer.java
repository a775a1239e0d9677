package com.wm.app.b2b.server.jms.consumer;

import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.impl.WmJMSInputStream;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Wm Specific Support for Transient Synchronous Receives.
 * Can also be used to pick up large messages (Large Message Support) as an
 * input stream, which is only allowed without transactions.
 * 
 */
public class WmOnDemandConsumer extends OnDemandConsumer {

  private static final String LMS_READ_TIMEOUT_PROPERTY =
                          "watt.server.jms.wmjms.lms.readTimeout";
  private static final int LMS_READ_TIMEOUT_DEFAULT = 30000;
  /**
   * Read once when the class loads; getPositiveIntProperty keeps it above zero.
   */
  private static final int LMS_READ_TIMEOUT =
              Config.getPositiveIntProperty(LMS_READ_TIMEOUT_DEFAULT,
                                            LMS_READ_TIMEOUT_PROPERTY);

  protected WmOnDemandConsumer(ConnectionAlias   alias,
                               Session           session,
                               Destination       dest,
                               String            msgSelector,
                               String            durSubName,
                               boolean           noLocal
  ) throws JMSSubsystemException,
           ResourceUnavailableException {

    super(alias, session, dest, msgSelector, durSubName, noLocal);

    // Limits prefetch to one message so one receive does not pull extra messages from the broker;
    // this assumes the consumer is a WmMessageConsumer.
    try{
      ((WmMessageConsumer)_consumer).setMaxReceive(1);
    }catch (JMSException jmse){
      // The consumer is closed before the exception escapes, because the caller never gets this
      // object back to close.
      try{
        _consumer.close();
      }catch (Exception e){
        //ignore
      }
      throw new JMSSubsystemException (jmse);
    }
  }

  /**
   * Receives inputstream (LMS).
   *
   * If the inputstream becomes available within msgWaitTime millis, 
   * then it is returned otherwise null is returned.
   * If the alias uses transactions, the consumer is closed
   * and a JMSSubsystemException is raised.
   *
   * @param msgWaitTime
   * @return the input stream, or null if none became available
   * @throws JMSSubsystemException indicates inputstream not obtained, check
   *                reason from exception messages for further info.
   * @throws JMSException indicates problem retrieving inputstream from JMS
   *         Session
   */
   public WmJMSInputStream receiveWmJMSInputStream(long msgWaitTime) 
             throws JMSSubsystemException, JMSException, IOException{

      // Large-message streams need a non-transacted alias; the consumer is closed here, but the
      // session is left open for the caller.
      if (_alias.getTransactionType() != ConnectionAlias.TRANSACTION_TYPE_NONE) {
         try{
             _consumer.close();
         }catch (Exception e){
            //ignore
         }
         throw new JMSSubsystemException (JMSBundle.WM_NO_TX_FOR_LMS);
      }

      WmJMSInputStream wmis = ((WmMessageConsumer)
                                       _consumer).getInputStream();
      
      wmis.setReadTimeout(LMS_READ_TIMEOUT);

      // Data already buffered is returned at once without waiting.
      if (wmis.available() > 0) {
          return wmis;
      }
            
      // A wait time of zero or less means one check only, with no waiting.
      if (msgWaitTime > 0) {
          boolean success = waitForStream(wmis, msgWaitTime);
          if (success) {
              return wmis;
          }
      }
      return null;
  }
  
  private boolean waitForStream(WmJMSInputStream wmis, long msgWaitTime) 
          throws IOException {
     
      long remainingWaitTime = msgWaitTime;
      //poll in steps of at most 2 seconds until data arrives or the wait time is used up
      long maxWaitTime = System.currentTimeMillis() + msgWaitTime;
      
      while (wmis.available() < 1) {
              try {
                  if (remainingWaitTime > 2000){
                      Thread.sleep(2000);
                  } else if (remainingWaitTime > 0) {
                      Thread.sleep(remainingWaitTime);
                  } else {
                      return false;
                  }
              } catch (InterruptedException e) {
                  // Interruption ends the wait as "no stream"; the interrupt flag is not restored.
                  return false;
              }

              remainingWaitTime = maxWaitTime - System.currentTimeMillis();
      }
      return true;
  }
  
  public void setMaxReceive(int maxReceive) throws JMSException{
      ((WmMessageConsumer)_consumer).setMaxReceive(maxReceive);
  }

}
