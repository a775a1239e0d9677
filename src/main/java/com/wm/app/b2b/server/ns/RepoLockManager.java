package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryContext;
import com.wm.app.repo.RepositoryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.util.Date;
import java.util.Enumeration;

/*
 * Lock implementation that uses the Repository API to maintain locks for
 * the different ns nodes. Locks are kept in a RepositoryContext under a key;
 * for each node name one entry holds the OWNER, HOST and LOCK_TIME of the
 * lock taken.
 */

public class RepoLockManager implements LockManagerIf
{
	public static final String KEY_ROOT_CONTEXT = "WMSERVER_NAMESPACE_LOCK";
	/**
	 * Static, so each construction rebinds the shared context for all instances.
	 */
	private static RepositoryContext _rootCtx;
	private static final boolean log = false;
	// when false, locks requested by the system user are not tracked
	private boolean _systemLockingEnabled = true;

    /**
     * Reuses the lock context if the repository already has it, otherwise creates it, so locks
     * survive a new manager.
     */
    public RepoLockManager() throws Exception
    {
		Repository repo = Repository.getCurrent();
		if( repo.contextExists( KEY_ROOT_CONTEXT ) )
		{
			_rootCtx = repo.getContext( KEY_ROOT_CONTEXT );
		}
		else
		{
			_rootCtx = repo.createContext( KEY_ROOT_CONTEXT );
		}//end if
	}//end 

    /**
     * Call to enable/disable system locking.
     */
    public void setSystemLockingEnabled(boolean isEnabled)
    {
        _systemLockingEnabled = isEnabled;
        // Turning system locking off drops every lock owned by "WM_NS_SYSTEM_USER". Turning it
        // back on restores none of them.
        if (!_systemLockingEnabled)
        {
            // remove all locks held by the system user
            try
            {
                Enumeration en = _rootCtx.keys();
                while(en.hasMoreElements())
                {
                    String name = (String) en.nextElement();
                    Values lockInfo = _rootCtx.get(name);
                    // Assumes every entry has an OWNER value; a missing one would throw outside
                    // the caught exception type.
                    String owner = (String) lockInfo.get("OWNER");
                    if (owner.equals("WM_NS_SYSTEM_USER"))
                    {
                        _rootCtx.remove(name);
                        unlockEntry(name);
                    }
                }
            }
            catch (RepositoryException re)
            {
                // ignore, no lock to remove
            }
        }
    }

    /**
     * Lock a particular NSNode
     */
	public boolean lock(String name, String user, String host)
	{
	    // check to see if locking is enabled - system uses this to defeat its
	    // own locking system
	    if (!_systemLockingEnabled && "WM_NS_SYSTEM_USER".equals(user))
	        return true;
	        
        // lock it
		boolean returnStatus = false;
		try
		{
			// The second argument is passed on each lookup that precedes a change. The finally
			// block releases any resulting entry lock on every path.
			Values lockInfo = _rootCtx.get( name, 2 );
			if( lockInfo == null )
			{

				lockInfo = new Values( 3 );
				lockInfo.put( "OWNER", user );
				lockInfo.put( "HOST", host );
				lockInfo.put( "LOCK_TIME", new Date() );

				returnStatus = _rootCtx.add( name, lockInfo );
			}
			else
			{
				String currentOwner = (String) lockInfo.get( "OWNER" );
				// Locking again as the same owner succeeds and keeps the original HOST and
				// LOCK_TIME.
				if( currentOwner.equals ( user ) )
				{
					returnStatus = true;
				}
				else
				{
					returnStatus = false;
				}//end if
			}//end if

		}
		catch( RepositoryException re )
		{
			returnStatus = false;
		}
		finally
		{
			unlockEntry( name );
		}
		return returnStatus;

	}//end lock( String )

    /**
     * Lock a particular NSNode
     */
	public boolean lock(String name)
	{
	    InvokeState state = InvokeState.getCurrentState();
		String user = InvokeState.getCurrentUser().getName();
		String host = null;

		// Invocations without a socket record an empty host.
		if( state.getSocket() == null )
		{
			host = "";
		}
		else
		{
			host = state.getSocket().getInetAddress().getHostName();
		}//end if
		return (lock(name, user, host));


	}//end 


	public IData getLockDetails( String name)
	{
		// Returns null if no lock exists or the lookup fails.
		Values lockInfo = null;
		try
		{
			lockInfo = _rootCtx.get( name, 2 );
		}
		catch( RepositoryException re )
		{
		}
		finally
		{
			unlockEntry( name );
		}
		return lockInfo;

	}//end method
	public IData getAllLockDetails( )
	{
		IData details = IDataFactory.create();
		IDataCursor cr = details.getCursor();


		try
		{
			Enumeration en = _rootCtx.keys();

			while( en.hasMoreElements() )
			{

				String rcEntryKey = (String) en.nextElement();
				Values value = _rootCtx.get( rcEntryKey );
				cr.insertAfter( rcEntryKey, value );
			}//end loop
		}
		catch( RepositoryException re )
		{
		}

		// Entries that fail partway are lost; whatever was gathered before the exception is
		// returned.
		return details;

	}//end method

	public boolean isLocked( String name )
	{
		boolean isLocked = false;
		try
		{
			isLocked = _rootCtx.containsKey( name );

		}
		catch( RepositoryException re )
		{
		}
		finally
		{
			unlockEntry( name );
		}
		return isLocked;

	}//end



	public boolean unLock(String name)
	{
		InvokeState.getCurrentState();

		User user = InvokeState.getCurrentUser();
		String us = user.getName();
		boolean isAdminUser = false;
		isAdminUser = ACLManager.allow ( "Administrators", user );

		return(unLock(name, us, isAdminUser));

	}//end

	public boolean unLock(String name, String user, boolean isAdminUser)
	{
		boolean returnStatus = false;
		try
		{
			Values lockInfo = _rootCtx.get( name, 2 );
			if( lockInfo == null )
			{
				//no lock
				returnStatus = true;
			}
			else
			{

				String currentOwner = (String) lockInfo.get( "OWNER" );
				// Locks owned by the system user cannot be released here, even by administrators;
				// systemUnLock handles those.
				if( currentOwner.equals ( "WM_NS_SYSTEM_USER" ) )
				{
					// the lock is really a node locked by systemThread user
					returnStatus = false;
				}
				else if( isAdminUser || currentOwner.equals( user ) )
				{
					_rootCtx.remove( name );
					returnStatus = true;
				}
				else
				{
					returnStatus = false;
				}//end if

			}//end if
		}
		catch( RepositoryException re )
		{
			returnStatus = false;

		}//end
		finally
		{
			unlockEntry( name );
		}
		return returnStatus;
	}

    /**
	 * Removes the lock on the given node if it is held by the system user,
	 * or regardless of owner when forceUnlock is set.
	 */
	public boolean systemUnLock( String name, boolean forceUnlock )
	{
		// locking is defeated, nothing to release
		if (!_systemLockingEnabled)
			return true;
		boolean returnStatus = false;
		try
		{

			Values lockInfo = _rootCtx.get( name, 2 );
			if( lockInfo == null )
			{
				//no lock
				returnStatus = true;

			}
			else
			{
				String currentOwner = (String) lockInfo.get( "OWNER" );
				if( currentOwner.equals ( "WM_NS_SYSTEM_USER" ) || forceUnlock )
				{
					_rootCtx.remove( name );
					returnStatus = true;
				}
				else
				{
					returnStatus = false;
				}//end if

			}//end 
		}

		catch( Exception re )
		{
			returnStatus = false;

		}//end

		finally
		{
			unlockEntry( name );
		}

		return returnStatus;
	}//end

    /**
     * Releases the repository entry lock on the given <tt>name</tt>, if held.
     * @param name
     */
	protected void unlockEntry( String name )
	{
		try
		{
			if( _rootCtx.isEntryLocked( name ) )
			{
				_rootCtx.unlockEntry( name );
			}
		}
		catch( Exception e )
		{
		}
	}
}
