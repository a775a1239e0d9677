package com.wm.app.repov4;


/**
 * A queue of a repository: items go in at the end and are taken from the front, or by their key.
 */
public interface IRepoQueue
{
    public void enqueue(Object item) throws RepositoryException;

    public void enqueue(String queueName, Object item) throws RepositoryException;

    /**
     * Takes the item at the front of the queue.
     */
    public Object dequeue(long delay) throws RepositoryException;

    public Object dequeue(String queueName, long delay) throws RepositoryException;

    /**
     * Releases the queue handle; the queue stays in the repository.
     */
    public void destroy() throws RepositoryException;
}
