/*
 * Tracks automatically suspended triggers, grouped by the full name of their resource monitoring
 * service. One scheduled job calls each such service and resumes its triggers once the service
 * reports the resource as available. addTrigger files a trigger under its service and schedules
 * the job if the Scheduler holds no job with the task name. On each tick, Monitor.run resumes and
 * drops every group whose service call succeeded, and cancels the job once no groups remain.
 * removeTrigger drops a trigger by name and cancels the job the same way when the map empties.
 * Changes to the shared map are made while holding the map's own lock, and Monitor.run makes its
 * service calls outside that lock.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * TriggerResourceMonitor periodically invokes the resource monitoring service
 * of automatically suspended triggers. If the service reports the monitored
 * resource as available ("isAvailable" is true), all triggers waiting on that
 * service are resumed. The task is run by the Scheduler at a configurable
 * interval.
 */
public class TriggerResourceMonitor
{
     /**
      * Single shared instance, created lazily by getInstance and never reset in this class.
      */
     private static TriggerResourceMonitor _instance;
     
     /**
      * Holds the triggers waiting on one monitoring service, keyed by each trigger's full name, so
      * a trigger added twice is stored once.
      */
     private class TriggerQueue
     {
    	 HashMap<String, Trigger> queue = null;
    	 
    	 /**
    	  * A queue is only ever created with its first trigger, so a freshly built queue is never
    	  * empty.
    	  */
    	 private TriggerQueue(Trigger trigger)
    	 {
    		 queue = new HashMap<String, Trigger>();
    		 queue.put(trigger.getNSName().getFullName(), trigger);
    		 JournalLogger.logDebug(112, 98,trigger.getNSName().getFullName());
    	 }
    	 
    	 /**
    	  * A trigger whose full name is already present is ignored, and the instance stored first
    	  * is kept.
    	  */
    	 private void add(Trigger trigger)
    	 {
    		 if(!queue.containsKey(trigger.getNSName().getFullName()))
    		 {
    			 queue.put(trigger.getNSName().getFullName(), trigger);
    			 JournalLogger.logDebug(112, 98, trigger.getNSName().getFullName());
    		 }
    	 }
    	 
    	 /**
    	  * Returns whether the name was present, so removeTrigger can tell which queue held the
    	  * trigger and stop searching.
    	  */
    	 private boolean remove(String triggerName)
    	 {
    		 if(queue.containsKey(triggerName))
    		 {
    			 queue.remove(triggerName);
    			 return true;
    		 }                      
    		 return false;
    	 }
    	 
    	 private int size()
    	 {
    		 return queue.size();
    	 }
    	 
    	 /**
    	  * Copies the values into a new array, so callers can clear the queue while iterating the
    	  * result. The order follows the HashMap, not the order in which triggers were added.
    	  */
    	 private Trigger[] getAll()
    	 {
             Collection<Trigger> triggers = queue.values();
             Trigger[] out = new Trigger[triggers.size()];
             triggers.toArray(out);
             return out;
    	 }
    	 
    	 private void clear()
    	 {
    		 queue.clear();
    	 }
     }

     /**
      * Body of the scheduled job; scheduleNewTask builds one instance for each CronJob it creates.
      */
     public class Monitor implements Runnable
     {
    	 public void run()
    	 {
    		 // The names are a copy taken under the lock. The services are therefore called
    		 // without holding it, and adding or removing triggers is not blocked during a call.
    		 String[] serviceNames = getServiceNames();
    		 
    		 if(serviceNames != null)
    		 {
    			 for(int i=0;i < serviceNames.length;i++)
    			 {
    				 boolean isSuccessful = invokeService(serviceNames[i]);
    				 
    				 // A failed or unavailable service leaves its group in place, so it is tried
    				 // again on the next run.
    				 if(isSuccessful)
    				 {
    					 JournalLogger.logDebug(113, 98, serviceNames[i]);
    					 
    					 // Resuming, removing and the empty check all run under the map lock, so
    					 // addTrigger cannot add to this group between the resume and its removal.
    					 // Any trigger queued for the service by the time the lock is taken is
    					 // resumed too.
    					 synchronized (_resumeTasks)
    					 {
    						 // Resume all the triggers for the current service
    						 resumeTriggers(serviceNames[i]);
    						 _resumeTasks.remove(serviceNames[i]);	 
                             // Once the job is cancelled here, the next addTrigger finds no
                             // scheduled job and schedules a new one.
                             if(_resumeTasks.isEmpty())
    						 {
    							 // No trigger which require the monitoring of a service
    							 // So, cancel the task.
    							 cancelTask();
    						 }
    					 }
    				 }
    				 else
    					 JournalLogger.logDebug(114, 98, serviceNames[i]);
    			 }
    		 }
    	 }
    	 
		 /**
		  * Returns true only when the service output has an isAvailable entry whose text equals
		  * true ignoring case, for example "TRUE". A null result or a missing key gives false. A
		  * non-string or null value, or any other exception, is caught, logged and gives false.
		  */
		 private boolean invokeService(String serviceName)
	     {
			 try
			 {
				 // Each call builds a new session named after the task and runs the service as the
				 // trigger user with no input.
				 Session session = new Session(MONITOR_TASK_NAME);
				 
				 Values v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);
				 
				 if(v == null)
					 return false;

				 IDataCursor dc = v.getIData().getCursor();
				 if(dc.first("isAvailable"))
				 {
				     String value = (String)dc.getValue();
				     dc.destroy();
				     
				     if(value.equalsIgnoreCase("true"))
				     {
				    	 return true;
				     }
				 }
			 }
			 catch(Exception ex)
			 {
				 JournalLogger.logError(9998, 98, ex);
			 }

			 return false;
	     }
		 
		 /**
		  * Does nothing if the service has no group.
		  */
		 private void resumeTriggers(String serviceName)
		 {
			 if(_resumeTasks.containsKey(serviceName))
			 {
			     TriggerQueue queue = _resumeTasks.get(serviceName);
			     Trigger[] triggers = queue.getAll();
			     // The queue is copied and emptied before resuming, so a trigger whose resume
			     // throws is logged and is not kept waiting for the next run.
			     queue.clear();
			     
			     for(int j=0; j < triggers.length; j++)
			     {
			         try
			         {
			        	 // The monitoring-service reset runs before the facade calls, so it takes
			        	 // effect even if resuming then fails.
			        	 triggers[j].resetResourceMonitoringSvcName();
			        	 
			        	 TriggerFacade facade = new TriggerFacade(triggers[j]);
						 // TriggerTask suspends with the same two calls, passing true as the first
						 // argument; passing false here lifts both processing and retrieval
						 // suspension.
						 facade.setProcessingSuspended(false, false, true);
						 facade.setRetrievalSuspended(false, false, true);
						 JournalLogger.logDebug(115, 98, triggers[j].getNSName().getFullName());
			         }
			         catch(Exception ex)
			         {
			        	 JournalLogger.logError(116, 98, triggers[j].getNSName().getFullName(), ex.toString());
			         }
			     }
			 }   
		 }
     }
     
     /**
      * Maps the full name of a monitoring service to the triggers waiting on it. A key stays only
      * while its queue is non-empty, because emptied queues are removed under the lock.
      */
     private HashMap<String, TriggerQueue> _resumeTasks;
     
     /**
      * The job last built by scheduleNewTask; cancelTask sets it to null so the next schedule
      * builds a fresh one.
      */
     private CronJob _monitorTask = null;
     
     private static final String LS = System.getProperty("line.separator");
     
     /**
      * Name of the task.
      */
     private static final String MONITOR_TASK_NAME = "Trigger Resource Monitor";
     
     /**
      * Property name for the monitoring interval value.
      */
     private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.trigger.monitoringInterval";
     
     /**
      * Default value for the monitoring interval, in seconds.
      */
     private static final int MONITORING_INTERVAL_DEFAULT = 60;
     
     /**
      * Private, so instances come only from getInstance.
      */
     private TriggerResourceMonitor()
     {
    	 _resumeTasks = new HashMap<String, TriggerQueue>();
     }
     
     /**
      * Synchronized on the class so that concurrent first calls create a single instance.
      */
     public static synchronized TriggerResourceMonitor getInstance()
     {
    	 if(_instance == null)
     	 	_instance = new TriggerResourceMonitor();
    	 
         return _instance;
     }
     
     /**
      * Reports whether getInstance has ever been called, without creating the instance.
      */
     public static boolean isInitialized()
     {
    	 return (_instance != null);
     }
     
     /**
      * Get the current number of services being monitored by this task.
      * @return number of services being monitored.
      */
     public int size()
     {
    	 return _resumeTasks.size();
     }
     
     /**
      * Add a trigger which will be monitored by this task.
      * @param trigger Trigger object.
      * @throws IllegalArgumentException If the trigger is not valid.
      */
     public void addTrigger(Trigger trigger) throws IllegalArgumentException
     {
    	 // Both a trigger and its monitoring service name are required, because the service's full
    	 // name is the map key.
    	 if((trigger == null) || (trigger.getResourceMonitoringSvcName() == null))
    		 throw new IllegalArgumentException();
    	 
    	 String serviceName = trigger.getResourceMonitoringSvcName().getFullName();
    	 
    	 // Filing the trigger and the check-then-schedule share one lock with Monitor.run and
    	 // removeTrigger, so scheduling never interleaves with their cancel.
    	 synchronized (_resumeTasks)
    	 {
    		 if(_resumeTasks.containsKey(serviceName))
    		 {
	    		 TriggerQueue queue = _resumeTasks.get(serviceName);
	    		 queue.add(trigger);
    		 }
    		 else
    		 {
    		     TriggerQueue queue = new TriggerQueue(trigger);
    		     _resumeTasks.put(serviceName, queue);
    		 } 
    		 
    	     // Checks the Scheduler rather than _monitorTask, so an existing job with the task
    	     // name prevents scheduling another.
    	     if(!isTaskRunning())
    	     {
    	         scheduleNewTask();
    	     }
    	 }
     }
     
     /**
      * Removes a Trigger from the resource monitoring service add queue.
      * @param triggerName Name of the trigger which will be removed.
      */
     public void removeTrigger(String triggerName)
     {
    	 // Null or empty names are ignored.
    	 if((triggerName == null) || (triggerName.length() < 1))
    		 return;
    	 
    	 synchronized (_resumeTasks)
    	 {
    		 // The lock is reentrant, so getServiceNames can take it again here.
    		 String[] serviceNames = getServiceNames();
    		 if(serviceNames != null)
    		 {
    			 for(int i=0;i < serviceNames.length;i++)
    			 {
    				 TriggerQueue queue = _resumeTasks.get(serviceNames[i]);
    				 // The names were read under this same lock, so every get here finds a queue.
    				 // Only the first queue that held the name is changed.
    				 if(queue.remove(triggerName))
    				 {
    					 // This removed the only trigger with this 
    					 // monitoring service. So, remove the entire entry.
    					 if(queue.size() < 1)
    					 {
    						 _resumeTasks.remove(serviceNames[i]);
    						 
    						 if(_resumeTasks.isEmpty())
    						 {
    						     cancelTask();
    						 }
    					 }
						 
    					 // Found the trigger so exit.
    					 break;
    				 }
    			 }
    		 }
    	 }
     }
     
     /**
      * Is this task currently scheduled?
      * @return Flag indicating whether this task is running.
      */
     private boolean isTaskRunning()
     {
    	 // Matches by name only, so any scheduled job named MONITOR_TASK_NAME counts, whether or
    	 // not it is _monitorTask.
    	 CronJob[] joblist = Scheduler.getTaskList();
    	 if(joblist != null)
    	 {
    	     for(int i=0; i < joblist.length; i++)
    	     {
	    		 if(joblist[i].getName().equals(MONITOR_TASK_NAME))
	    			 return true;
    	     }
    	 }

    	 return false;
     }
 
     private void scheduleNewTask()
     {             
    	 // A job that exists and is not cancelled is scheduled again as it is; otherwise a new one
    	 // is built.
    	 if(_monitorTask == null || _monitorTask.isCancelled())
    	 {
             // The property is in seconds and is widened to long before multiplying. The default
             // of 60 gives 60000 ms, so the first run is 60000 ms from now, and the same value is
             // passed as the job's interval.
             long interval = (long)Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, MONITORING_INTERVAL_PROPERTY) * 1000;
             long when = System.currentTimeMillis() + interval;
             _monitorTask = new CronJob(MONITOR_TASK_NAME, (Runnable) new Monitor(), when, interval);
    	 }
    	 
         Scheduler.scheduleTask(_monitorTask);
         JournalLogger.logDebug(110, 98);
     }
     
     /**
      * Clears the reference even when no job was held, so the next scheduleNewTask always builds a
      * new job.
      */
     private void cancelTask()
     {
    	 if(_monitorTask != null)
    	 {
    		Scheduler.cancelTask(_monitorTask);
    	 }
    	 
         _monitorTask = null;
         
         JournalLogger.logDebug(111, 98);
     }
     
     /**
      * Returns a copy of the map's keys, or null rather than an empty array when nothing is
      * monitored; every caller checks for null.
      */
     private String[] getServiceNames()
     {
    	 synchronized (_resumeTasks)
    	 {
        	 if(_resumeTasks == null || _resumeTasks.isEmpty())
        		 return null;
        	 
        	 Set<String> set = _resumeTasks.keySet();
        	 String[] serviceNames = new String[set.size()];
             set.toArray(serviceNames);
             return serviceNames;
    	 }
     }
     
    /**
     * Returns null for a null or empty name, or for a service with no group.
     */
    private String[] getTriggerNames(String serviceName)
    {
    	if((serviceName == null) || (serviceName.length() < 1))
    		return null;
    	
    	String[] triggerNames = null;

    	synchronized (_resumeTasks)
    	{
       	 	TriggerQueue queue = _resumeTasks.get(serviceName);
            if(queue != null)
            {
                 Trigger[] triggers = queue.getAll();
                 triggerNames = new String[triggers.length];
                 for(int i=0; i < triggers.length; i++)
                 {
                	 triggerNames[i] = triggers[i].getNSName().getFullName();
                 }
            }
    	}

    	return triggerNames;
    }
    
     /**
      * Return the state of the task in string form
      * @return String the state of the task
      */
     public String toString()
     {
    	 StringBuffer sb = new StringBuffer();
    		
    	 // isTaskRunning is called before the map lock is taken.
    	 sb.append("Trigger Resource Monitor system task is running: " + isTaskRunning());

    	 // Holding the lock across the listing keeps each service consistent with its triggers.
    	 // The output has one line per service, each followed by one indented line per trigger.
    	 synchronized (_resumeTasks)
    	 {
	    	 String[] serviceNames = getServiceNames();
	    	 if(serviceNames != null)
	    	 {
	    		 for(int i=0; i < serviceNames.length; i++)
	    		 {
	    			 sb.append(LS + "Monitoring service: " + serviceNames[i]);
	    			 
	                 TriggerQueue queue = _resumeTasks.get(serviceNames[i]);
	                 Trigger[] triggers = queue.getAll();
	                 for(int j=0; j < triggers.length; j++)
	                 {
		    			 sb.append(LS + "  Trigger: " + triggers[j].getNSName().getFullName());
	                 }
	    		 }
	    	 }
    	 }
    		
    	 return sb.toString();
     }
     
     /**
      * Convert the state of the task to an IData
      * @return IData the state of the task
      */
     public IData toIData()
     {
    	 IData out = IDataFactory.create();
    	 IDataCursor ic = out.getCursor();
    	 	
    	 // The flag is stored as the text true or false, not as a Boolean.
    	 IDataUtil.put(ic, "isSystemTaskRunning", String.valueOf(isTaskRunning()));
    	 
    	 // Unlike toString, this holds no lock across the listing. Service names and each
    	 // service's triggers are read under separate locks, so a group removed in between yields
    	 // a serviceName with no triggerNames key.
    	 String[] services = getServiceNames();
    	 if(services != null)
    	 {
    		 IData[] resourceMonitoring = new IData[services.length];
    		 for(int i=0; i < services.length; i++)
    		 {
                 resourceMonitoring[i] = IDataFactory.create();
                 
                 ic = resourceMonitoring[i].getCursor();
                 IDataUtil.put(ic, "serviceName", services[i]);
                 
                 String[] triggers = getTriggerNames(services[i]);
                 if(triggers != null)
                 {
                	 IDataUtil.put(ic, "triggerNames", triggers);
                 }
                 ic.destroy();
    		 }
    		 
    		 // The resourceMonitoring key is added only when at least one service is monitored.
    		 ic = out.getCursor();
    		 IDataUtil.put(ic, "resourceMonitoring", resourceMonitoring);
    		 ic.destroy();
    	 }

    	 return out;
     }     
}
