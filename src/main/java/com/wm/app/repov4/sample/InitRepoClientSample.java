/*
 * Reads a properties file, then uses its mode value to build a RepoClient factory for a standalone
 * server, a shared in-process server, or a client without a local server, handing each server an
 * IRepoDataInit callback. The callback opens the store named by persiststore, either a file-system
 * store wrapped in TxnData or a JDBC store, and the engine fields are set only when that callback
 * runs. The constructor must run first; logon then creates the repository and records the root
 * directory that getRoot returns, and logoff clears both.
 */
package com.wm.app.repov4.sample;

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
import com.wm.driver.data.jdbc.JDBCData;
import com.wm.util.BasisRuntimeException;
import com.wm.util.data.TxnData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class InitRepoClientSample {
    private Properties _props;
    private String _store;
    private String _mode;
    private IRepository _repo           = null;
    private IRepoServer _localServer    = null;
    private IRemoteRepoServer _inprocServer = null;
    private RepoClient  _clientFactory  = null;
    private FSData      _FSEngine       = null;
    private JDBCData    _jdbcEngine     = null;
    private IRepoDirectory _root        = null;

    /**
     * Both settings default to an empty string when absent, which later sends initFactory to its
     * last branch and makes initIData throw.
     */
    public InitRepoClientSample(String propname) throws IOException {
       _props = getProps(propname);
       _store = _props.getProperty("persiststore", "").trim();
       _mode = _props.getProperty("mode", "").trim();
       
       initFactory();
   }
   
   /**
    * Only standalone mode sets _localServer, so that mode logs on with the name "local" while
    * shareinproc and the remaining mode log on with an empty name; in every case the credentials
    * are an empty anonymous ISecurityCredentials.
    */
   public IRepository logon() throws RepositoryException {
       _repo = _clientFactory.create();
       if (_localServer == null)
           _root = _repo.logon("", new ISecurityCredentials() {});
       else
           _root = _repo.logon("local", new ISecurityCredentials() {});

        return _repo;
    }
    
    /**
     * A failed logoff is ignored and leaves _root as it was, but _repo is cleared either way, so a
     * second call does nothing.
     */
    public void logoff() {
        try {
            if (_repo != null) {
                _repo.logoff();
                _root = null;
            }
        } catch (RepositoryException e) {};
        _repo = null;
    }
    
    public IRepoDirectory getRoot() {
        return _root;
    }

     /**
      * Mode values are compared exactly and case-sensitively, so anything other than "standalone"
      * or "shareinproc", including the empty default, takes the last branch; any failure is
      * printed and rethrown as BasisRuntimeException out of the constructor.
      */
     private void initFactory() {
        IRepoDataInit initObj = new IRepoDataInit() {
            public IData init() throws RepositoryException
            { return InitRepoClientSample.this.initIData(); }
            
            public Object getStoreImpl() throws RepositoryException
            { return InitRepoClientSample.this._FSEngine; }
        };
        
        try {
            if (_mode.equals("standalone")) {
                _localServer = RepoServerFactory.createStdAloneServer(initObj, _props);
                _clientFactory = new RepoClient(_localServer, _props);
            } else {
                if (_mode.equals("shareinproc")) {
                    _inprocServer = RepoServerFactory.createSharedServer(initObj, _props);
                    _clientFactory = new RepoClient(_props);
                } else // client/server mode
                    _clientFactory = new RepoClient(_localServer, _props);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BasisRuntimeException(e);
        }
    }
    
    /**
     * Forward slashes are turned into the platform separator and a relative name resolves against
     * the working directory; a missing file raises IOException naming it.
     */
    private Properties getProps(String propname) throws IOException {
        Properties prop = new Properties();
        propname = propname.replace('/', File.separatorChar);
        File pfile = new File(propname);
        if (pfile.exists()) {
            FileInputStream fis = new FileInputStream(pfile);
            prop.load(fis);
            fis.close();
        } else {
            throw new IOException("missing \"" + propname + "\" properties file");
        }

        return prop;
    }
    
    /**
     * persiststore "webmethods" selects the file-system store and "jdbc" the JDBC store; any other
     * value, including the empty default, fails with RepositoryException.
     */
    private IData initIData() throws RepositoryException {
        if (_store.equals("webmethods")) {
            return createFSData(_props);
        } else {
            if (_store.equals("jdbc"))
                return createJDBCData(_props);
            else
                throw new RepositoryException("missing 'persiststore' config parm");
        }
    }
    
    /**
     * Keeps the engine in _jdbcEngine and returns its data; every exception, SQL or otherwise, is
     * rethrown as RepositoryException.
     */
    private IData createJDBCData(Properties prop) throws RepositoryException {
        IData data = null;

        try {
            _jdbcEngine = JDBCData.create(prop);
            data = _jdbcEngine.getData();
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
        
        return data;
    }

    private IData createFSData(Properties prop) throws RepositoryException {
        IData data = null;
        try {
            // A non-numeric debuglevel throws NumberFormatException here, which the last catch
            // turns into RepositoryException.
            int debuglevel = new Integer(prop.getProperty("debuglevel", "0").trim()).intValue();
            // When the data devices are not found a new store is created, otherwise the existing
            // one is opened.
            boolean exists = FSData.checkDataDevices(prop);
            if (!exists) {
                _FSEngine = FSData.create(prop);
            } else {
                _FSEngine = FSData.open(prop);
            }
            // Only a debuglevel of 10 or more turns on engine logging, always at level 6; for
            // example 9 leaves it unchanged.
            if (debuglevel > 9)
                _FSEngine.setLogLevel(6);
            // The server receives the TxnData wrapper's data rather than the raw engine data,
            // while _FSEngine keeps the unwrapped engine for getStoreImpl.
            data = TxnData.create(_FSEngine.getData()).getData();
        } catch (IOException e) {
            throw new RepositoryException(e);
        } catch (FSException e) {
            throw new RepositoryException(e);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
        
        return data;
    }
}
