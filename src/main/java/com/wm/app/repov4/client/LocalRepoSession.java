/*
 * Wraps a server-side session so client code can reach the root directory, commit, roll back and
 * log off, each passed straight through. Directories handed out here call getRepository() for
 * their session and stream checks, so setRepository needs to come before they are used.
 */
package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRepoServerSession;

/**
 *  Client side session wrapping a server side repository session.
 */
public class LocalRepoSession implements IRepoSession
{
   private IRepoServerSession _session = null;
   /**
    * Stays null until setRepository is called, since the constructor does not set it.
    */
   private Repository _repository = null;

   /**
    *  Wraps the given server side session
    *
    */
   public LocalRepoSession(IRepoServerSession session) throws RepositoryException
   {
      _session = session;
   }

   public IRepoDirectory getRootDirectory() throws RepositoryException
   {
      return getRootDirectory(false);
   }

   public IRepoDirectory getRootDirectory(boolean logon) throws RepositoryException
  {
      // Passes this wrapper rather than the server session, so the directory's commits, rollbacks
      // and state checks go through it.
      return new LocalRepoDirectory(_session.getRootDirectory(logon),this);
  }

   public void commit() throws RepositoryException
   {
      _session.commit();
   }

   public void rollback() throws RepositoryException
   {
      _session.rollback();
   }

  public void logoff() throws RepositoryException
   {
        _session.logoff();
   }

  public void setRepository(Repository repo)
  {
     _repository = repo;
  }

  public Repository getRepository()
  {
     return _repository;
  }
}
