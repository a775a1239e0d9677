package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoQueue;
import com.wm.app.repov4.RepositoryException;

/**
 * Queue operations on repository objects; dequeue may return null when no item arrives within the
 * delay.
 */
public abstract class RepoQueue implements IRepoQueue {

    /**
     * Enqueues the java object into the queue.
     *
     * @param item  the object to put into the queue
     * @exception   RepositoryException
     */
     public abstract void enqueue(Object item) throws RepositoryException;


    /**
     * Enqueues the java object into the named queue.
     *
     * @param queueName the name of the queue
     * @param item  the object to put into the queue
     * @exception   RepositoryException
     */
     public abstract void enqueue(String queueName, Object item) throws RepositoryException;


    /**
     * Dequeues an Object from this queue.
     *
     * <B>delay</B> indicates how long to wait for a message to be available.  
     * 
     * @param delay the number of milliseconds the server should wait for a message
     * @return  the <B>object</B> from the queue, may return <B>null</B> if queue is empty
     * @throws RepositoryException
     */
     public abstract Object dequeue(long delay) throws RepositoryException;


    /**
     * Dequeues an Object from this <B>queueName</B>.
     *
     * <B>delay</B> indicates how long to wait for a message to be available.  
     * 
     * @param queueName the name of the queue
     * @param delay the number of milliseconds the server should wait for a message
     * @return  the Object <B>object</B> from the queue, may return <B>null</B> if queue is empty
     * @throws RepositoryException
     */
     public abstract Object dequeue(String queueName, long delay) throws RepositoryException;


}
