package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class TriggerManagementUtil {

    private TriggerFacade _facade;
    private static final String TRIGGER_EXCLUDE_LIST_PROP
        = "watt.server.trigger.managementUI.excludeList";

    /**
     * All instance methods act on the single trigger named here. Failures in building the facade
     * surface as ServiceException.
     */
    public TriggerManagementUtil(String triggerName) throws ServiceException {
        _facade = new TriggerFacade(triggerName);
    }

    /**
     * Retrieve a list of all enabled triggers present on the server,
     * with the exclude patterns applied.
     *
     * @return  Array of Strings which represent the trigger names.
     */
    public static String[] getTriggerList() {
        return getTriggerList(true);
    }


    /**
     * Retrieve a list of all enabled triggers present on the server.
     *
     * @param applyFilter   apply any exclude patterns set with watt.server.trigger.managementUI.excludeList
     *
     * @return  Array of Strings which represent the trigger names.
     */
    public static String[] getTriggerList(boolean applyFilter) {
        TriggerManager tm = TriggerManager.getDefault();
        // no trigger manager until the dispatcher has started
        if (tm == null) {
            return null;
        }

        String[] triggerList = tm.getTriggerListEnabledOnly();

        if (!applyFilter) {
            return triggerList;
        }

        //Parse through the trigger list and remove any triggers that match the Exclude list
        String[] excludeList = TriggerManagementUtil.getTriggerExcludeList();

        //Nothing to exclude, just return the full list
        if (excludeList == null || excludeList.length < 1) {
            return triggerList;
        }

        // Holds only the names that match none of the exclude entries. The original order of the
        // enabled list is kept.
        ArrayList filteredList = new ArrayList();

        //For each trigger in the list
        for (int i = 0; i < triggerList.length; i++) {

            boolean keepit = true;

            //Compare to the exclude list
            EXCLUDE_TEST:
                for (int j = 0; j < excludeList.length; j++) {
                    // An entry ending in "*" is a prefix match; any other entry must equal the
                    // name exactly. A lone "*" becomes an empty prefix and excludes every trigger.
                    if (excludeList[j].endsWith("*")) {
                        String partialString = excludeList[j].substring(0,excludeList[j].length() - 1);
                        if (triggerList[i].startsWith(partialString)) {
                            //Exclude the trigger
                            keepit = false;
                            // Once one pattern excludes the trigger, the remaining patterns are
                            // skipped.
                            break EXCLUDE_TEST;
                        }
                    }
                    else if (triggerList[i].equals(excludeList[j])) {
                        //Exclude the trigger
                        keepit = false;
                        break EXCLUDE_TEST;
                    }
                }

            if (keepit) {
                filteredList.add(triggerList[i]);
            }
        }

        String[] finalList = new String[filteredList.size()];
        filteredList.toArray(finalList);
        return finalList;
    }

    /**
     * Returns the processing status for the trigger
     * as a data object
     *
     * @return
     *   IData with the following:
     *   <br><b>activeThreadCount</b>    The number of active threads
     *   servicing the trigger.
     *   <br><b>volatileQueueCount</b>   Number of items in volatile
     *   queue.
     *   <br><b>persistedQueueCount</b>  Number of items in persisted
     *   queue.
     *   <br><b>state</b>  The current processing state of the trigger.
     *   @throws            ServiceException
     */
    public IData getProcessingStatusAsData()
            throws ServiceException {

        // One status snapshot supplies all four values, so they are read from the same object
        // instead of through separate facade calls.
        TriggerFacade.TriggerRunTimeStatus status = _facade.getTriggerRunTimeStatus();
        int activeThreadCount = status.getActiveThreadCount();
        int volatileQueueCount = status.getVolatileQueueCount();
        int persistedQueueCount = status.getPersistedQueueCount();
        String state = status.getProcessingState();

        //now put these values into an Idata object
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();

        IDataUtil.put(pipelineCursor, "activeThreadCount",
                String.valueOf(activeThreadCount));
        IDataUtil.put(pipelineCursor, "volatileQueueCount",
                String.valueOf(volatileQueueCount));
        IDataUtil.put(pipelineCursor, "persistedQueueCount",
                String.valueOf(persistedQueueCount));
        IDataUtil.put(pipelineCursor, "state", state);

        // Destroying the cursor releases only the cursor; the values already put stay in the
        // returned IData.
        pipelineCursor.destroy();

        return pipeline;
    }


    /**
     * Returns the retrieval status for the trigger
     * as a data object
     *
     * @return
     *   IData with the following:
     *   <br><b>state</b>  The current retrieval state of the trigger.
     *   @throws            ServiceException
     */
    public IData getRetrievalStatusAsData()
            throws ServiceException {

        TriggerFacade.TriggerRunTimeStatus status = _facade.getTriggerRunTimeStatus();

        String state = status.getRetrievalState();

        //now put these values into an Idata object
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();

        IDataUtil.put(pipelineCursor, "state", state);

        pipelineCursor.destroy();

        return pipeline;
    }


    /**
     * Returns the properties of a trigger, each as a String.
     *
     * @return
   <table type="I/O" border=1 cellpadding=5 cellspacing=0>
     <tr>
       <td valign=top><b>executeEnabled</b></td>
       <td valign=top>Whether or not execution is enabled.</td>
     </tr>
     <tr>
       <td valign=top><b>joinTimeOut</b></td>
       <td valign=top>Join timeout </td>
     </tr>
     <tr>
       <td valign=top><b>queueCapacity</b></td>
       <td valign=top>Maximum number of documents to prefetch. </td>
     </tr>
     <tr>
       <td valign=top><b>queueRefillLevel
       </b></td>
       <td valign=top>Minimum number of prefetched documents.</td>
     </tr>
    <tr>
       <td valign=top><b>ackQueueSize</b></td>
       <td valign=top>Transport acknowledgment size.</td>
     </tr>
    <tr>
       <td valign=top><b>maxRetryAttempts</b></td>
       <td valign=top>Maximum number of delivery attempts.</td>
     </tr>
    <tr>
       <td valign=top><b>retryInterval</b></td>
       <td valign=top>The redelivery delay. </td>
     </tr>
    <tr>
       <td valign=top><b>isConcurrent</b></td>
       <td valign=top>Whether or not the trigger is concurrent. </td>
     </tr>
    <tr>
       <td valign=top><b>priorityEnabled</b></td>
       <td valign=top>Whether or not message priority is enabled.</td>
     </tr>
    <tr>
       <td valign=top><b>serialSuspendOnError</b></td>
       <td valign=top>Whether or not to suspend the trigger when an
     error occurs on a serial trigger.</td>
     </tr>
    <tr>
       <td valign=top><b>maxExecutionThreads</b></td>
       <td valign=top>Maximum number of concurrent threads.</td>
     </tr>
    <tr>
       <td valign=top><b>dupDetection</b></td>
       <td valign=top>Whether or not message duplicates are checked. </td>
     </tr>
    <tr>
       <td valign=top><b>dupHistory</b></td>
       <td valign=top>Whether or not duplicates are resolved with a history.</td>
     </tr>
    <tr>
       <td valign=top><b>dupHistoryTTL
       </b></td>
       <td valign=top>Duplicate history time to live</td>
     </tr>
    <tr>
       <td valign=top><b>queueCapacityThrottle
     </b></td>
       <td valign=top>Throttle value for the queue capacity. </td>
     </tr>
    <tr>
       <td valign=top><b>queueRefillLevelThrottle
      </b></td>
       <td valign=top>Throttle value for the queue refill level.</td>
     </tr>
    <tr>
       <td valign=top><b>maxExecutionThreadsThrottle
    </b></td>
       <td valign=top>Throttle value for the maximum execution threads.</td>
     </tr>
    <tr>
       <td valign=top><b>redeliveryAction</b></td>
       <td valign=top>Action taken when redelivery fails.</td>
     </tr>
    <tr>
       <td valign=top><b>monitorServiceName</b></td>
       <td valign=top>Resource monitoring service name when redeliveryAction is 1, otherwise NA.</td>
     </tr>
  </table>
     */
    public IData getPropertiesAsData()
            {

        int queueCapacity = _facade.getMaxDocsPrefetch();
        int queueRefillLevel = _facade.getMinDocsPrefetch();
        int ackQueueSize = _facade.getTransportAckSize();
        int maxExecutionThreads = _facade.getMaxConcurrentThreads();
        int maxRetryAttempts = _facade.getMaxDeliveryAttempts();
        long retryInterval = _facade.getRedeliveryDelay();
        long joinTimeOut = _facade.getJoinTimeout();

        long dupHistoryTTL = _facade.getResolutionHistoryTTL();
        boolean dupDetection = _facade.isInDoubtDetection();
        boolean dupHistory = _facade.isResolveWithHistory();

        boolean isConcurrent = _facade.isConcurrent();
        boolean isPriorityEnabled = _facade.isPriorityEnabled();
        boolean executeEnabled = _facade.isExecuteEnabled();

        int redeliveryAction = _facade.getRedeliveryFailureAction();

        // All values below are put as Strings, including numbers and booleans. Readers such as
        // ComparableTrigger must parse them back, for example with IDataUtil.getInt.
        String monitorServiceName = "NA";
        // The service name is looked up only for redeliveryAction 1. Every other action reports
        // "NA", and a missing service under action 1 reports "".
        if (redeliveryAction == 1) {
            NSName serviceName = _facade.getResourceMonitoringSvcName();
            monitorServiceName = serviceName != null ? serviceName.getFullName() : "";
        }

        boolean serialSuspendOnError = _facade.isSerialSuspendOnError();

        TriggerFacade.TriggerThrottleValues ttv = _facade.getTriggerThrottleValues();
        int queueCapacityThrottle = ttv.getMaxDocsPrefetchThrottle();
        int queueRefillLevelThrottle = ttv.getMinDocsPrefetchThrottle();
        int maxExecutionThreadsThrottle = ttv.getMaxConcurrentThreadsThrottle();

        //Once we have the IData values, we need to store them within an
        //IData structure
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();

        IDataUtil.put(pipelineCursor, "executeEnabled", String.valueOf( executeEnabled ));
        IDataUtil.put(pipelineCursor, "joinTimeOut", String.valueOf( joinTimeOut ));
        IDataUtil.put(pipelineCursor, "queueCapacity", String.valueOf( queueCapacity ));
        IDataUtil.put(pipelineCursor, "queueRefillLevel", String.valueOf( queueRefillLevel ));
        IDataUtil.put(pipelineCursor, "ackQueueSize", String.valueOf( ackQueueSize ));
        IDataUtil.put(pipelineCursor, "maxRetryAttempts", String.valueOf( maxRetryAttempts ));
        IDataUtil.put(pipelineCursor, "retryInterval", String.valueOf( retryInterval ));
        IDataUtil.put(pipelineCursor, "isConcurrent", String.valueOf( isConcurrent ));
        IDataUtil.put(pipelineCursor, "priorityEnabled", String.valueOf( isPriorityEnabled ));
        IDataUtil.put(pipelineCursor, "serialSuspendOnError", String.valueOf( serialSuspendOnError ));
        IDataUtil.put(pipelineCursor, "maxExecutionThreads", String.valueOf( maxExecutionThreads ));
        IDataUtil.put(pipelineCursor, "dupDetection", String.valueOf( dupDetection ));
        IDataUtil.put(pipelineCursor, "dupHistory", String.valueOf( dupHistory ));
        IDataUtil.put(pipelineCursor, "dupHistoryTTL", String.valueOf( dupHistoryTTL ));
        IDataUtil.put(pipelineCursor, "queueCapacityThrottle", String.valueOf( queueCapacityThrottle ));
        IDataUtil.put(pipelineCursor, "queueRefillLevelThrottle", String.valueOf( queueRefillLevelThrottle ));
        IDataUtil.put(pipelineCursor, "maxExecutionThreadsThrottle", String.valueOf( maxExecutionThreadsThrottle ));

        IDataUtil.put(pipelineCursor, "redeliveryAction", String.valueOf( redeliveryAction ));
        IDataUtil.put(pipelineCursor, "monitorServiceName", monitorServiceName );

        pipelineCursor.destroy();

        return pipeline;
    }

    /**
     *
     * Returns a list of conditions defined for a trigger, or null if there are none
     *
     * @return
   <table type="I/O" border=1 cellpadding=5 cellspacing=0>
     <tr>
     <td valign=top><b>conditions</b></td>
       <td valign=top>
   Table of Ditems
   <table type="I/O" border=1 cellpadding=5 cellspacing=0>
     <tr>
          <td valign=top><b>service</b></td>
           <td valign=top>
           </td>
     </tr>
     <tr>
          <td valign=top><b>name</b></td>
           <td valign=top>
           </td>
     </tr>
     <tr>
       <td valign=top><b>joinType</b></td>
       <td valign=top>
       </td>
     </tr>
     <tr>
       <td valign=top><b>documentTypeFilterPairs</b></td>
       <td valign=top>
       </td>
     </tr>
     <tr>
       <td valign=top><b>documentTypesString</b></td>
       <td valign=top>
       </td>
     </tr>
     </table>
        </td>
     </tr>
   </table>
     */
    public IData[] getConditionsAsData() {

        ICondition[] conditionAry = _facade.getConditions();
        // Stays null, not an empty array, when the trigger has no conditions.
        IData[] conditions = null;

        if (conditionAry != null && conditionAry.length > 0) {
            conditions = new IData[conditionAry.length];

            for (int i = 0; i < conditionAry.length; i++) {

                conditions[i] = IDataFactory.create();
                IDataCursor conditionsCursor = conditions[i].getCursor();

                IDataUtil.put(conditionsCursor, "name", conditionAry[i].getName());

                NSName nsName = conditionAry[i].getServiceName();
                if (nsName != null) {
                    IDataUtil.put(conditionsCursor, "service", nsName.getFullName());
                } else {
                    IDataUtil.put(conditionsCursor, "service", "");
                }

                // Conditions that are not JoinCondition, and join codes other than 1, 2 or 3, are
                // all reported as "N/A".
                String joinTypeString = "N/A";
                if (conditionAry[i] instanceof JoinCondition) {
                    int joinType = ((JoinCondition) conditionAry[i]).getJoinType();
                    switch (joinType) {
                        case 1:
                            joinTypeString = "AND";
                            break;
                        case 2:
                            joinTypeString = "XOR";
                            break;
                        case 3:
                            joinTypeString = "OR";
                            break;
                        //no join type
                        default:
                            break;
                    }
                }
                IDataUtil.put(conditionsCursor, "joinType", joinTypeString);

                //We need to build a comma separated list of all of the document types
                //used for the join condition
                StringBuffer documentTypesString = new StringBuffer();

                //Each message filter might have a list of message type filter pairs
                List messageFilterList = conditionAry[i].getMessageTypeFilterPairs();
                if (messageFilterList != null) {
                    IData[] documentTypeFilterPairs = new IData[ messageFilterList.size() ];

                    for (int x = 0; x < messageFilterList.size(); x++) {

                        MessageTypeFilterPair mtf = (MessageTypeFilterPair) messageFilterList.get(x);

                        documentTypeFilterPairs[x] = IDataFactory.create();
                        IDataCursor documentTypeFilterPairsCursor = documentTypeFilterPairs[x].getCursor();

                        IDataUtil.put(documentTypeFilterPairsCursor, "documentType", mtf.getMessageType() );
                        // getFilter() is dereferenced without a check, so every pair is expected
                        // to carry a filter.
                        IDataUtil.put(documentTypeFilterPairsCursor, "filterSource", mtf.getFilter().getSource() );

                        //Grab the document type from the list and add to the string that we are building
                        String mesType = mtf.getMessageType();

                        //The message type should be in the format:
                        //namespaceName:documentName
                        //We only want to append the document name to the conditionTypes String
                        if (mesType != null && mesType.length() > 0) {
                            // Only names containing a colon after the first character are listed;
                            // the part after the first colon is appended. Example: "ns.docs:Order"
                            // becomes "Order". Names without a colon are left out of the string,
                            // but they still appear in documentTypeFilterPairs.
                            int startPos = mesType.indexOf(":");
                            if (startPos > 0) {
                                //Append the document name
                                documentTypesString.append(mesType.substring(startPos+1));
                                //Only append the delimited if we have more document types in the list
                                if (x < (messageFilterList.size() - 1)) {
                                    documentTypesString.append(", ");
                                }
                            }
                        }

                        documentTypeFilterPairsCursor.destroy();
                    }
                    IDataUtil.put(conditionsCursor, "documentTypeFilterPairs", documentTypeFilterPairs);
                } else {
                    IDataUtil.put(conditionsCursor, "documentTypeFilterPairs", null);
                }

                //Finally we need to add the string representation of the document types
                IDataUtil.put(conditionsCursor, "documentTypesString", documentTypesString.toString() );

                conditionsCursor.destroy();
            }
        }

        return conditions;
    }

    /**
     * A null store counts as 0. Any non-IMessageStore object is cast to SimpleQueue, so another
     * store type throws ClassCastException.
     */
    private int getQueueCount(Object store)
            throws TSException, PersistenceException {

        int count = 0;

        if (store != null) {
            if (store instanceof IMessageStore) {
				count = ((IMessageStore) store).getMsgStoreSize();
            } else {
				count = ((SimpleQueue) store).size();
            }
        }

        return count;
    }

    /**
     * Parses the property watt.server.trigger.managementUI.excludeList (a comma-separated list
     * of trigger names, or prefixes ending in *).
     *
     * @return  String array of Trigger names, or null if nothing is set.
     */
    private static String[] getTriggerExcludeList() {

        // Read from JVM system properties, so a change takes effect on the next call with no
        // restart of this class.
        String prop = System.getProperty(TRIGGER_EXCLUDE_LIST_PROP, null);

        if (prop == null || prop.length() == 0) {
            return null;
        }

        //Parse the String
        StringTokenizer st = new StringTokenizer(prop, ",");

        // StringTokenizer drops empty tokens, so ",,a," yields one entry. A token made only of
        // spaces still trims to "". That "" then matches a name only by exact equality.
        String[] excludeList = new String[st.countTokens()];
        int i = 0;
        while(st.hasMoreTokens()) {
            excludeList[i++] = st.nextToken().trim();
        }

        // Reached when the property holds only commas. This is treated the same as the property
        // not being set.
        if (excludeList.length == 0) {
            return null;
        }

        return excludeList;
    }

    /**
     * The argument is treated as the local side and this server's own data as the remote side, so
     * "local" and "remote" in the messages follow that order. The result is null when every
     * compared value matches.
     */
    public String[] compareTriggers(IData comparableTriggerData) throws ServiceException {

        ComparableTrigger thisTrigger = new ComparableTrigger(comparableTriggerData);

        //This will return local properties
        ComparableTrigger remoteTrigger = new ComparableTrigger(getAsComparableTriggerData());

        return thisTrigger.compare(remoteTrigger);
    }

    /**
     * Each section is fetched on its own. If one throws, it is logged and stored as null, so the
     * others still appear and the caller still gets a trigger record.
     */
    public IData getAsComparableTriggerData() {

        IData thisRetrievalStatus = null;
        IData thisProcessingStatus = null;
        IData thisProperties = null;

        try {
            thisRetrievalStatus = getRetrievalStatusAsData();
        } catch (Exception ex) {
            JournalLogger.logWarning(105, 98, ex);
        }

        try {
            thisProcessingStatus = getProcessingStatusAsData();
        } catch (Exception ex) {
            JournalLogger.logWarning(105, 98, ex);
        }

        try {
            thisProperties = getPropertiesAsData();
        } catch (Exception ex) {
            JournalLogger.logWarning(105, 98, ex);
        }

        IData thisTrigger = IDataFactory.create();
        IDataCursor thisTriggerCr = thisTrigger.getCursor();

        // Any section that failed above is put as null here. ComparableTrigger then treats that
        // section as absent.
        IDataUtil.put(thisTriggerCr, "triggerName", _facade.getTriggerName());
        IDataUtil.put(thisTriggerCr, "properties", thisProperties);
        IDataUtil.put(thisTriggerCr, "processingStatus", thisProcessingStatus);
        IDataUtil.put(thisTriggerCr, "retrievalStatus", thisRetrievalStatus);

        thisTriggerCr.destroy();

        return thisTrigger;
    }

    /**
     * A flattened view of only the fields compared between two copies of a trigger. It is built
     * from the IData shape produced by getAsComparableTriggerData.
     */
    private class ComparableTrigger {

        private ArrayList _msgList = null;

        private String name = null;
        private String processingState = null;
        private String retrievalState = null;
        private int docsPrefetchMax;
        private int docsPrefetchMin;
        private int maxConcurrentThreads;
        private int queueCapacityThrottle;
        private int queueRefillLevelThrottle;
        private int maxExecutionThreadsThrottle;


        /**
         * Every field keeps its default (null state, 0 counts) for any section missing from the
         * data. A null argument therefore compares as all nulls and zeros.
         */
        private ComparableTrigger(IData data) {
            setFromData(data);
        }

        private void setFromData(IData data) {

            if (data == null) {
                return;
            }

            IDataCursor dc = data.getCursor();

            name = IDataUtil.getString(dc, "triggerName");

            IData properties = IDataUtil.getIData(dc, "properties");
            IData processingStatus = IDataUtil.getIData(dc, "processingStatus");
            IData retrievalStatus = IDataUtil.getIData(dc, "retrievalStatus");

            // The top-level cursor is destroyed before the nested sections are read. The nested
            // IData objects were already taken out, and each gets its own cursor below.
            dc.destroy();

            if (properties != null) {

                dc = properties.getCursor();
                //Set parameters we want
                docsPrefetchMax = IDataUtil.getInt(dc, "queueCapacity", 0);
                docsPrefetchMin = IDataUtil.getInt(dc, "queueRefillLevel", 0);
                maxConcurrentThreads = IDataUtil.getInt(dc, "maxExecutionThreads", 0);
                queueCapacityThrottle = IDataUtil.getInt(dc, "queueCapacityThrottle", 0);
                queueRefillLevelThrottle = IDataUtil.getInt(dc, "queueRefillLevelThrottle", 0);
                maxExecutionThreadsThrottle = IDataUtil.getInt(dc, "maxExecutionThreadsThrottle", 0);

                dc.destroy();
            }

            if (processingStatus != null) {

                dc = processingStatus.getCursor();
                //Set parameters we want
                processingState = IDataUtil.getString(dc, "state");

                dc.destroy();
            }

            if (retrievalStatus != null) {

                dc = retrievalStatus.getCursor();
                //Set parameters we want
                retrievalState = IDataUtil.getString(dc, "state");

                dc.destroy();
            }
        }

        private String[] compare(ComparableTrigger cTrig) {

            // The list is reset on each call, so the result reflects only the latest comparison.
            // The method returns null rather than an empty array when nothing differs.
            _msgList = new ArrayList();

            //Trigger names are not compared
            compareSingleParameter("Processing State", processingState, cTrig.processingState);
            compareSingleParameter("Retrieval State", retrievalState, cTrig.retrievalState);

            // A throttle is compared only when its base value matches, so a capacity mismatch
            // yields one message instead of two. compareSingleParameter returns true on a match,
            // which is what lets the throttle comparison run.
            if (compareSingleParameter("Queue Capacity",
                    String.valueOf(docsPrefetchMax), String.valueOf(cTrig.docsPrefetchMax))) {

                compareSingleParameter("Queue Capacity Throttle",
                    String.valueOf(queueCapacityThrottle), String.valueOf(cTrig.queueCapacityThrottle));
            }

            if (compareSingleParameter("Queue Refill Level",
                    String.valueOf(docsPrefetchMin), String.valueOf(cTrig.docsPrefetchMin))) {

                compareSingleParameter("Queue Refill Level Throttle",
                    String.valueOf(queueRefillLevelThrottle), String.valueOf(cTrig.queueRefillLevelThrottle));
            }

            // Same pairing as queue capacity: Max Execution Threads Throttle is reported only if
            // both sides agree on the base thread count.
            if (compareSingleParameter("Max Execution Threads",
                    String.valueOf(maxConcurrentThreads), String.valueOf(cTrig.maxConcurrentThreads))) {

                compareSingleParameter("Max Execution Threads Throttle",
                    String.valueOf(maxExecutionThreadsThrottle), String.valueOf(cTrig.maxExecutionThreadsThrottle));
            }

            if (_msgList.size() > 0) {
                String[] msg = new String[_msgList.size()];
                _msgList.toArray(msg);
                return msg;
            } else {
                return null;
            }
        }

        /**
         * Returns true only when both values are null or equal. Every other case adds exactly one
         * mismatch message, with the string "null" standing in for a missing side.
         */
        private boolean compareSingleParameter(String parmName, String localVal, String remoteVal) {

            if (localVal == null && remoteVal == null) {
                return true;
            } else if (localVal == null && remoteVal != null) {
                _msgList.add(formatAndLogMsg(parmName, "null", remoteVal));
                return false;

            } else if (localVal != null && remoteVal == null) {
                _msgList.add(formatAndLogMsg(parmName, localVal, "null"));
                return false;
            }

            // Both values are non-null here, because every null combination returned above.
            if (localVal.equals(remoteVal)) {
                return true;
            } else {
                _msgList.add(formatAndLogMsg(parmName, localVal, remoteVal));
                return false;
            }
        }
        /**
         * Logs the mismatch under this trigger's name and returns the text shown to the caller.
         * Example: "Queue Capacity mismatch [local=10; remote=20]".
         */
        private String formatAndLogMsg(String parmName, String localVal, String remoteVal) {
            String[] args = {_facade.getTriggerName(), parmName, localVal, remoteVal};
            JournalLogger.logDebug(106, 98, args);

            return new String(parmName + " mismatch [local=" + localVal + "; remote=" + remoteVal + "]");
        }
    }
}
