package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.IRepoServer;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.ISecurityCredentials;
import com.wm.app.repov4.RepoClient;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRepoServerAdmin;
import com.wm.app.repov4.util.RepoUtil;

import java.io.IOException;

/**
 * Client-side handle for one repository connection. It holds at most one session, and while a
 * stream owns the connection it blocks API calls through the stream flag.
 */
public class Repository implements IRepository {

	// initial errors
	private static String EXCP500 = "BAR.0015.0500";		// logon required
	private static String EXCP500MSG = "Logon required";
	private static String EXCP505 = "BAR.0015.0505";		// stream in use
	private static String EXCP505MSG = "RepoStream object in use, RepoAPI calls not allowed";
	private static String EXCP515 = "BAR.0015.0515";		// already logged on
	private static String EXCP515MSG = "Active repository session, logon not allowed";
	private static String EXCP519 = "BAR.0015.0519";		// no active session
	
	private ISecurityCredentials _credentials = null;		// credentials for further use
	private RepoClient _factory = null;						// repo client factory
	private String _url = null;								// url for this repository
	private IRepoSession _session = null;					// repo server session
	private IRepoServer _server = null;						// repo server
	private boolean _streamOpen = false;					// true if stream operation open

	public Repository (RepoClient factory) {
		_factory = factory;
	}
	
	/* logon
	 * The method establishes a connection to the server and returns
	 * the root IRepoDirectory instance to use for further processing.
	 * Validates the syntax of the URL.
	 * @param url
	 * @param credentials
	 * @returns IRepoDirectory
	 */
	public IRepoDirectory logon(String url, ISecurityCredentials credentials) 
		throws RepositoryException
	{

		// reject logon while a session is active
		if (_session != null) {
			throw new RepositoryException(EXCP515, null, EXCP515MSG);
		}
		
		// store credentials for further use
		_credentials = credentials;

		// validate format of the URL
		RepoUtil.validateUrl(url);
		_url = url;

		// get the repo server and logon
		_server = _factory.getRepoServer(url);
		// Passing true requests the root directory in logon mode and creates the session. It is
		// committed at once so the logon is not left pending.
		IRepoDirectory rdir = this.getRootDirectory(true);
		this.commit();

		return rdir;
	}
	

	/* logoff
	 * The method closes communications with the server.
	 */
	public void logoff()
		throws RepositoryException
	{

		// If still open, close session and release resources
		if (_session != null) {
			_session.logoff ();
		}
		// Remote servers are reference counted, and the shared connection is closed only when the
		// last user logs off.
		if (_server != null && _server instanceof com.wm.app.repov4.client.RemoteRepoServer) {
			int cnt = ((RemoteRepoServer)_server).decrUsage ();
			if (cnt == 0 && _factory != null) {
				_factory.closeServerConn(_server);
			}
		}

		// All state is cleared even when no session existed, so logon can be called again
		// afterwards.
		_session = null;
		_credentials = null;
		_url = null;
		_server = null;
		_streamOpen = false;
	}

	/* getRootDirectory
	 * The method establishes a connection to the server and returns
	 * the root IRepoDirectory instance to use for further processing.
	 */
	public IRepoDirectory getRootDirectory()
		throws RepositoryException
	{
		return this.getRootDirectory(false);		
	}

	/* getRootDirectory
	 * Internal version of getRootDirectory that allows setting logon mode
	 */
	private IRepoDirectory getRootDirectory(boolean logon) 
		throws RepositoryException
	{

		// Verify streams are not in use, and that we are
		// are already logged on
		this.checkStream();
		if (_server == null) {
			throw new RepositoryException(EXCP500, null, EXCP500MSG);
		}

		// establish a session for further requests
		if (_session == null) {
			_session = _server.getSession();
		}
			
		// request the root directory
		IRepoDirectory rootDirectory = _session.getRootDirectory(logon);

		// record ownership of the session
		_session.setRepository(this);
		
		return rootDirectory;
	}

	/* commit
	 * Notify the session to commit the transactions
	 */
	public void commit()
		throws RepositoryException
	{
		this.commit(false);
	}
	
	/* commit (private)
	 * Notify the session to commit the transactions
	 */
	void commit(boolean streaming)
		throws RepositoryException
	{
		// verify streams are not in use
		if (!streaming)
			this.checkStream();
		
		// verify active session
		this.checkSession();
				
		this._session.commit();
	}
	
	/* rollback
	 * Notify the session to rollback the transactions
	 */
	public void rollback()
		throws RepositoryException
	{
		this.rollback(false);
	}
	
	/* rollback (private)
	 * Notify the session to rollback the transactions
	 */
	void rollback(boolean streaming)
		throws RepositoryException
	{		
		// verify streams are not in use
		if (!streaming)
			this.checkStream();
		
		// verify active session
		this.checkSession();
		
		this._session.rollback();
	}

	/* checkSession
	 * Verify a valid session exists
	 */
	public void checkSession ()
		throws RepositoryException
	{
		if (this._session == null) {
			throw new RepositoryException(EXCP519, null, "Session not logged on");
		}
	}
	
	/* registerEventListener 
	 * Request that the server notify the requested listener of the desired events.
	 */
	public void registerEventListener(String key, int action, IRepoEventListener handler)
		throws RepositoryException 
	{
		// validate key and action
		RepoUtil.validateRepoKey(key);
		RepoUtil.validateAction(action);
		
		// Before logon, with no server set, registration is silently skipped once the key and
		// action have been validated.
		if (this._server != null) {
			this._server.registerEventListener (key, action, handler);
		}		
	}

	/* unRegisterEventListener 
	 * Request the server to no longer notify us of desired events.
	 */
	public void unregisterEventListener(String key, int action, IRepoEventListener handler)
		throws RepositoryException 
	{
		// validate key and action
		RepoUtil.validateRepoKey(key);
		RepoUtil.validateAction(action);
		
		if (this._server != null) {
			this._server.unregisterEventListener (key, action, handler);
		}
	}

	/* getRepoServerAdmin
	 * Get a server administration object for this server object.
	 * The administration object is the repo server object itself.
	 * @returns IRepoServerAdmin
	 */
	public IRepoServerAdmin getRepoServerAdmin() throws RepositoryException {
		// The cast assumes that the server object also implements IRepoServerAdmin. Before logon
		// this returns null.
		return (IRepoServerAdmin)this._server;
	}

	/* ----------------- INTERNAL DETERMINANTS -------------------- 
	 * Repository Java Client to synchronize network streaming
	 */
	
	/* finalize
	 * forced finalization
	 */
	@Override
	protected void finalize()
		throws IOException
	{
		_credentials = null;
		_factory = null;
		_session = null;
		_server = null;
		_streamOpen = false;
	}
	
	/* setStream (private)
	 * Stream activation, this flag is used to control activation of 
	 * any repo APIs against the server communications to allow stream
	 * handles to take autonomous control of this server connection.
	 * @param boolean
	 */
	void setStream (boolean streaming) 
		throws RepositoryException
	{
		// When true, checkStream rejects commit, rollback and root lookups until a stream clears
		// the flag.
		_streamOpen = streaming;
	}

	/* checkStream (private)
	 * Reflection of stream state.  Throws an exception if stream is in use
	 * by a stream object.  Used to prevent RepoAPI calls during (usually long task)
	 * stream processing.
	 */
	void checkStream ()
		throws RepositoryException
	{
		if (_streamOpen) {
			throw new RepositoryException(EXCP505, null, EXCP505MSG);
		}
	}
}
