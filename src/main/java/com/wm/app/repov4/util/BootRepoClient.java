/*
 * Loads repository settings from a properties file and builds the RepoClient factory that create
 * and logon use. The mode setting decides whether a standalone server, a shared in-process server
 * or no server is made here. Through the IRepoDataInit callback, persiststore decides whether
 * backing data comes from an FSData store or from memory. Callers log on to get a repository and
 * its root directory, and logoff drops them.
 */
package com.wm.app.repov4.util;

import com.wm.app.repov4.IRepoDataInit;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoServer;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.ISecurityCredentials;
import com.wm.app.repov4.RepoClient;
import com.wm.app.repov4.RepoServerFactory;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.data.IData;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.util.BasisRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BootRepoClient 
{
  private static final String EXCP0704 = "BAR.0017.0704";
  private static final String BUNDLE   = "com.wm.app.repov4.resources.RepoExcpMsgs";
  private static final String WRAPID   = "BAR.0002.0000";
  
  private Properties    _props;
  private String        _store;
  private String        _mode;
  private IRepository   _repo            = null;
  private IRepoServer   _localServer     = null;   // direct server
  private IRemoteRepoServer   _inprocServer  = null;   // shared server in this process
  private RepoClient    _clientFactory   = null;
  /**
   * Set only when createFSData runs through the init callback; getStoreImpl returns it, so it
   * stays null before that or with the memory store.
   */
  private FSData        _FSEngine        = null;
  private IRepoDirectory _root           = null;
    
  
  public BootRepoClient(String propname) throws IOException {
      _props = getProps(propname);
      _store = _props.getProperty( "persiststore", "" ).trim();
      _mode  = _props.getProperty( "mode", "" ).trim();
      initFactory();
    }

  public IRepository create() throws RepositoryException {
      return _clientFactory.create();
  }     
  
  public RepoClient getFactory() {
    return _clientFactory;
  } 
  
  /**
   * Creates a repository when given null. It logs on with empty credentials under the name local
   * when a standalone server was made here, and with an empty name otherwise.
   */
  public IRepository logon(IRepository repo) throws RepositoryException {
    if (repo == null) {
      repo = _clientFactory.create();
    }  
    if (_localServer == null) {
        repo.logon("", new ISecurityCredentials() {});
    } else {
        repo.logon("local", new ISecurityCredentials() {});
    }    
    return repo;
  }    
    
  /**
   * Keeps the logged-on repository and its root directory in fields for getRoot and logoff,
   * committing after the root lookup; a second call logs on the stored repository again.
   */
  public IRepository logon() throws RepositoryException {
      _repo = logon(_repo);
      _root = _repo.getRootDirectory();
      _repo.commit();
      return _repo;
  }
    
  /**
   * A RepositoryException from logoff is ignored; the stored repository is cleared either way, so
   * a later logon creates a fresh one.
   */
  public void logoff() {
    try {
      if (_repo != null) {
        _repo.logoff();
        _root = null;
      }
    }
    catch (RepositoryException e) {
    }
    _repo = null;  
  }
  
  public IRepoServer getLocalServer() {
    return _localServer;
  } 

  public IRepoDirectory getRoot() {
    return _root;
  }
  
  /**
   * Looks up and commits the root of the given repository without touching the stored fields;
   * failures come back unchecked as BasisRuntimeException.
   */
  public IRepoDirectory getRoot(IRepository repo) {
    try {
      IRepoDirectory root = repo.getRootDirectory();
      repo.commit();
      return root;
    } catch (RepositoryException ex) {
        throw new BasisRuntimeException(WRAPID, BUNDLE, ex);
    }      
  }    
  
  private void initFactory() {
      IRepoDataInit initObj = new IRepoDataInit() {
        public IData init() throws RepositoryException {
          return initIData();
        }
        public Object getStoreImpl() throws RepositoryException {
          return _FSEngine;
        }
      };

      // With the system property TestProcess set to true no server is made here, so the factory is
      // built with a null _localServer.
      String tp = System.getProperty("TestProcess", "false");

      try {
        if ( _mode.equals( "standalone" ) ) {
            if (!tp.equals("true")) {
              _localServer = RepoServerFactory.createStdAloneServer(initObj, _props);
            }
            _clientFactory = new RepoClient(_localServer, _props);
        }
        else if ( _mode.equals( "shareinproc" ) ) {
            if (!tp.equals("true"))
            {
                _inprocServer = RepoServerFactory.createSharedServer(initObj, _props);
                _clientFactory = new RepoClient(_props);
            } else {   
              _clientFactory = new RepoClient(_localServer, _props);    
            }
        }
        else {
            _clientFactory = new RepoClient(_localServer, _props);
        }
      } catch (Exception e) {
        throw new BasisRuntimeException(e);
      }
  }

  
  /**
   * Forward slashes in the path become the platform separator; a missing file raises IOException
   * naming the path.
   */
  private Properties getProps( String propname) throws IOException {
      Properties prop = new Properties ();
      propname = propname.replace( '/', File.separatorChar );
      File pfile = new File(propname);
      if ( pfile.exists() ) {
        FileInputStream fis = new FileInputStream(pfile);
        prop.load(fis);
        fis.close();
        return prop;
      }
      else {
        throw new IOException( "missing \"" + propname + "\" properties file");
      }
  }
  

  /**
   * Called through the init callback. A persiststore of webmethods opens or creates an FSData
   * store, and memory gives an empty RepoBasicData. Any other value, including the empty default,
   * raises RepositoryException EXCP0704.
   */
  private IData initIData() throws RepositoryException {
    if ( _store.equals("webmethods") ) {
        return createFSData(_props);
    }        
    else if ( _store.equals("memory") ) 
    {
        return RepoBasicData.create();
    }
    else {
      throw new RepositoryException(EXCP0704);
    }
  } 

//////////////////////////////////////////////////////////////////////////////////
//FSData init method
//////////////////////////////////////////////////////////////////////////////////
 
  private IData createFSData( Properties prop) throws RepositoryException {
    IData data = null;
    try {
      // A non-numeric debuglevel throws NumberFormatException, which the final catch wraps as
      // RepositoryException; only values above 9, such as 10, raise the store log level to 6.
      int    debuglevel = new Integer(prop.getProperty("debuglevel", "0").trim()).intValue();
      boolean  exists = FSData.checkDataDevices(prop);
      if (!exists) {
        _FSEngine = FSData.create(prop);
      }
      else {
        _FSEngine = FSData.open(prop);  
      }
      if (debuglevel > 9) {  
        _FSEngine.setLogLevel( 6 );
      }
      data = _FSEngine.getData();
      return data;
    }
    catch (IOException e) {
      throw new RepositoryException(e);
    }
    catch (FSException e) {
      throw new RepositoryException(e);
    }
    catch(Exception e) {
      throw new RepositoryException(e);
    }
  }

}
