package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleHandler;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleTimeoutEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A thread class that remembers invoke state.
 *
 */
public class ServerThread extends Thread implements LifecycleHandler {

  //Handles the session state of an executing service thread.
  InvokeState state = new InvokeState();
  private List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
  private String dateTime;
  private boolean isKilled;
  private boolean isCancelled;
  private String clientId;


  //Constructor
  public ServerThread(Runnable target) {
    super(target, "Integration Server Thread");
  }

  public InvokeState getInvokeState() {
    return state;
  }

  public void setInvokeState(InvokeState state) {
    this.state = state;
  }

  /** Cleanup: resets the invoke state and the lifecycle data */
  public void cleanup() {
    state = new InvokeState();
    clear();
  }

  /** set start time */
  public void setStartTime() {
    // The timestamp is taken in the default locale and time zone, for example "Mon, 3 Jun 2024
    // 14:05:00".
    dateTime = new SimpleDateFormat("EE, d MMM yyyy HH:mm:ss").format(new Date());
  }

  /** get start time */
  public String getStartTime() {
    if (dateTime != null)
      return dateTime;
    else
      return "";
  }

  @Override
  public String toString() {
    return "<ServerThread:"+state+">";
  }

  ////////////////////////////////////////////////////////////////////////////////
  //			   Start LifecycleHandler Methods
  ////////////////////////////////////////////////////////////////////////////////
  public void initLifecycle() {
    // Listeners and flags from the thread's previous use are cleared before the new start time is
    // recorded.
    clear();
    setStartTime();
  }

    public String getStatus() {

        StringBuffer buffer = new StringBuffer();

        ResourceBundle bundle =
                ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");

        String protocol = this.getProtocol();
        if (protocol != null && protocol.trim().length() > 0) {
            buffer.append(System.getProperty("line.separator"));
            buffer.append(BundleUtil.getString(bundle,
                    "0"));
            buffer.append(protocol);
        }

        if (dateTime != null) {
            buffer.append(System.getProperty("line.separator"));
            buffer.append(BundleUtil.getString(bundle,
                    "1"));
            buffer.append(dateTime);
        }

        if (state != null) {

          String callStack = state.getCallStackAsString();
          if (callStack != null && callStack.trim().length() != 0) {
            buffer.append(System.getProperty("line.separator"));
            buffer.append(System.getProperty("line.separator"));
            buffer.append(BundleUtil.getString(bundle,
                    "2"));
            buffer.append(callStack);
          }

        }
        return buffer.toString();
  }

  private String getUserName(){
    String user = "";
    if (com.wm.app.b2b.server.Service.getSession()!=null && com.wm.app.b2b.server.Service.getSession().getUser()!=null)
        user = com.wm.app.b2b.server.Service.getSession().getUser().name;

    return user;
  }

  private void setToExit(LifecycleEvent e){
    int eventType = e.getEventType();
    FlowState flowState = state.getFlowState();
    FlowExit exit = null;

	if (flowState!=null){
      // Event types 1 and 2 request termination and end the flow. Type 3 sets an exit only when
      // the timeout event asks for one.
      switch (eventType){
      case 1:
      case 2:
        exit = new FlowExit(new Values (new Object [][]{{"from","$flow"},{"signal", FlowExit.signalOptions[1]}}));
        Object[] subs = {getUserName()};
        exit.setLocalizedExceptionInfo(FlowExceptionBundle.REQUEST_TO_TERMINATE, "", subs);
	    flowState.setExit(exit);
	    flowState.setDone(true);
        break;

      case 3:
        boolean generateExit = ((LifecycleTimeoutEvent)e).isGenerateExit();
        if (generateExit){
          String nodeName = ((LifecycleTimeoutEvent)e).getNodeVerboseName();
          exit = new FlowExit(new Values(new Object [][]{{"from","$parent"},{"signal", FlowExit.signalOptions[1]}}), true);
          exit.setLocalizedExceptionInfo(FlowExceptionBundle.TIMEOUT, "", nodeName);
          flowState.setExceptionPath();
          flowState.setExit(exit);
        }
        break;
      }
    }
  }

  /**
   * Marks the thread as cancelled or killed for the event and notifies the listeners.
   *
   */
  public void processEvent(LifecycleEvent e) {
    // For type 3, listeners below the event's listener count are not notified. Other types notify
    // every listener.
    int counterPosition=0;
    int eventType = e.getEventType();

    switch (eventType){
      case 1:
        isCancelled = true;
        JournalLogger.logWarning(3, 142, new Object[]{getUserName(),Long.valueOf(getId())});
        break;
      case 2:
        isKilled = true;
        JournalLogger.logWarning(4, 142, new Object[]{getUserName(),Long.valueOf(getId())});
        break;
      case 3:
        isCancelled = true;
        counterPosition = ((LifecycleTimeoutEvent)e).getListenerCount();
        JournalLogger.logWarning(16, 142, new Object[]{Long.valueOf(getId())});
        break;
    }

    // update the subscribers from the latest (stack) to first
    int size = listeners.size()-1;

    // update the listeners regardless
    for (int iCtr=size; iCtr>=counterPosition; iCtr--) {
        try {
            LifecycleListener l = listeners.get(iCtr);
            // Update the listener with the event
            l.update(e);

        } catch(Throwable t) {
            JournalLogger.logWarning(9998, 142, t);
        }
     }

    // The flow exit is set only after all listeners have seen the event.
    if (isCancelled||isKilled) // deal with stop/kill
        setToExit(e);
  }

   /**
   * Register interest in LifecycleEvents
   *
   * @param l the LifecycleListener
   */
  public void addListener(LifecycleListener l) {
    // Duplicate listeners are ignored, so each is notified once per event.
    if (!listeners.contains(l)) {
        // Storing the listener
        listeners.add(l);

        JournalLogger.logDebugPlus(1, 142, l.toString());
    }
  }

   /**
    * Remove the subscriber from this thread
    * 
    * @param listener the LifecycleListener
    * @return boolean true if listener found, otherwise false
    */
   public boolean removeListener(LifecycleListener listener) {
      boolean retVal = listeners.remove(listener);

      JournalLogger.logDebugPlus(2, 142, new Object[] { listener.toString(), Boolean.toString(retVal)});

      return retVal;
   }
         

    /* Returns the registered listeners */
    public List<LifecycleListener> getListeners(){
        // This returns the live list, not a copy. Changes made by callers affect notification.
        return listeners;
    }

  /**
   * Cleans up the ServerThread and the listeners
   *
   */
  public void clear () {
    listeners.clear();
    this.isKilled = false;
    this.isCancelled = false;
    this.dateTime = null;

    /*
     * Set the client id to null.
     */
    clientId = null;
  }

   /**
   * Reports whether the thread can be killed,
   * that is, it has already been cancelled.
   *
   * @return boolean
   */
  public boolean canKill(){
    // Only a cancelled thread may be killed, so cancel must come before kill.
    return this.isCancelled;
  }

   /**
   * Reports whether the thread has been cancelled
   *
   * @return boolean
   */
  public boolean isCancelled(){
    return this.isCancelled;
  }

   /**
   * Reports whether the thread can be CancelThread
   * That is, it has not already been cancelled
   *
   * @return boolean
   */
  public boolean canCancel(){
    return !this.isCancelled;
  }

  /**
   * Reports whether the thread has been destroyed
   *
   * @return boolean
   */
  public boolean isKilled(){
    return this.isKilled;
  }

  /**
   * Returns the ns name for the service of this thread, if any.
   *
   * @return String ns name for the service of this thread, if any
   */
  public String getServiceName() {
      if (state != null
              && state.getService() != null
              && state.getService().getNSName()!= null) {
          return state.getService().getNSName().getFullName();
      }
      return null;
  }

   /**
   * Returns the protocol name for this thread
   *
   * @return String.
   */
  public String getProtocol()  {

    String returnStr ="";
    // Unknown protocol IDs give "", which getStatus then omits.
    switch (state.getProtocolID()){
    case 1:
        returnStr= "http";
        break;
    case 2:
        returnStr= "https";
        break;
    case 3:
         returnStr= "soap";
         break;
    case 4:
        returnStr= "ftp";
        break;
    case 5:
        returnStr= "email";
        break;
    default:
        returnStr ="";
        break;
    }

	// A trigger invocation overrides the transport protocol. A JMS trigger name is then appended,
	// for example "trigger:MyTrigger".
	if (state.fromTrigger){
      returnStr = "trigger";
    }

    // Add the trigger name to the protocol string for the JMS trigger.
    if (state.getJMSInvokeState()!=null && state.getJMSInvokeState().getJMSTriggerName()!=null && state.getJMSInvokeState().getJMSTriggerName().trim().length()>0){
        returnStr = returnStr + ":" + state.getJMSInvokeState().getJMSTriggerName();
    }
    return returnStr;
  }

  /**
   * Method getClientId gets the client id
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * Method setClientId sets the client id.
   */
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

}
