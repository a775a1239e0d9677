/*
 * Builds the Broker client for a controlled transport with priority ordering, automatic reconnect
 * and a keep-alive. State sharing, event ordering, connection sharing and observer registration
 * are chosen from marker substrings in the client id. createBrokerClient takes settings from the
 * factory and the connection properties, applies basic or SSL authentication, and creates the
 * client. If that setup throws a BrokerException, it retries once with keep-alive at
 * Integer.MAX_VALUE and redelivery counting off. Broker failures surface as
 * EndpointUnavailableException when the Broker is unreachable and as TransportException otherwise.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

// ControlledBrokerTransport whose Broker client uses priority ordering.

public class PriorityBrokerTransport extends ControlledBrokerTransport {

  static final boolean _debug = false;

  public PriorityBrokerTransport (
                   BrokerTransportFactory btf,
                   IData props, String externalId) throws TransportException {
    // The parent constructor runs createBrokerClient below and catches its failures, which leaves
    // the transport in NOT_CREATED.
    super(btf, props, 4, externalId);
  }

  /**
  * Creates a client interface to the broker.
  * This client interface is used to send/receive
  * documents. It is configured from the BrokerTransportFactory
  * and the connection properties.
  */
  @Override
  protected void createBrokerClient(BrokerTransportFactory btf, IData props, int type) throws TransportException {
    // Saved first so that changeState can rebuild the client later with the same properties and
    // type.
    _connectionProperties = props;
    _type = type;
    // A clientID entry replaces clientId; without one the field keeps its earlier value, which
    // every marker test below reads.
    IDataCursor cr = props.getCursor();
    //clientId
    if (cr.first("clientID"))
        clientId = (String)cr.getValue();
        
    brokerHost = btf.getBrokerHost();
    brokerName = btf.getBrokerName();
    clientGroup = btf.getClientGroup();

    // A clientGroup property overrides the factory's group.
    if (cr.first("clientGroup")) 
      clientGroup = (String)cr.getValue();
      
    appName = btf.getAppName();

    // Thrown outside the try block below, so it reaches the caller unwrapped.
    if (brokerHost == null || clientGroup == null) {
        Object[] args = {"Broker", "brokerHost"};
    throw new TransportException(DispatchExceptionBundle.class,
                   DispatchExceptionBundle.INCOMPLETE_TRANSPORT_PROPERTIES,"", args );
      }

    // Only the exact values ssl and basic select a mode; anything else, null included, sets
    // neither and configures no authentication.
    String auth = btf.getClientAuth();
    sslAuth = "ssl".equals(auth);
    basicAuth = "basic".equals(auth);
    certfile = btf.getCertfile();
    certfileType = btf.getCertfileType();
    truststore = btf.getTruststore();
    truststoreType = btf.getTruststoreType();

    // The passwd is base64 encoded, it must now be decoded!
    String pwd64 = btf.getPassword();
    byte[] ba = null;
    // Decoded from Base64 with the platform default charset; an absent or empty password leaves
    // passwd untouched here.
    if (pwd64 != null && pwd64.length() > 0) {
      try { 
        ba = pwd64.getBytes("ASCII");
        if (ba != null)
          passwd = new String(Base64.decode(ba));
      } catch (UnsupportedEncodingException unse) { ; } // (do nothing)  
    }

    dname = btf.getDname();
    // An empty dname is stored as null.
    if( dname != null && dname.length() == 0) {
      dname = null;
    }
    isEncrypted = btf.isEncrypted();
    boolean registerTransportObserver = false;

    _brokerConnectionDescriptor = new BrokerConnectionDescriptor();
    _brokerConnectionDescriptor.setPriorityOrdering(true);
    _brokerConnectionDescriptor.setAutomaticReconnect(true);
    // !sync && !admin clients share state, with event ordering taken from the DOC_ORDER property.
     if((clientId.indexOf("_AdminClient") < 0) && (clientId.indexOf("_SyncClient") < 0)) {
      _brokerConnectionDescriptor.setStateShare(true);
      try {
        // DOC_ORDER defaults to 1, which gives Publisher ordering; 0 gives None, and any other
        // value, for example 2, leaves the ordering unset.
        int ordering = IDataUtil.getInt(cr,"DOC_ORDER",1);
        if(1 == ordering)
          _brokerConnectionDescriptor.setSharedEventOrdering("Publisher");
        else if(0 == ordering)
          _brokerConnectionDescriptor.setSharedEventOrdering("None"); 
      } catch (BrokerException be) { }
     } else _brokerConnectionDescriptor.setForcedReconnect(true);

    // Request-reply ids also pass the state-sharing test above, so this replaces whatever ordering
    // DOC_ORDER chose.
    if(clientId.indexOf("_RequestReplyClient") >= 0) {
      try {
        _brokerConnectionDescriptor.setSharedEventOrdering("None");
      } catch (BrokerException be) { }
    }
    // Ids that carry none of the four markers share connections up to CONNECTION_SHARE_LIMIT,
    // where a limit of 0 turns sharing off, and they always get an observer.
    if ((clientId.indexOf("_DefaultClient") < 0)             &&
        (clientId.indexOf("_RequestReplyClient") < 0) && 
        (clientId.indexOf("_SyncClient") < 0)         &&
        (clientId.indexOf("_AdminClient") < 0)) { 
      if(BrokerTransportFactory.CONNECTION_SHARE_LIMIT == 0)
        _brokerConnectionDescriptor.setConnectionShare(false);
      else 
        _brokerConnectionDescriptor.setConnectionShareLimit(BrokerTransportFactory.CONNECTION_SHARE_LIMIT); 
      
      registerTransportObserver = true;
    }else {
       // Default, RequestReply, Sync, Admin Client don't share connections.
       _brokerConnectionDescriptor.setConnectionShare(false);
       // Of the four marked kinds, only request-reply and default clients register an observer;
       // sync and admin clients do not.
       if (clientId.indexOf("_RequestReplyClient") >= 0) {
          registerTransportObserver = true;
       }
       if (clientId.indexOf("_DefaultClient") >= 0) {
        registerTransportObserver = true;
     }

    }  
    // for RequestReply and Default clients we will be listening for connection.
     
     if((clientId.indexOf("_RequestReplyClient") >= 0) || (clientId.indexOf("_DefaultClient") >= 0)) {  
      registerTransportObserver = true;
    } 

    try {
      if (basicAuth) {
        brokerUser = (btf.getBrokerUser()).trim();
        brokerPassword = btf.getBrokerPassword();
        _brokerConnectionDescriptor.setAuthInfo(brokerUser, brokerPassword);
        // With encryption on, only a truststore is configured, and an unknown type name falls back
        // to JKS; without a truststore this branch sets no SSL options.
        if (isEncrypted) {
          TruststoreType truststoreTypeEnum = TruststoreType.JKS;

          if (truststoreType != null) {		
            try {
              truststoreTypeEnum = TruststoreType.valueOf(truststoreType);
            }catch(java.lang.IllegalArgumentException iae) {
            }
          }
          if (truststore!=null) {
            _brokerConnectionDescriptor.setSSLCertificate(null, truststore, null, truststoreTypeEnum, null);
            _brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
          }
        }
      } else if (sslAuth) {
        // An absent password makes passwd null or empty and discards any earlier value; a null one
        // is logged as critical but does not stop the attempt.
        if (pwd64 == null || pwd64.length() == 0)
          passwd = pwd64;
        if (passwd == null) {
          JournalLogger.logCritical(109, 98, brokerHost);
        }
        // The keystore type falls back to PKCS12 and the truststore type to JKS when the
        // configured names do not match.
        if (isOpenSSLEnabled()) {
           KeystoreType keystoreTypeEnum = KeystoreType.PKCS12;
           if (certfileType != null) {
             try {
              keystoreTypeEnum = KeystoreType.valueOf(certfileType);
            }catch(java.lang.IllegalArgumentException iae) {
               // keep the default PKCS12 type
            }
          }

          TruststoreType  truststoreTypeEnum = TruststoreType.JKS;
          if (truststoreType != null) {
            try {
              truststoreTypeEnum = TruststoreType.valueOf(truststoreType);
            }catch(java.lang.IllegalArgumentException iae) {
              // keep the default JKS type
            }
          } 
          _brokerConnectionDescriptor.setSSLCertificate(certfile, truststore, keystoreTypeEnum, truststoreTypeEnum, passwd);
        }

        // Thrown inside the outer try, so the final catch prints it and wraps it in a new
        // TransportException.
        if ((certfile == null) && sslAuth) {
          throw new TransportException(DispatchExceptionBundle.class,
                       DispatchExceptionBundle.CERTFILE_REQUIRED_FOR_SSL,"", "");
      }
      _brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);  
    }  
    try {
      _brokerConnectionDescriptor.setRedeliveryCountEnabled(true);
      _brokerConnectionDescriptor.setAutomaticRedeliveryCount(true);    
      
      // keep-alive defaults, overridable by server properties
      int keepAliveDuration = 30;
      int keepAliveMax = 15;
      int keepAliveRetries = 1;
      try {
        // Each figure is read from its watt.server.brokerTransport property with the current value
        // as default. Parsing stops at the first failure: if dur parses to 60 but max is not a
        // number, the result is 60, 15, 1.
        String str = Config.getProperty(String.valueOf(keepAliveDuration), "watt.server.brokerTransport.dur");
        keepAliveDuration = new Integer(str).intValue();
        str = Config.getProperty(String.valueOf(keepAliveMax), "watt.server.brokerTransport.max");
        keepAliveMax = new Integer(str).intValue();
        str = Config.getProperty(String.valueOf(keepAliveRetries), "watt.server.brokerTransport.ret");
        keepAliveRetries = new Integer(str).intValue();
      }
        catch (Exception ex) {
          // ignore if we have any problem reading.
      }

      _brokerConnectionDescriptor.setKeepAlive(keepAliveDuration, keepAliveMax, keepAliveRetries);
      _brokerClient =  createInstance(brokerHost, brokerName, clientId, clientGroup, appName, _brokerConnectionDescriptor);
    } catch (BrokerException be) { 
      // Reached if any option above or the first createInstance throws; a failure of this second
      // createInstance goes to the outer catch.
      _brokerConnectionDescriptor.setKeepAlive(Integer.MAX_VALUE, Integer.MAX_VALUE, 1);
      _brokerConnectionDescriptor.setRedeliveryCountEnabled(false);
      _brokerConnectionDescriptor.setAutomaticRedeliveryCount(false);
      _brokerClient =  createInstance(brokerHost, brokerName, clientId, clientGroup, appName, _brokerConnectionDescriptor);
    }
   // Registered only after the client exists, so a failed creation registers no observer.
   if (registerTransportObserver) {
      registerTransportObserver();
    }
    
    try {
      // When the Broker cannot report its collation locale, a Locale with empty language and
      // country is used.
      _brokerCollationLocale = ((_brokerClient).getServerFilterCollationLocale());
    } catch (BrokerException e) {
      _brokerCollationLocale = new Locale("","");
    }
} catch (BrokerException ex) {
     // Both exceptions carry BROKER_EXCEPTION and the Broker error text; only the type differs.
     if(isBrokerUnavailable(ex)) {
       throw new EndpointUnavailableException(DispatchExceptionBundle.class, 
                                  DispatchExceptionBundle.BROKER_EXCEPTION, "",ex.toString());  
     } 
         throw new TransportException(DispatchExceptionBundle.class, 
                                  DispatchExceptionBundle.BROKER_EXCEPTION, "",ex.toString());        
      } catch (Throwable t) {
        // Any other failure, including the certificate check above, is printed to standard error
        // and wrapped.
        t.printStackTrace(System.err);
        throw new TransportException(t);
      }
    // Checks whether the Broker is an IS Broker version.
    checkISBrokerVersion(_brokerClient);
  }
}
