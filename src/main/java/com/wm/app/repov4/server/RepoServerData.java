package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.data.IData;

import java.io.IOException;

/**
*
*  Repo Server-side wrapper for an IData with private extensions to support Repo functionality.
*
* @see IRepoServerData
*/

public class RepoServerData implements IRepoServerData
{
    // The actual data in the RAD
    IData _data = null;

    RepoCompoundKey _repoKey = null;

    RepoServer _repoServer = null;

    // reference to the session.  Needed to retrieve
    // txns
    RepoServerSession _session = null;

    // Constructor
    public RepoServerData(IData data, RepoCompoundKey key, RepoServerSession session, RepoServer repoServer)
    {
      _data = data;
      _repoKey = key;
      _session = session;
      // The key passed in is switched in place, not cloned, so the caller's key object changes
      // too.
      try{_repoKey.switchContext();} catch (RepositoryException e) {} // should never get this
      _repoServer =  repoServer;

      if (RepoServer.hasListener(9))
      {
        String [] o = {   "RepoServerData.constructor()",
                          "creating new IData",
                          "key=" + _repoKey.toString() + ", object id=" + Integer.toHexString(_data.hashCode())};

        RepoServer.log(new MessageObject(1, 9, "00009", o));
      }
    }

    /**
    * Obtain an IData cursor based on the Repo Data
    *
    * @return An IData cursor
    */
    public synchronized IRepoServerSharedCursor getSharedCursor()
    {
      // Each cursor gets its own clone of the key, so cursor navigation cannot move this object's
      // key.
      return new RepoServerSharedCursor(this, (RepoCompoundKey)_repoKey.clone(), _session, _repoServer);
    }

    public RepoCompoundKey getRepoKey()
    { return _repoKey; }

    /**
     * The hashCode in the log message needs _data, so logging runs before the fields are cleared.
     */
    protected void finalize() throws IOException
    {
      if (RepoServer.hasListener(9))
      {
        String [] o = { "RepoServerData.finalize()",
                        "",
                        "directory key=" + _repoKey.toString() + ", object id=" + Integer.toHexString(_data.hashCode())};
        RepoServer.log(new MessageObject(1, 9, "00009", o));
      }

      _data = null;
      _repoKey = null;
      _repoServer = null;

    }

    public IData getData()
    { return _data; }
}
