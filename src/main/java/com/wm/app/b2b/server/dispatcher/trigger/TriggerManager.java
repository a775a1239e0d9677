package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinManager;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is a singleton that keeps the trigger cache and routes incoming
 * documents to the registered triggers.
 * 
 * @see com.wm.app.b2b.server.dispatcher.trigger.Trigger
 * @see com.wm.app.b2b.server.dispatcher.trigger.TriggerBuilder
 */
public class TriggerManager {
  //____________________________________________________________________________
  //                                                                  Constants
  //____________________________________________________________________________
  /**
   * Debug flag.
   */
  private static final boolean _debug = false;

  /**
   * The name of the default user who is associated with the triggers. It is
   * overridden by TRIGGERUSER in the processor properties.
   */
  public static final String DEFAULT_TRIGGER_USER =
    "Administrator";

  /**
   * The trigger manager is loaded, but hasn't been initialized yet.
   */
  public static final int NOT_STARTED = 0;

  /**
   * The trigger manager is loaded and successfully initialized, but hasn't been
   * started yet.
   */
  public static final int INIT = 1;

  /**
   * The trigger manager is started.
   */
  public static final int STARTED = 2;

  /**
   * The trigger manager has been shutdown.
   */
  public static final int SHUTDOWN = 3;

  //____________________________________________________________________________
  //                                                             Instance Vars
  //____________________________________________________________________________
  /**
   * The singleton defaultInstance. This variable is only initialized ONCE.
   * 
   */
  private static TriggerManager Singleton;

  /**
   * All the registered triggers, keyed by their NSName.
   */
  protected ConcurrentHashMap triggers =
    new ConcurrentHashMap(13);

  /**
   * Holds the mapping between message types and triggers. This is used to figure
   * out which triggers should receive the message from the transport (by
   * finding messages to which the transport has declared interest).
   */
  protected HashMap messageMap = new HashMap(13);

  private Vector _triggerOutputDispatchers = new Vector();
  private Vector _inboundDispatchers = new Vector();

  /**
   * shows whether Inbound pipeline is a Queuing one or not
   * 
   */
  private static boolean _isInboundQueuingOn =
    Configurator.isInboundQueuingOn();

  private static User _triggerUser;

  private int _state = NOT_STARTED;
  
  private static final String ERROR = "Error";

  private static final String ERROR_PIPELINE_ENABLED = "ErrorPipelineEnabled";

  private static final String NEVER = "Never";

  private static boolean checkError = false;
  
  private static boolean checkPipeline = false;
  
  private static volatile boolean exceptionsLoaded = false;
  
  private final static ArrayList suspendingExceptions = new ArrayList();
  
  static {
    String when = Config.getProperty( ERROR_PIPELINE_ENABLED, 
      "watt.server.trigger.suspendOnAuditErrorWhen");
    // Only "Error" and "ErrorPipelineEnabled" turn a check on. Case is ignored, and the property
    // defaults to "ErrorPipelineEnabled".
    if  (NEVER.equalsIgnoreCase(when) == false) {
      if (ERROR.equalsIgnoreCase(when)) {
        checkError = true;
      } else  if (ERROR_PIPELINE_ENABLED.equalsIgnoreCase(when)) {
        checkPipeline = true;
      }
    }
    
    // A comma-separated list of exception class names, defaulting to "java.lang.Exception". For
    // example, "a.B,c.D" adds two names in that order.
    String expTypes =  Config.getProperty( "java.lang.Exception", 
    "watt.server.trigger.suspendOnExceptionTypesOnAuditError");
    
    // An empty property leaves the list empty, so no exception ever leads to suspension.
    if (expTypes.length() > 0) {
      StringTokenizer tokenizer = 
        new StringTokenizer(expTypes, ",");
      String token = null;
      while (tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken();
        suspendingExceptions.add(token);
      }
    }
    // the configured class names are resolved to classes once the server is up
    new Thread(new Runnable() {
      // Class names are resolved only after server startup, through the server class loader, so
      // exception classes from packages loaded at startup can be found. Any entry that cannot be
      // loaded stays a String in the list.
      public void run() {
        Server.waitForStartup();
        for (int i = 0; i < suspendingExceptions.size(); i++) {
          if (suspendingExceptions.get(i) instanceof String) {
            try {
              String clzName = (String)suspendingExceptions.get(i);
              // The String entry is replaced in place by its Class, so the list holds both types
              // until this loop ends.
              suspendingExceptions.set(i, Class.forName(clzName, true, ServerClassLoader.getCurrent()));
            } catch (ClassNotFoundException cle) {
              cle.printStackTrace();
            }
          }
        }
        // This is set only after every entry has been tried, which releases callers waiting in
        // isSuspensionRequired.
        exceptionsLoaded = true;
      }
    }, "User Configured Exception Loader").start();
  }


  //____________________________________________________________________________
  //                                                   Constructor And Creation
  //____________________________________________________________________________

  /**
   * Constructor. Collects the trigger output and inbound dispatchers of all
   * dispatcher managers.
   */
  private TriggerManager() throws CommException {
    final Enumeration e = DispatcherManager.list();
    while (e.hasMoreElements()) {
      final IDispatcherManager dm = ((IDispatcherManager) e.nextElement());

      final Enumeration de = dm.getTriggerOutputDispatchers();
      while (de.hasMoreElements()) {
        _triggerOutputDispatchers.add(de
          .nextElement());
      }

      final Enumeration id = dm.getInboundDispatchers();
      while (id.hasMoreElements()) {
        _inboundDispatchers.add(id.nextElement());
      }
    }
  }

  /**
   * Returns null until init has run.
   */
  public static TriggerManager getDefault() {
    return Singleton;
  }

  /**
   * Initialize the trigger manager.
   */
  public static synchronized void init() throws CommException {
    // create the default object if it has not been created.
    // The default will be created once
    if (Singleton == null) Singleton = new TriggerManager();

    try {
      String executeUser = null;
      IData processingProps = Configurator.getProcessorProps();
      if (processingProps != null) {
        IDataCursor cr = processingProps.getCursor();
        executeUser = IDataUtil.getString(cr, "TRIGGERUSER");
      }
      // Without a TRIGGERUSER processor property, triggers run as "Administrator".
      if (executeUser == null) executeUser = DEFAULT_TRIGGER_USER;

      _triggerUser = UserManager.getUser(executeUser);

      ConditionFactory.initialize();
      // INIT is set only when the user lookup and condition setup both succeed. If either fails,
      // the state stays as it was.
      Singleton._state = INIT;
    }
    // wrap any error in a CommException
    catch (Exception e) {
      // Every failure during init reaches the caller as a CommException.
      throw new CommException(e);
    }
  }

  //____________________________________________________________________________
  //                                                             Static Methods
  //____________________________________________________________________________

  /**
   * Explicitly start the trigger manager. Everything that was parsed in init is
   * started
   */
  public static void start() throws CommException {
    try {
      // The state is set to STARTED first, so the subscriptions and stores built below see the
      // started state.
      Singleton._state = STARTED;
      Collection coll = Singleton.triggers.values();
      if (coll != null) {
        Iterator it = coll.iterator();
        while (it.hasNext()) {
          final Trigger t = (Trigger) it.next();
          final ProcessingState state = t.getProcessingState();
          final ICondition[] conditions = t.getConditions();

          // Triggers that are disabled or have no conditions are left without subscriptions or
          // running stores. The same rule applies in registerTrigger.
          if (conditions == null || conditions.length == 0
            || !state.isDeliveryEnabled() || !state.isExecuteEnabled()) {
            continue;
          }

          try {
            TriggerBuilder.buildDocumentSubscriptions(t, Singleton._state,
              Singleton.messageMap);
          }
          // there is no reason to throw an exception here...
          catch (Exception ce) {
          }
          try {
            state.startMessageStores(Singleton._state);
          } catch (CommException ce) {
          // there is no reason to throw an exception here...
          }
        }
      }

      // Documents are migrated into the trigger queues before the dispatchers start, so they are
      // there when dispatching begins.
      if (Configurator.isExactlyOnceSupported()) {
        MigrationPersistenceManager.copyToQueues();
      }

      Enumeration e = DispatcherManager.list();
      while (e.hasMoreElements()) {
        final IDispatcherManager dm = ((IDispatcherManager) e.nextElement());

        Enumeration id = Singleton._inboundDispatchers.elements();
        while (id.hasMoreElements()) {
          final IInboundDispatcher ld = (IInboundDispatcher) id.nextElement();
          ld.start();
        }

        Enumeration te = Singleton._triggerOutputDispatchers.elements();
        while (te.hasMoreElements()) {
          final ITriggerOutputDispatcher to = (ITriggerOutputDispatcher) te
            .nextElement();
          to.start();
        }
      }
      // Wakes the dispatch threads so they see the new state and any documents already queued.
      postAllLatches();
    } catch (Exception e) {
      // Failures are logged and not thrown, so start never reports an error to its caller.
      AuditLogManager.errorLog(e);
    }
  }

  public static void shutDown() throws CommException {
    if (Singleton != null) {
      // Output dispatchers are stopped before inbound dispatchers.
      Enumeration e = Singleton._triggerOutputDispatchers.elements();
      while (e.hasMoreElements()) {
        final ITriggerOutputDispatcher tod = (ITriggerOutputDispatcher) e
          .nextElement();
        tod.stop();
      }

      e = Singleton._inboundDispatchers.elements();
      while (e.hasMoreElements()) {
        final IInboundDispatcher id = (IInboundDispatcher) e.nextElement();
        id.stop();
      }
    }
    // post all latches so that dispatch thread will be out of waiting..
    postAllLatches();

    // Stores are shut down only after the dispatchers have stopped and any waiting dispatch
    // threads have been woken.
    PersistenceManager.shutDownTriggerStores();

    if (Singleton != null) {
      Singleton._state = SHUTDOWN;
    }
  }

  /**
   * Registers a trigger from the Dispatcher service. If a Trigger with the
   * given name already exists, then the Trigger is replaced with the new
   * Trigger. This also causes the new Trigger to be compiled and any needed
   * changes will be made to the queues.
   * 
   * @param trigger Trigger
   */
  public synchronized void registerTrigger(final Trigger trigger) {
    try {
      if (trigger == null) {
        return;
      }
      // Reading the full name makes a trigger without an NSName fail here, inside the try, before
      // it is put in the map.
      trigger.getNSName().getFullName();
      // create a new entry,.. replaces old one
      triggers.put(trigger.getNSName(), trigger);

      final ProcessingState state = trigger.getProcessingState();
      final ICondition[] conditions = trigger.getConditions();
      // Disabled triggers, and triggers without conditions, are kept in the cache but get no
      // stores, no subscriptions and no transport component.
      if (conditions == null || conditions.length == 0
        || !state.isDeliveryEnabled() || !state.isExecuteEnabled()) {
        return;
      }

      // An invalid trigger throws here. It stays in the cache, but nothing is built for it, and
      // the outer catch logs the error.
      validateTrigger(trigger);
      final com.wm.app.b2b.server.dispatcher.trigger.TriggerBuilder builder = new TriggerBuilder(
        trigger);
      builder.buildMessageStores(_isInboundQueuingOn);
      try {
        builder.buildTransportComponent();

        TriggerBuilder.buildDocumentSubscriptions(trigger, _state, messageMap);
      }
      // there is no reason to throw an exception here...
      catch (CommException ce) {
      }
      try {
        state.startMessageStores(_state);
        builder.buildControlObjects();
        postAllLatches();
      }
      // there is no reason to throw an exception here...
      catch (CommException ce) {
        AuditLogManager.errorLog(ce);
        JournalLogger.logError(55,
          98,
          ce);
        // If the message stores cannot start, both delivery and execution are turned off, so
        // documents are not routed to a trigger that cannot store them.
        trigger.setExecuteEnabled(false);
        trigger.setDeliveryEnabled(false);
      }
      catch (ControlException ce) {
        AuditLogManager.errorLog(ce);
      }
    }
    catch (Exception e) {
      AuditLogManager.errorLog(e);
      JournalLogger.logError(55,
        98,
        e);
    }
  }

  /**
   * Unregisters a trigger from the server. This is used when the service is
   * being unloaded during server shutdown. We don't want to actually delete the
   * documents or the trigger store.
   * 
   * @param trigger Trigger
   */
  public synchronized void unregisterTrigger(final Trigger trigger) {
    if (trigger == null) {
      return;
    }
    final com.wm.app.b2b.server.dispatcher.trigger.TriggerDestroyer td = new TriggerDestroyer(
      trigger);
    // Passing false keeps the stored documents, because the trigger is only unloaded and may be
    // registered again.
    td.destroyMessageStores(false);

    try {
      final ICondition[] conditions = trigger.getConditions();
      if (conditions != null) {
        final JoinManager jm = JoinManager.getDefault();
        // deleteJoin is called once for each join condition the trigger has.
        for (int i = 0; i < conditions.length; i++) {
          if (conditions[i] instanceof JoinCondition) {
            jm.deleteJoin(trigger);
          }
        }
      }
    } catch (Exception ex) {
      AuditLogManager.errorLog(ex);
    }

    final NSName triggerName = trigger.getNSName();
    triggers.remove(triggerName);

    // The trigger is removed from the cache before its subscriptions are taken out of messageMap.
    td.destroyTransportComponent(false, messageMap);
  }

  /**
   * Deletes a trigger from the server. This is used when an interface doesn't
   * want the server to remember about the trigger. Any documents in it are
   * deleted.
   * 
   * @param trigger Trigger
   */
  public synchronized void deleteTrigger(final Trigger trigger) {
    if (trigger == null) {
      return;
    }

    final TriggerDestroyer td = new TriggerDestroyer(trigger);
    // Passing true deletes the documents held for this trigger.
    td.destroyMessageStores(true);

    try {
      final ICondition[] conditions = trigger.getConditions();
      if (conditions != null) {
        final JoinManager jm = JoinManager.getDefault();
        for (int i = 0; i < conditions.length; i++) {
          if (conditions[i] instanceof JoinCondition) {
            jm.deleteJoin(trigger);
          }
        }
      }
    } catch (Exception ex) {
      AuditLogManager.errorLog(ex);
    }

    final NSName triggerName = trigger.getNSName();
    triggers.remove(triggerName);

    td.destroyTransportComponent(true, messageMap);
    // Message history is removed only on delete, never on unregister.
    td.destroyMessageHistory(true);
  }

  /**
   * Delivers a non-volatile document to all interested local triggers.
   */
  public boolean deliverToTriggers(final IMessage msg, final String msgId,
    final long seqno) throws InvalidDocumentException, PersistenceException, CommException {
    return deliverToTriggers(msg, msgId, seqno, false);
  }

  /**
   * This method is used to deliver a document to all interested local triggers.
   * 
   * @param msg A message from the transport.
   * @param msgId The id of the message.
   * @param seqno The sequence number for this message as determined by the
   *          dispatcher.
   * @param isVolatile Whether the message is stored as volatile.
   * @return true if the message was stored for at least one trigger.
   */
  public boolean deliverToTriggers(final IMessage msg, final String msgId,
    final long seqno,
    final boolean isVolatile) throws InvalidDocumentException, PersistenceException, CommException {

    if (msg == null) {
      throw new InvalidDocumentException(
        DispatchExceptionBundle.class,
        DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE,
      "",
      "null");
    }
    List list = null;
    // Routing is a single map lookup on the message type. The map holds only triggers whose
    // subscriptions were built, which are the enabled triggers that have conditions.
    list = ((List) messageMap.get(msg.getType()));

    if (list == null || list.size() == 0) {
      return false;
    }
    final List temp = new ArrayList(list.size());
    final List satisfiedTriggers = new ArrayList(list.size());

    OutOfStorageException outOfStorage = null;
    // The subscriber list is shared with the subscription builder, so it is locked while triggers
    // are matched and their storage is reserved.
    synchronized (list) {
      for (Iterator i = list.iterator(); i.hasNext();) {
        final Trigger current = (Trigger) i.next();

        if (current.getProcessingState().isDeliveryEnabled()
          && current.hasInterest(msg)) {
          try {
            // Reserves room for one document in the trigger's store. A trigger that is out of
            // storage is skipped, but delivery to the other triggers goes on.
            ControlledDeliverToTriggers.getInstance().prepareToDeliver(current, 1);
            temp.add(current.getMessageStore());
            satisfiedTriggers.add(current);
          } catch (OutOfStorageException oos) {
            outOfStorage = oos;
          } catch (ControlException ce) {
            throw new PersistenceException(ce);
          }
        }
      }
    }
    // Out of storage is reported only when no trigger could take the document. A partial delivery
    // is treated as success.
    if (satisfiedTriggers.size() < 1 && outOfStorage != null) {
      throw outOfStorage;
    }
    IMessageStore[] deliverTo = (IMessageStore[]) temp
      .toArray(new IMessageStore[0]);

    boolean status = false;
    if (deliverTo.length > 0) {
      try {
        PersistenceManager.persistToTriggerStores(msgId,
          seqno,
          msg,
          deliverTo,
          isVolatile);
        status  = true;
      }
      // on failure, retry each store on its own
      catch (Exception pe) {
        // When the batch write fails, each store is retried on its own, so one bad store does not
        // block the others. The status is true if any single write succeeds.
        for (int i = 0; i < deliverTo.length; i++) {
          final IMessageStore[] tmpStore = new IMessageStore[1];
          tmpStore[0] = deliverTo[i];
          try {
            // Closed stores are skipped without logging, because a store being shut down is
            // expected to refuse writes.
            if (tmpStore[0] == null
              || ((tmpStore[0] instanceof IMessageStore) && tmpStore[0]
                .isClosed())) {
              continue;
            }
            try {
              PersistenceManager.persistToTriggerStores(msgId,
                seqno,
                msg,
                tmpStore,
                isVolatile);
              status = true;
            } catch (Exception epe) {
              // The closed check is repeated because the store can close between the first check
              // and the write. Only failures on open stores are logged.
              if (tmpStore[0] != null) {
                if (tmpStore[0] instanceof IMessageStore) {
                  if (tmpStore[0].isClosed()) continue;
                }
                final Object args[] = { (msg instanceof DispatcherMessage) ? ((DispatcherMessage) msg)
                  .getType()
                  : "DispatcherDocument", deliverTo[i].getId(), epe };
                JournalLogger.logError(
                  82,
                  98,
                  args);
              }
            }
          }
          // the store state could not be read, skip this store
          catch (TSException tse) {}
        }
      }
    }
    return status;
  }

  
  //____________________________________________________________________________
  //                                                       Set/Get Admin User
  //____________________________________________________________________________

  /**
   * Get the user under which all triggers will execute
   */
  public static User getTriggerUser() {
    return _triggerUser;
  }

  /**
   * Set the user under which all triggers will execute
   */
  public static void setTriggerUser(final User user) {
    _triggerUser = user;
    // The processor properties are updated only for a non-null user. A null user clears the field
    // but leaves the stored name unchanged.
    if (user != null) {
      IData processingProps = Configurator.getProcessorProps();
      if (processingProps != null) {
        IDataCursor cr = processingProps.getCursor();
        IDataUtil.put(cr, "TRIGGERUSER", user.getName());
      }
    }
  }

  //____________________________________________________________________________
  //                                                     Verify Trigger/Join
  //____________________________________________________________________________

  /**
   * Verify that a trigger is valid and legal.
   * 
   * @param trigger Trigger to check.
   * @throws ServiceException If the trigger is not legal.
   */
  public void validateTrigger(final Trigger trigger) throws ServiceException {
    final HashMap names = new HashMap();
    final HashMap pairs = new HashMap();

    final ICondition[] conditions = trigger.getConditions();
    if (conditions == null) {
      return;
    }
    for (int i = 0; i < conditions.length; i++) {
      // condition names have to be unique
      if (names.containsKey(conditions[i].getName())) {
        throw new ServiceException(DispatchExceptionBundle.class,
          DispatchExceptionBundle.INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES,
        "", new Object[] { trigger.getNSName(), conditions[i].getName() });
      }
      // The name is recorded before the join check, so a duplicate is reported before any join
      // validation.
      names.put(conditions[i].getName(), conditions[i].getName());

      if  (conditions[i] instanceof JoinCondition){
        if (JoinManager.getDefault().isValid(trigger, ((JoinCondition) conditions[i])) ==  false) {
          throw new ServiceException(DispatchExceptionBundle.class,
            DispatchExceptionBundle.INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION, "", 
            conditions[i].getName());
        }
      }
      
      final List pairList = conditions[i].getMessageTypeFilterPairs();
      Iterator iter = pairList.listIterator();
      while (iter.hasNext()) {
        final MessageTypeFilterPair curr = (MessageTypeFilterPair) iter.next();

        final MessageTypeFilterPair stored = (MessageTypeFilterPair) pairs
          .get(curr.getMessageType());
        // Each message type may appear under several conditions, but always with the same filter.
        // For example, type T with filter "a" in one condition and filter "b" in another is
        // rejected.
        if (stored != null && !stored.getFilter().equals(curr.getFilter())) {
          throw new ServiceException(DispatchExceptionBundle.class,
            DispatchExceptionBundle.INVALID_TRIGGER_FILTER_MISMATCH,
          "", curr.getMessageType());
        }
        pairs.put(curr.getMessageType(), curr);
      }
    }
  }

  //____________________________________________________________________________
  //                                                           Post Dispatcher
  //____________________________________________________________________________

  /**
   * On Certain administrative events that alter the state of the dispatching
   * system, we post all the latches to make sure the dispatchers interpret the
   * state change correctly.
   */
  public static void postAllLatches() {
    final Enumeration e = DispatcherManager.list();
    while (e.hasMoreElements()) {
      final IDispatcherManager dm = ((IDispatcherManager) e.nextElement());
      // Both latches of every dispatcher manager are posted, the one for true and the one for
      // false, so no waiting dispatcher is missed.
      dm.getMessageArrivalLatch(true).semPost();
      dm.getMessageArrivalLatch(false).semPost();
    }
  }

  //____________________________________________________________________________
  //                                                              Appendix
  //____________________________________________________________________________


  /**
   * Get a list of enabled triggers.
   */
  protected String[] getTriggerListEnabledOnly() {
    final ArrayList tempList = new ArrayList();
    
    Iterator i = triggers.entrySet().iterator();
    boolean hasNext = i.hasNext();

    while (hasNext) {
      final Map.Entry e = (Map.Entry) i.next();

      Trigger trigger = (Trigger) e.getValue();

      if (trigger.getExecuteEnabled()) {
        tempList.add(trigger.getNSName().getFullName());
      }
      hasNext = i.hasNext();
    }

    final String[] returnList = new String[tempList.size()];
    tempList.toArray(returnList);

    // Names are sorted, so callers get a fixed order from the concurrent map.
    Arrays.sort(returnList);
    return returnList;
  }

  /**
   * Retrieve a specific trigger
   */
  protected Trigger getTrigger(final String triggerName) {
    // Looks the trigger up by NSName, which is the same key registerTrigger uses.
    return (Trigger) triggers.get(NSName.create(triggerName));
  }
  
  public boolean doesTriggerExist(final String triggerName) {
    // Null and empty names return false without building an NSName.
    if (triggerName == null || triggerName.length() < 1) {
      return false;
    }
    NSName name = NSName.create(triggerName);
    if (name == null) {
      return false;
    }
    return triggers.containsKey(name);
  }
  
  /**
   * Tells whether a trigger has to be suspended for an exception raised by the
   * given service, based on its audit settings and the configured exception
   * types. Waits until the configured exception classes are loaded.
   * 
   * @param e the exception raised by the service
   * @param bsvc the service whose audit settings are checked
   */
  public static boolean isSuspensionRequired(Exception e, BaseService bsvc) {
    boolean result = false;
    AuditSettings auditSetting = bsvc.getAuditSettings();
    // checkError and checkPipeline are set once, in the static block. With "Never" or an
    // unrecognised value, both stay false and the result is always false.
    if (checkError) {
      result = auditSetting.isErrorAuditEnabled();
    }  else if (checkPipeline) {
      // "ErrorPipelineEnabled" requires error auditing and also a non-zero document audit level.
      result = auditSetting.isErrorAuditEnabled() && auditSetting.isDocumentAuditEnabled() != 0;
    } 
    // Blocks until the startup thread has turned every configured class name into a Class, so the
    // loop below can test exceptions with isInstance. Until the server has started, callers wait
    // here, checking every two seconds.
    while (exceptionsLoaded == false) {
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
    }
    // Audit settings alone do not suspend: the exception must also be an instance of one of the
    // configured types. With the default "java.lang.Exception", every non-null exception matches.
    if (result && e != null) {
      result = false;
        
      for (int i = 0; i < suspendingExceptions.size(); i++) {
        if (suspendingExceptions.get(i) instanceof Class
          && ((Class)suspendingExceptions.get(i)).isInstance(e)) {
          result = true;
          break;
        };
      }
    }
    return result;
  }
}
