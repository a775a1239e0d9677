/*
 * Declares the queue calls made over a connection: enqueue and dequeue each come with and without
 * a key, and every dequeue takes a long wait.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;

/**
 * A repository queue as it is called over a connection.
 */
public interface IRemoteRepoServerQueue
{
    public void enqueue(String tc, String key, Object o) throws RepositoryException;

    public void enqueue(String tc, Object o) throws RepositoryException;

    public void destroy();

    public Object dequeue(String tc, String key, long wait) throws RepositoryException;

    public Object dequeue(String tc, long wait) throws RepositoryException;

    public RepoCompoundKey getRepoKey();
}
