package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

/**
 * Singleton thread pool used to dispatch JMS consumers.
 * 
 */
public class ControlledConsumerThreadPool extends ControlledThreadPool {

  private static ControlledConsumerThreadPool _singleton = null;
  
  public static String NAME = "JMS_DISPATCH_POOL";

  /**
   * Use {@link #create(int)} to obtain the singleton instance.
   * 
   * @param maxLimit --  max thread count to allocate
   */
  private ControlledConsumerThreadPool(int maxLimit) {
    // maxLimit and maxLimit - 1 are passed together, and the global thread pool's max size is
    // passed as the last argument.
    super(NAME,
	  maxLimit, 
	  maxLimit - 1,
	  ThreadManager.getThreadPool().getMaxSize());
  }
    
  /**
   * Creates a ControlledConsumerThreadPool
   * @param maxPercent --  The total is the percentage of the thread pool reserved 
   *        for the Consumers.
   */
  public static synchronized ControlledConsumerThreadPool create(int maxPercent) {
      // Only the first call sizes the pool, and later calls return the existing instance whatever
      // maxPercent they pass.
      if ( _singleton == null){
	  // Example: 25 percent of a 200-thread server pool gives 50 threads. Math.round rounds halves
	  // up, so 12.5 becomes 13.
	  int  maxLimit = Math.round(maxPercent/100F * ThreadManager.getThreadPool().getMaxSize());
	  _singleton = new ControlledConsumerThreadPool(maxLimit);
      }
      return _singleton;
  }
  
  @Override
  public String runTarget(Runnable task) {
      // Returns the id from the parent class unchanged; this id is what interrupt expects.
      String id = super.runTarget(task);
      return id;
  }

  /**
   * Interrupts the thread with the given id.
   */
  public void interrupt(String id){
      ThreadManager.interrupt(id);
  }
}
