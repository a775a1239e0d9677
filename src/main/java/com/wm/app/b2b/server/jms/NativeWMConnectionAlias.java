/*
 * Configures a JMS connection alias that builds its connection factory and destinations directly
 * from the provider client classes. setFromData validates and stores the broker host, broker name,
 * client group, optional broker list and SSL settings. lookupConnectionFactory copies these onto a
 * new client factory, and getAsData writes them back out with association type 1. Listing
 * destinations, queues, topics and durable subscribers goes through the base class's
 * _connectionHandle. getSubscriberClientInfo opens a short-lived admin client to look up one
 * subscriber.
 */
package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownClientIdException;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

public class NativeWMConnectionAlias extends ConnectionAlias {

  // connection
  private String _brokerHost;
  private String _brokerName;
  private String _brokerList;
  private String _clientGroup;
  
  // Certificates
  private String _sslKeystore;
  private String _sslKeystoreType;
  private String _sslTruststore;
  private String _sslTruststoreType;

  private boolean _sslEncrypted;

    // constructor
  protected NativeWMConnectionAlias(IData data) throws Exception {
    super(data);
    setFromData(data);
  }

  /**
   * Checks run in a fixed order: host, broker name, client group, client ID presence, then the
   * client ID pattern. Only then are the base fields and the alias fields assigned, so a rejected
   * input leaves this alias's earlier values in place.
   */
  protected void setFromData(IData data) throws JMSSubsystemException {
      IDataCursor cr = data.getCursor();

      String brokerHost = IDataUtil.getString(cr, "nwm_brokerHost");
      String brokerName = IDataUtil.getString(cr, "nwm_brokerName");
      String clientGroup = IDataUtil.getString(cr, "nwm_clientGroup");
      // check for required fields
      if (brokerHost == null || brokerHost.length() < 1) {
          throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "nwm_brokerHost");
      }
      if (brokerName == null || brokerName.length() < 1) {
          throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "nwm_brokerName");
      }
      if (clientGroup == null || clientGroup.length() < 1) {
          throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "nwm_clientGroup");
      }

      // check clientID
      String clientID = IDataUtil.getString(cr, "clientID");
      if (clientID == null || clientID.length() < 1) {
          throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionClientID");
      } else {
          // the client ID must follow an identifier-like naming pattern
          Pattern pattern = Pattern.compile("[a-zA-z][a-zA-Z0-9_$]*");
          CharSequence inputStr = clientID.subSequence(0, clientID.length());
          Matcher matcher = pattern.matcher(inputStr);
          if (!matcher.matches()) {
              // The error carries both the parameter name and the rejected value, for example
              // ["connectionClientID", "9orders"].
              throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[]{"connectionClientID", String.valueOf(clientID)});
          }
      }
      // set base class
      super.setFromData(data);
      
      String brokerList = IDataUtil.getString(cr, "nwm_brokerList");
      String keystore = IDataUtil.getString(cr, "nwm_keystore");
      String keystoreType = IDataUtil.getString(cr, "nwm_keystoreType");
      String truststore = IDataUtil.getString(cr, "nwm_truststore");
      String truststoreType = IDataUtil.getString(cr, "nwm_truststoreType");
      
      String encrypted = IDataUtil.getString(cr, "nwm_encrypted");
      // Only the exact strings "on" or "true" enable encryption. "TRUE", "yes" or a missing value
      // all leave it false.
      if(encrypted != null && (encrypted.equals("on") ||encrypted.equals("true"))) {
          this._sslEncrypted = true;
      }else{
          this._sslEncrypted = false;
      }
      
      // local
      this._brokerHost = brokerHost;
      this._brokerName = brokerName;
      this._clientGroup = clientGroup;
      this._brokerList = brokerList;
      this._sslKeystore = keystore;
      this._sslKeystoreType = keystoreType;
      this._sslTruststore = truststore;
      this._sslTruststoreType = truststoreType;
      cr.destroy();
  }

  /**
   * Adds this alias's fields to the base data. When the base returns null, null is passed through.
   * associationType is written as the string "1", matching getAssociationType.
   */
  public IData getAsData(boolean includeRuntimeData) {
    IData data = super.getAsData(includeRuntimeData);
    if (data != null) {
      IDataCursor cr = data.getCursor();
      IDataUtil.put(cr, "associationType", String.valueOf(1));
      IDataUtil.put(cr, "nwm_brokerHost", this._brokerHost);
      IDataUtil.put(cr, "nwm_brokerName", this._brokerName);
      IDataUtil.put(cr, "nwm_brokerList", this._brokerList);
      IDataUtil.put(cr, "nwm_clientGroup", this._clientGroup);
      IDataUtil.put(cr, "nwm_keystore", this._sslKeystore);
      IDataUtil.put(cr, "nwm_keystoreType", this._sslKeystoreType);
      IDataUtil.put(cr, "nwm_truststore", this._sslTruststore);
      IDataUtil.put(cr, "nwm_truststoreType", this._sslTruststoreType);
      IDataUtil.put(cr, "nwm_encrypted", this._sslEncrypted);
      // include provider meta data
      if(getProviderName() == null) {
        IDataUtil.put(cr, "providerName", "webMethods JMS Provider");
        IDataUtil.put(cr, "providerVersion", "(Not Connected)");
      } else {
        IDataUtil.put(cr, "providerName", this.getProviderName());
        IDataUtil.put(cr, "providerVersion", this.getProviderVersion());
        IDataUtil.put(cr, "providerMajorVersion", this.getProviderMajorVersion());
        IDataUtil.put(cr, "providerMinorVersion", this.getProviderMinorVersion());
      }

      cr.destroy();
    }
    return data;
  }
  
  /**
   * Needs no extra setup beyond lookupConnectionFactory.
   */
  public ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception {
    // perform base setup
    ConnectionFactory factory = lookupConnectionFactory();
    
    return factory;
  }
  
  public ConnectionFactory lookupConnectionFactory() throws Exception {
    // create new webMethods JMS ConnectionFactoryImpl
    ConnectionFactory factory = null;
    // TRANSACTION_TYPE_XA selects the XA factory, which resolve relies on to get sessions that are
    // XAResources.
    if(this._transactionType == TRANSACTION_TYPE_XA)
      factory = WmJMSFactory.getXAConnectionFactory();
    else
      factory = WmJMSFactory.getConnectionFactory();
    ((WmConnectionFactory)factory).setBrokerHost(this._brokerHost);
    ((WmConnectionFactory)factory).setBrokerName(this._brokerName);
    ((WmConnectionFactory)factory).setClientGroup(this._clientGroup);
    if (this._brokerList != null && this._brokerList.length() > 0)
      ((WmConnectionFactory)factory).setBrokerList(this._brokerList);

    
    // A keystore type is applied only together with a keystore, so a type given alone is ignored;
    // the truststore follows the same rule.
    if (this._sslKeystore != null && this._sslKeystore.length() > 0) {
      ((WmConnectionFactory)factory).setSSLKeystore(this._sslKeystore);
      
      if (this._sslKeystoreType != null && this._sslKeystoreType.length() > 0) {
        ((WmConnectionFactory)factory).setSSLKeystoreType(this._sslKeystoreType);
      }
    }
    
    if (this._sslTruststore != null && this._sslTruststore.length() > 0) {
      ((WmConnectionFactory)factory).setSSLTruststore(this._sslTruststore);
      
      if (this._sslTruststoreType != null && this._sslTruststoreType.length() > 0) {
        ((WmConnectionFactory)factory).setSSLTruststoreType(this._sslTruststoreType);
      }
    }
    
    // Only true is pushed to the factory; false leaves the factory's default.
    if (this._sslEncrypted)
      ((WmConnectionFactory)factory).setSSLEncrypted(this._sslEncrypted);

    return factory;
  }

  public Destination lookupDestination(String destinationName, int destinationType) throws Exception {
    Object queue;
    // 0 = queue, 1 = topic
    if (destinationType == 0) {
      queue = WmJMSFactory.getQueue(destinationName);
    } else if (destinationType == 1) {
      queue = WmJMSFactory.getTopic(destinationName);
    } else {
      // Any other type is rejected with its value, for example destinationType 2 gives
      // ["destinationType", "2"].
      throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] { "destinationType", "" + destinationType });
    }
    return (Destination)queue;
  }

  /**
   * Nothing is held here to release.
   */
  public void releasesContextResources() { }

  /**
   * Adds the same provider entries that getAsData adds, using the same not-connected placeholders.
   */
  public IData getConnectionMetaDataAsData() {
    IData data = super.getConnectionMetaDataAsData();
    IDataCursor ic = data.getCursor();
      if (this.getProviderName() == null) {
        IDataUtil.put(ic, "providerName", "webMethods JMS Provider");
        IDataUtil.put(ic, "providerVersion", "(Not Connected)");
      } else {
        IDataUtil.put(ic, "providerName", this.getProviderName());
        IDataUtil.put(ic, "providerVersion", this.getProviderVersion());
        IDataUtil.put(ic, "providerMajorVersion", this.getProviderMajorVersion());
        IDataUtil.put(ic, "providerMinorVersion", this.getProviderMinorVersion());
      }
    ic.destroy();
    return data;
  }

  /**
   * These hooks do nothing for this alias type: no dependency check, no policy check and no update
   * tracking, so isUpdating is always false.
   */
  protected void checkDependencies() { }

  protected int getAssociationType() {
    return 1;
  }

  protected void checkForPolicy(ConnectionFactory connectionFactory) throws JMSSubsystemException { }

  protected void checkUpdateStatus() { }
  
  protected boolean isUpdating() {
    return false;
  }
  
  public boolean canCreateDestinations() throws JMSSubsystemException {
    return super.canCreateDestinations();
  }

  /**
   * Always true, unlike the create and unsubscribe checks, which defer to the base class.
   */
  public boolean canListDestinations() throws JMSSubsystemException {
    return true;
  }

  public boolean canUnsubscribe() throws JMSSubsystemException {
    return super.canUnsubscribe();
  }

  public String[][] listDestinations() throws JMSSubsystemException  {

    return _connectionHandle.listDestinations();
  }

  /**
   * Returns null for an empty ID, an unknown client, or a broker or JMS error; the last two are
   * logged at debug level. The admin client connects to the same host and broker under a freshly
   * generated ID.
   */
  public BrokerClientInfo getSubscriberClientInfo(String subscriberID)
  {
      if (subscriberID == null || subscriberID.length() < 1) {
          return null;
      }
      BrokerAdminClient admin = null;
      BrokerClientInfo info = null;
      try {
          admin = new BrokerAdminClient(_brokerHost, _brokerName,
                  this.generateUniqueID(),
                  "admin", "IS-JMS##Admin", null);
          // The subscriber's broker client ID is the connection's client ID, then "##", then the
          // subscriber ID, for example "orders" and "sub1" give "orders##sub1".
          info = admin.getClientInfoById(_connectionHandle.connection.getClientID() + "##" + subscriberID);
      }
      catch (BrokerUnknownClientIdException uce) {
          // no client exists with this id, just return
          return null;
      }
      catch (BrokerException e) {
          // other exception with connection, just return
          JournalLogger.logDebugPlus(2, 998, 134, new String[]{e.toString()});
          return null;
      }
      catch (JMSException e) {
          // other exception with connection, just return
          JournalLogger.logDebugPlus(2, 998, 134, new String[]{e.toString()});
          return null;
      }
      finally {
          // Runs on every return path, so the admin client is destroyed even after a lookup
          // failure; errors while destroying are swallowed.
          try {
              if (admin != null)
                  admin.destroy();
          }
          catch (BrokerException e) { }
      }
      return info;
  }

  /**
   * Returns null rather than an empty map when there are no queues. Queues are keyed by name, so a
   * repeated name keeps the last queue, and a JMSException from getName is wrapped.
   */
  public Map<String, WmQueue> listQueues() throws JMSSubsystemException {
    WmQueue[] queues = _connectionHandle.listQueues();
    Map<String, WmQueue> returnQueues = null;

    if (queues != null && queues.length > 0) {
      returnQueues = new HashMap<String, WmQueue>();
      try {
        for (WmQueue queue : queues) {
          returnQueues.put(queue.getName(), queue);
        }
      }
      catch (JMSException e) {
        throw new JMSSubsystemException(e);
      }
    }
    return returnQueues;
  }

  /**
   * Follows the same rules as listQueues: null when empty, keyed by name with the last duplicate
   * kept, and JMSException wrapped.
   */
  public Map<String, WmTopic> listTopics() throws JMSSubsystemException {
    WmTopic[] topics = _connectionHandle.listTopics();
    Map<String, WmTopic> returnTopics = null;

    if (topics != null && topics.length > 0) {
      returnTopics = new HashMap<String, WmTopic>();
      try {
        for (WmTopic topic : topics) {
          returnTopics.put(topic.getName(), topic);
        }
      }
      catch (JMSException e) {
        throw new JMSSubsystemException(e);
      }
    }
    return returnTopics;
  }

  /**
   * Delegates to the connection handle for the given topic name.
   */
  public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException  {

    return _connectionHandle.listDurableSubscribers(topicName);
  }

}
