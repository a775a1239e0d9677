package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;

import java.util.Date;
import java.util.Enumeration;

/**
 * Lock manager that keeps namespace locks in a repository directory.
 * Only locks taken by the system user are recorded; lock and unlock
 * requests from other users are accepted without being tracked.
 */
public class SystemLockManager implements LockManagerIf
{
	private static final boolean log = true;
	public static final String KEY_ROOT_CONTEXT = "WMSERVER_SYSTEM_ONLY_NAMESPACE_LOCK";
	/**
	 * Static fields shared by all instances; the constructor reassigns them.
	 */
	private static IRepoDirectory _rootCtx;
	private static IRepository _repo;
	

	public SystemLockManager( ) throws Exception
	{
		_repo = RepositoryManager.getCurrent().getDefaultRepoLogon();
		IRepoDirectory root = _repo.getRootDirectory();
		if( root.containsKey( KEY_ROOT_CONTEXT ) )
		{
			_rootCtx = root.getDirectory( KEY_ROOT_CONTEXT );
		}
		else
		{

			_rootCtx = root.createDirectory( KEY_ROOT_CONTEXT );
		}//end 
		// The root directory handle is released and committed once the lock directory has been
		// found or created.
		root.destroy();
		_repo.commit();

	}//end 

	/*
	 * Lock requests from users other than the system user are ignored and
	 * reported as granted. For the system user a lock entry is inserted; if
	 * one already exists the lock is granted only when it has the same owner.
	 */
	public synchronized  boolean lock(String name, String user, String host)
	{

		boolean returnStatus = false;
		try
		{

			// Only system-user locks are stored; every other user is told the lock succeeded.
			if( !"WM_NS_SYSTEM_USER".equals( user ) )
			{
				//ignore lock operations for user locks
				return true;
			}//end 

			Values lockInfo = null;
			try
			{
				lockInfo = (Values) _rootCtx.get( name );
			}
			catch( RepositoryNoEntryException rnee )
			{
				// no lock entry for this node
			}

			// The entry exists only if get returned it; a missing key is signalled by
			// RepositoryNoEntryException rather than null.
			if( lockInfo == null )
			{

				lockInfo = new Values( 3 );
				lockInfo.put( "OWNER", user );
				lockInfo.put( "HOST", host );
				lockInfo.put( "LOCK_TIME", new Date() );
				System.out.println( "SystemLockManager.D--->locking Node " + name + " for user=" + user );
				_rootCtx.insert( name, lockInfo );
				returnStatus = true;
			}
			else
			{

				String currentOwner =
					(String) lockInfo.get( "OWNER" );
				if( !currentOwner.equals( user ) )
				{
					returnStatus = false;

				}
				else
				{

					System.out.println( "SystemLockManager.D--->locking previously locked Node " + name + " user=" + user );
					returnStatus = true;
				}//end if
			}//end if
			// Each successful operation commits, and each failure rolls back through cleanup, so
			// no transaction is left open between calls.
			_repo.commit();
		}
		catch( RepositoryException re )
		{
			cleanup();
			System.out.println(
				"RepositoryException in SystemLockManager.lock" + re + " NSNode=" + name );
			returnStatus = false;
		}//end 
		return returnStatus;

	}//end lock( String )

	public boolean lock( String name )
	{

		InvokeState state = InvokeState.getCurrentState();

		String user = InvokeState.getCurrentUser().getName();

		String host = "";
		if( state.getSocket() != null )
		{
			host = state.getSocket().getInetAddress().getHostName();
		}
		return( lock( name, user, host ) );

	}//end 

	public synchronized IData getLockDetails( String name )
	{
		Values lockInfo = null;
		try
		{

			lockInfo = (Values) _rootCtx.get( name );
			_repo.commit();

		}
		catch( RepositoryException re )
		{

			cleanup();
		}

		// Null when there is no entry or when the read failed and was rolled back.
		return lockInfo;

	}//end method
	public synchronized IData getAllLockDetails( )
	{

		IData returnData = IDataFactory.create();
		IDataCursor cr = returnData.getCursor();

		try
		{

			Enumeration enumvar = _rootCtx.keys();

			while( enumvar.hasMoreElements() )
			{

				String rcEntryKey = (String) enumvar.nextElement();
				Values value = (Values) _rootCtx.get( rcEntryKey );
				cr.insertAfter( rcEntryKey, value );
			}//end loop
			_repo.commit();

		}//end try

		catch( RepositoryException re )
		{
			cleanup();
		}//end
		return returnData;
	}//end

	public synchronized boolean isLocked( String name )
	{

		boolean isLocked = false;
		try
		{

			isLocked = _rootCtx.containsKey( name );
			_repo.commit();
		}
		catch( RepositoryException re )
		{

			cleanup();

		}//end

		return isLocked;

	}//end

	public boolean unLock( String name )
	{
		InvokeState.getCurrentState();
		User u = InvokeState.getCurrentUser();
		String user = u.getName();
		boolean isAdminUser = ACLManager.allow ( "Administrators", u );
		return( unLock( name, user, isAdminUser ) );

	}//end

	public synchronized boolean unLock( String name, String user, boolean isAdminUser )
	{

		try
		{
			Values lockInfo = null;
			try
			{
				lockInfo = (Values) _rootCtx.get( name );
			}
			catch( RepositoryNoEntryException rnee )
			{

			}
			// The read is committed before the early returns so the transaction is closed on those
			// paths too.
			_repo.commit();
			if( lockInfo == null )
			{
				//no lock
				return true;
			}
			// Non-system users always get true, even when a system lock is present and stays in
			// place.
			if( !"WM_NS_SYSTEM_USER".equals( user ) )
			{
				//ignore delete operations for user locks
				return true;
			}//end 

			String currentOwner =
				(String) lockInfo.get( "OWNER" );
			// The system user cannot remove an entry owned by someone else here; systemUnLock with
			// forceUnlock can.
			if( !currentOwner.equals( "WM_NS_SYSTEM_USER" ) )
			{

				return false;
			}
			System.out.println( "SystemLockManager.D--->unlocking locked Node " + name + " for user=" + user );
			_rootCtx.delete( name );
			_repo.commit();
			return true;

		}
		catch( RepositoryException re )
		{
			cleanup();
		}//end

		return false;
	}

	/**
	 * Removes the lock on the given node if it is held by the system user,
	 * or regardless of owner when forceUnlock is set.
	 */
	public synchronized boolean systemUnLock( String name, boolean forceUnlock )
	{

		try
		{

			Values lockInfo = null;
			try
			{
				lockInfo = (Values) _rootCtx.get( name );
			}
			catch( RepositoryNoEntryException rnee )
			{
				// no lock entry for this node
			}
			_repo.commit();
			if( lockInfo == null )
			{
				//no lock
				return true;
			}
			String currentOwner =
				(String) lockInfo.get( "OWNER" );
			// forceUnlock deletes the entry whatever its owner.
			if( currentOwner.equals( "WM_NS_SYSTEM_USER" ) || forceUnlock )
			{

				_rootCtx.delete( name );
				_repo.commit();

			}
			else
			{
				return false;
			}//end 

		}//end

		catch( Exception re )
		{
			cleanup();
			return false;
		}//end
		return true;
	}//end

	/**
	 * Rollback errors are swallowed so that the caller's return value still decides the outcome.
	 */
	private void cleanup( )
	{

		try
		{
			_repo.rollback();
		}
		catch( Exception e )
		{

		}
	}//end
}
