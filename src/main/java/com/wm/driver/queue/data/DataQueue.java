/*
 * Provides a keyed, transactional queue over an IData store, with a doubly linked list of QO nodes
 * as an in-memory shadow of the stored records. Each node holds a shared cursor positioned on its
 * record. dequeue builds the list lazily through getNext, which clones the last cursor and
 * advances it, and marks the first FREE node with a matching key as USED. A node's commit deletes
 * its record and unlinks it, while abort makes it FREE again and moves qNext back. Joining a
 * transaction clones the list into the s_ fields; commit discards that copy and abort clears both
 * lists. Queue operations synchronize on the DataQueue instance, and enqueue's notifyAll wakes
 * dequeuers blocked in wait.
 */
package com.wm.driver.queue.data;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.io.queue.IKeyedQueue;
import com.wm.io.queue.IQueueObject;
import com.wm.io.queue.QueueException;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;

/**
 * Implementation of a transactional queue backed
 * by an IData store.
 */

public class DataQueue
  implements IKeyedQueue, ITransactionResource
  {
  /**
   * Node states: FREE nodes may be dequeued; USED nodes are held by a dequeuer until commit or
   * abort.
   */
  private static final int USED = 1;
  private static final int FREE = 2;
  private static final String BUNDLE = "com.wm.driver.queue.data.resources.QueueDataExcpMsgs";
  private static final String WRAPID = "BAQ.0002.0000";

  private IData qSrc; // backing storage
  /**
   * Sentinel compared by reference in keyMatch: passing this exact object as the key matches every
   * record, which is how the keyless dequeue methods work.
   */
  private String nextItem = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05fb";
  private ITransaction txn;
  /**
   * Where the dequeue scan starts; moved by commit and abort.
   */
  private volatile QO qNext; // RAM shadow copy
  /**
   * Head of the shadow list; null until a dequeue finds stored data.
   */
  private volatile QO qShadow; // RAM shadow copy
  /**
   * The s_ fields hold the copy of the list made when a transaction is joined, with s_qNext at the
   * clone of qNext.
   */
  private volatile QO s_qNext; // RAM shadow copy
  private volatile QO s_qShadow; // RAM shadow copy
   
  /**
   * Create a DataQueue instance backed by the supplied
   * data type.
   *
   * @param qSrc The data type
   */

  public DataQueue(IData qSrc)
    throws QueueException
    {
    this.qSrc = qSrc;
    }

  /**
   * Close this driver
   */
  public void close()
    {
    txn = null;

    // Releases the cursors from each list's scan position onward, then drops all references.
    for (QO nxt=s_qNext;nxt!=null;nxt=nxt.next)
      {
      if (nxt.ptr != null)
        nxt.ptr.destroy();
      }
	
    for (QO nxt=qNext;nxt!=null;nxt=nxt.next)
      {
      if (nxt.ptr != null)
        nxt.ptr.destroy();
      }
	
    qSrc = null;
    qNext = null;
    qShadow = null;
    s_qNext = null;
    s_qShadow = null;
    }

  /**
   * Starts a new transaction associated with this
   * resource. The actual transaction on which this
   * resource is enlisted is dependent on the nature
   * and state of the resource. There can only ever
   * be one transaction associated with this type of
   * resource.
   *
   * @return The started transaction
   * @exception com.wm.txn.TransactionException
   * @see com.wm.txn.ITransactionResource
   * @see com.wm.txn.ITransaction
   */

  public ITransaction startTXN()
    throws TransactionException
    {
    // A temporary cursor only supplies the transaction; this queue is enlisted through joinTXN and
    // the cursor is then destroyed.
    IDataSharedCursor sc = qSrc.getSharedCursor();
    ITransaction txn = sc.startTXN();	
    txn.joinTXN(this);
    sc.destroy();
    return txn;
    }

  /**
   * @see com.wm.io.queue.IKeyedQueue
   */


  public boolean dequeueKeyMatch(String k1, String k2)
    {
    return matches(k1,k2);
    }
	
  /**
   * @see com.wm.io.queue.IKeyedQueue
   */

  public boolean orderedInserts() 
    {
    //see description in IKeyedQueue
    return false;
    }
	
  /**
   * @see com.wm.io.queue.IKeyedQueue
   */

  public boolean insertBefore(String newKey, String key)
    {
    //see description in IKeyedQueue
    return false;
    }
  
  /**
   * @see com.wm.txn.ITransactionResource
   */

  public void txnJoin(ITransaction ntxn)
    throws TransactionException
    {
    // Only one transaction at a time: joining while txn is set throws.
    if (txn != null)
      throw new TransactionException("BAQ.0003.0001",BUNDLE);
	
    QO prev = null;
    // Enlists each shadow node's cursor in the new transaction and builds a parallel list of
    // clones that share those same cursors.
    for (QO next=qShadow;next!=null;next=next.next)
      {
      ntxn.joinTXN(next.ptr);
      QO tnext = next.getClone();
      if (s_qShadow == null)
        s_qShadow = tnext;

      if (next == qNext)
        s_qNext = tnext;

      tnext.prev = prev;
      if (prev != null)
        prev.next = tnext;
		
      prev = tnext;
      }
	
    txn = ntxn;
    }
	
  public void printShadow(String pre)
    {
    System.out.print(pre+"oQS: n="+qNext+" q=");
    printShadow(qShadow);
    if (s_qShadow != null)
      {
      System.out.print(pre+"sQS: n="+s_qNext+" q=");
      printShadow(s_qShadow);	
      }
    }
	
  private void printShadow(QO s)
    {
    for (;s!=null;s=s.next)
      System.out.print(s + " >> ");
    System.out.println();
    }
	
  /**
   * @see com.wm.txn.ITransactionResource
   */

  public void txnAborted()
    {
    // Does nothing unless a transaction was joined; otherwise it destroys the cursors from both
    // lists' next positions onward and drops all shadow state, so the next dequeue rebuilds the
    // list from the store.
    if (txn != null)
      {
      for (QO nxt=s_qNext;nxt!=null;nxt=nxt.next)
        {
        if (nxt.ptr != null)
          nxt.ptr.destroy();
        }
      
      for (QO nxt=qNext;nxt!=null;nxt=nxt.next)
        {
        if (nxt.ptr != null)
          nxt.ptr.destroy();
        }
      
      qNext = null;
      qShadow = null;
      s_qNext = null;
      s_qShadow = null;
      txn = null;
      }
    }

  /**
   * @see com.wm.txn.ITransactionResource
   */

  public void txnCommitted()
    {
    // On commit only the saved copy is dropped; the live shadow list stays as it is.
    if (txn != null)
      {
      txn = null;
      s_qNext = null;
      s_qShadow = null;
      //Always leave shadow as it is
      }
    }
   
  /**
   * @see com.wm.io.queue.IQueue
   */

  public synchronized void enqueue(Object obj)
    throws QueueException
    {
    // The key comes from genUUID.
    enqueue(genUUID(),obj);
    }	

  /**
   * @see com.wm.io.queue.IKeyedQueue
   */

  public synchronized void enqueue(String key, Object obj)
    throws QueueException
    {
    try
      {
      if (orderedInserts())
        {
        IDataSharedCursor sc = null;
        boolean done = false;

        for (QO seek=qShadow;seek!=null;seek=seek.next)
          {
          if (insertBefore(key, seek.key))
            {
            seek.insertBefore(key,obj);
	    
            done = true;
            break;
            }

            sc = seek.ptr;
            }
		
          if (!done)
            {
            // need to run entire queue and compare each item
            // against the enqueued item
            if (sc == null)
              {
              sc = qSrc.getSharedCursor();
              if (txn != null)
                txn.joinTXN(sc);
              }
		
            while (sc.next())
              {
              if (insertBefore(key, sc.getKey()))
                {
                sc.insertBefore(key,obj);
                break;
                }
              }

          sc.destroy();
          }	
        }
      else
        {
        // unordered inserts: insert through a fresh cursor
        IDataSharedCursor c = qSrc.getSharedCursor();
        // The fresh cursor is enlisted in the active transaction, if any, before inserting.
        if (txn!=null)
          txn.joinTXN(c);
	    
        c.insertAfter(key,obj);
        c.destroy();
        }

      // Wakes threads blocked in dequeue so they rescan and can find the new record.
      notifyAll(); // allow dequeuers to unblock
      }

    catch (Exception sde)
      {
      throw new QueueException(WRAPID,BUNDLE,sde);
      }
    }

  /**
   * @see com.wm.io.queue.IQueue
   */
   public synchronized IQueueObject dequeue(long wait)
     throws QueueException
       {
       // nextItem acts as a wildcard, so the first FREE record is returned whatever its key.
       return dequeue(nextItem,wait);
       }
	
  public synchronized Object dequeueCommit(long wait)
    throws QueueException
      {
      return dequeueCommit(nextItem, wait);
      }
	
  public synchronized Object dequeueCommit(String key, long wait)
    throws QueueException
     {
     // Dequeues and commits at once, returning the value cached by QO.dequeue; null when nothing
     // was found in time.
     IQueueObject obj =  dequeue(key,wait);
     if (obj != null)
       {
       Object ret = obj.getData();
       obj.commit();
       return ret;
       }
	
     return null;
     }
	
  private boolean keyMatch(String k1, String k2)
    {
    // Reference comparison: only the nextItem object itself is a wildcard, not an equal string.
    return k1==nextItem||dequeueKeyMatch(k1,k2);
    }
	
  /**
   * @see com.wm.io.queue.IQueue
   */

  public synchronized IQueueObject dequeue(String key, long wait)
    throws QueueException
    {
    try
      {
      while (true)
        {
        // With no shadow, a store cursor seeds the list only if data exists; otherwise the cursor
        // is destroyed and the wait logic below runs.
        if (qShadow == null)
          {
          IDataSharedCursor c = qSrc.getSharedCursor();
          if (txn != null)
            txn.joinTXN(c);

	    if (c.hasMoreData())
              {
	      qShadow = new QO(c);
              qNext = qShadow;
            }
          else
            c.destroy();
          }

        // scan the shadow list for the next free entry with a matching key
        for (QO seek=qNext;seek!=null;seek=seek.getNext())
          {
          // getNext extends the list lazily, so one scan may clone and advance cursors all the way
          // to the end of the store.
          if (seek.state == FREE && keyMatch(key,seek.key))
            {
            seek.dequeue();
            return seek;
            }
          }

        // A negative wait yields once and returns null. Zero blocks until notified, ignoring
        // interrupts, then rescans. A positive wait blocks for the remaining time, subtracts what
        // elapsed and gives up when none is left, e.g. 500 ms woken after 200 ms rescans with 300
        // left; an interrupt during this timed wait returns null.
        if (wait < 0)
          {
          Thread.currentThread().yield();
          return null;
          }
        else if (wait == 0)
          {
          try {wait();} catch (InterruptedException ie) {}
          }
        else if (wait > 0)
          {
          try
            {
            long time = System.currentTimeMillis();
            wait(wait);
            wait -= (System.currentTimeMillis()-time);
            if (wait <= 0)
              return null;
	    // try again
            }
          catch (InterruptedException ie) { return null; }
          }
        }
      }
    catch (Exception sde)
      {
      throw new QueueException(WRAPID,BUNDLE,sde);
      }
    }

  int nextID = 0;

  /**
   * Hex milliseconds followed by a hex counter, e.g. time 255 and counter 10 give ffa.
   */
  private String genUUID()
    {
    return Long.toHexString(System.currentTimeMillis())+Integer.toHexString(nextID++);
    }

  /**
   * Null-safe equality; two nulls match.
   */
  private boolean matches(String k1, String k2)
    {
    return k1==k2||(k1!=null&&k2!=null&&k1.equals(k2));
    }

  /**
   * A node of the shadow list and the object handed to dequeuers; its key is read when the node is
   * created, its data only on dequeue.
   */
  class QO implements IQueueObject
    {
    private QO prev;
    private QO next;
    private int state;
    private IDataSharedCursor ptr;
    private String key;
    private Object data;

    QO(IDataSharedCursor ptr)
      throws DataException
      {
      try
	{
        state = FREE;
        this.ptr = ptr;
        // A fresh cursor starts before the first record, so it is advanced once here.
        ptr.next(); // move cursor to point at data
        key = ptr.getKey();
	}
      catch (Exception e)
	{
	throw new DataException(WRAPID,BUNDLE,e);
	}
      }

    /**
     * Copies the fields without moving the cursor; getClone uses it, so a clone shares ptr with
     * its source.
     */
    private QO(int s, IDataSharedCursor p, String k, Object d)
      throws TransactionException
      {
      state = s;
      ptr = p;
      key = k;
      data = d;
      }

    QO getClone() throws TransactionException
      {
      return new QO(state,ptr,key,data);
      }
		
    /**
     * When no successor is cached, a clone of this cursor is advanced. If no record follows, the
     * clone is destroyed and null returned, leaving next unset so a later call can pick up records
     * added since.
     */
    QO getNext()
      throws DataException,TransactionException
      {
      // check if we have a shadow
      if (next == null)
        {
        QO nq = new QO(FREE, ptr.getCursorClone(), null, null);
        if (nq.ptr.next())
          {
          nq.key = nq.ptr.getKey();
          next = nq;
          nq.prev = this;
          return nq;
          }
        else 
          { // no more records
          nq.ptr.destroy();
          return null;
	  }	  
        }
	  
      return next;       
      }

    /**
     * Inserts the record through a cloned cursor and links the new node directly before this one.
     */
    void insertBefore(String key, Object val)
      throws DataException, TransactionException
      {
      QO nqo = new QO(FREE,ptr.getCursorClone(),key,val);
      nqo.ptr.insertBefore(key,val);
      nqo.next = this;
      nqo.prev = prev;
      if (prev != null)
        prev.next = nqo;
      prev = nqo;
      }
	
    /**
     * Marks the node as taken; the value is read from the store only the first time.
     */
    void dequeue()
      throws DataException
      {
      state = USED;
      if (data == null)
        data = ptr.getValue(); // cache-on-first-read policy
      }
	
    public String toString()
      {
      return "QO("+state+":"+key+":"+ptr.hashCode()+")";
      }
		
    public Object getData() { return data; }

    public void commit() throws QueueException
      {
      try
        {
	// Deletes the stored record and releases the cursor, then unlinks the node; qNext falls back
	// to prev, or to next when this node was first.
	synchronized (DataQueue.this)
          {
          ptr.delete();
          ptr.destroy();
          if (qShadow == this)
            qShadow = next;
          if (qNext == this)
            qNext = (prev != null) ? prev : next;
          if (prev != null)
            prev.next = next;
		
          if (next != null)
            next.prev = prev;
          else if (next == prev)
            {
            // This branch runs only when next is null, so next == prev means prev is null too:
            // this was the sole node and the list is emptied.
            qShadow = null;
            qNext = null;
            }
	  }
        }
  
      catch (Exception sde)
        {
        throw new QueueException(WRAPID,BUNDLE,sde);
	}
      }

    public void abort() throws QueueException
      {
     synchronized (DataQueue.this)
        {
        // Makes the node FREE again and points qNext at the first FREE node from the head, so the
        // next dequeue finds it; if none is FREE, qNext becomes null.
        if (state == USED)
          state = FREE;
	
        if (qShadow != null)
          {
          for (QO first=qShadow;first!=null;first=first.next)
            {
            if (first.state == FREE)
              {
              qNext = first;
              return;
              }
            }
          }

        qNext=null;		
        }
      }
	
    } // QO

  }
