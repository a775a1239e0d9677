package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This provides a service to other classes that want to either
 * register to be notified when a server has started or simply wait
 * until a server as started.
 *
 */
public class ServerStartupNotifier {

  private static Thread notifier;
  private static ConcurrentLinkedQueue<Object[]> subscribers;


  /** Indicate that this thread should wait for the server to start */
  public void waitForStartup() {
    // If the server is already running, this returns immediately without waiting.
    if (!Server.isRunning()) {
      Server.waitForStartup();
    }
  }

  /**
   * Starts a thread which waits for the server to start. Once it is started, the service will be called<br>
   * The call will be on behalf of the administrator
   * 
   * @param service  The name of the service to call once the server starts
   * @param pipeline Pipeline passed to the service when called
   */
  public void registerForStartup(String service, IData pipeline) {
    // The Server is running, there is no need to register
    if (Server.isRunning()) {
      // Callers registering after startup are ignored, and their service is never run.
      return;
    }

    // There are no subscribers yet, so this is the first call
    boolean firstSubscriber = false;

    // construct the list of subscribers
    if (subscribers == null) {
      // The null check and creation are not synchronized. Concurrent first calls may each create a
      // queue.
      firstSubscriber = true;
      subscribers = new ConcurrentLinkedQueue<Object[]>();
    }

    // Add the subscriber to the list
    subscribers.add(new Object[] {service, pipeline});

    // Start the notifier if this is the first subscriber
    if (firstSubscriber) {
      startNotifier();
    }
  }


  /**
   * Start the notifer thread. This thread merely waits for the server startup then iterates
   * through any outstanding subscribers and runs them as a secure user
   */
  private void startNotifier() {

    // Ensure the notifier hasn't already been started
    if (notifier == null) {

      // Define notifier which once started executes any subscribers
      notifier = new Thread() {

        public void run() {
          // Wait for the server to establish itself
          Server.waitForStartup();

          // Invoke all the subscribers and imediately remove them from the queue
          while (!subscribers.isEmpty()) {
            // Get the subscriber and lauch it as a new task
            ServiceCaller caller = new ServiceCaller(subscribers.poll());
            // Each service runs on its own pooled thread, so a slow service does not hold up the
            // rest.
            ThreadManager.runTarget(caller);
          }
        }
      };

      // Start that notifier
      notifier.start();
    }
  }


  /**
   * This class merely invokes the provided service (and pipeline) on behalf of the admin.
   */
  class ServiceCaller implements Runnable {

    /** The name of the service to be called when the server starts */
    private NSName service;

    /** The pipeline passed when the service is invoked */
    private IData pipeline;

    /** Unpack the service name and pipeline of a subscriber */
    ServiceCaller(Object[] data) {
      // The data layout is [service name String, pipeline IData], as added in registerForStartup.
      service = NSName.create((String) data[0]);
      pipeline = (IData) data[1];
    }


    /** Invoke the provided service */
    public void run() {
      try {
        // setup the invoke state for the administrator and run the service
        Session session = new Session("port-initialization startup service");
        InvokeState.setCurrentSession(session);
        InvokeState.setCurrentUser(getAdminUser());
        // Access checks are turned off, so the service runs with the admin user's full rights.
        InvokeState.getCurrentState().setCheckAccess(false);
        Service.doInvoke(service, pipeline);
      } catch (Exception e) {
        // Issue an error but keep going
        Server.logError(e);
        JournalLogger.logError(56, 28,
            service.getFullName(), e.getMessage());
      }
    }

    /** Return the one user that the startup services will run as */
    private User getAdminUser() {
      Group adminGroup = UserManager.getAdminGroup();
      User admin = null;
      if (adminGroup != null) {
        Vector names = adminGroup.membershipNames();
        if (names != null) {
          // Only the first member of the admin group is used. firstElement throws if the group has
          // no members.
          String name = (String) names.firstElement();
          if (name != null)
            admin = UserManager.getUser(name);
        }
      }
      if (admin == null) {
        throw new IllegalStateException("No Administrator user");
      }
      return admin;
    }
  }

}
