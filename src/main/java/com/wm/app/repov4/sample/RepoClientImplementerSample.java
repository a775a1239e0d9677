/*
 * Loads five properties files from ./config and, following true/false flags in sampleclient.ini,
 * starts up to three sample clients: one over a standalone server, one over a shared in-process
 * server, and one pointed at a remote host and port. Each server is given an IRepoDataInit
 * callback that opens a file-system store through createFSData, storing the engine in the shared
 * _FSEngine field that getStoreImpl returns. main builds the object and then run joins every
 * client that was started; the process exits with status 0, or 1 when construction throws.
 */
package com.wm.app.repov4.sample;

import com.wm.app.repov4.IRepoDataInit;
import com.wm.app.repov4.IRepoServer;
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

public class RepoClientImplementerSample
{
    // various modes of access
    public static final int STANDALONE = 1;
    public static final int SHAREINPROCESS = 2;
    public static final int SHAREREMOTE = 3;

    /**
     * Message key used as the text of the RepositoryException thrown when a store name other than
     * "webmethods" is configured.
     */
    final static String EXCP0704 = "BAR.0017.0704";

    private IRepoServer		_localServer = null;    // RepoServer
    private IRemoteRepoServer   _inprocServer = null; // InprocRepoServer

    private FSData          _FSEngine = null;

    private Properties      _sampleClientProp;
    private Properties      _stdaloneSvrProp;
    private Properties      _sharedSvrProp;
    private Properties      _sharedClientProp;
    private Properties      _fsdataProp;

    private RepoClientUserAPISample _stdAloneClient = null;
    private RepoClientUserAPISample _inprocClient = null;
    private RepoClientUserAPISample _outprocClient = null;

    /**
     * Store names and in-process port read from sampleclient.ini; a port of 0 leaves the port in
     * localserver.ini in place.
     */
    private String              stdstore = null;
    private String              inprocstore = null;
    private int                 inprocport = 0;

    public RepoClientImplementerSample() {
        try {
            // Any of the five files being absent makes getPropFile throw IOException, which the
            // catch below wraps in BasisRuntimeException.
            _sampleClientProp = getPropFile("sampleclient.ini");
            _stdaloneSvrProp = getPropFile("localserver.ini");
            // localserver.ini is loaded twice into separate Properties objects, so the port
            // written into the shared-server settings does not reach the standalone server.
            _sharedSvrProp = getPropFile("localserver.ini");
            _sharedClientProp = getPropFile("repoclient.ini");
            _fsdataProp = getPropFile("fsdata.ini");

            // new Boolean of a string is true only for "true" in any letter case, so any other
            // value, including the "false" default, disables that client.
            boolean standalone = (new Boolean(_sampleClientProp.getProperty("standalone", "false").trim())).booleanValue();
            boolean shareinproc = (new Boolean(_sampleClientProp.getProperty("shareinproc", "false").trim())).booleanValue();
            boolean shareoutproc = (new Boolean(_sampleClientProp.getProperty("shareoutproc", "false").trim())).booleanValue();

            // These keys have no default, so a missing standalonestore, inprocstore, inprocport or
            // outprochostname causes a NullPointerException or NumberFormatException that ends up
            // wrapped in BasisRuntimeException.
            stdstore = _sampleClientProp.getProperty("standalonestore").trim();
            inprocstore = _sampleClientProp.getProperty("inprocstore").trim();
            inprocport = (new Integer(_sampleClientProp.getProperty("inprocport").trim())).intValue();

            String host = _sampleClientProp.getProperty("outprochostname").trim();
            // The remote port defaults to 7777 when outprocport is absent.
            int port = (new Integer(_sampleClientProp.getProperty("outprocport", "7777").trim())).intValue();

            if (standalone) {
                // Sets the store name in _fsdataProp, which createFSData reads when the callback
                // opens the store.
                _fsdataProp.setProperty("fsdata.dbName", "RepoStandalone");
                _localServer = RepoServerFactory.createStdAloneServer(new IRepoDataInit() {
                    public IData init() throws RepositoryException
                          { return RepoClientImplementerSample.this.initStdIData(); }
                          public Object getStoreImpl() throws RepositoryException
                          { return RepoClientImplementerSample.this._FSEngine; }
                          }, _stdaloneSvrProp);
                // The client is built over the local server but with the repoclient.ini settings,
                // and start is called right away, so it runs alongside the other clients while
                // this constructor continues.
                _stdAloneClient = new RepoClientUserAPISample(new RepoClient(_localServer, _sharedClientProp), STANDALONE, null, 0);
                _stdAloneClient.start();
            }

            if (shareinproc) {
                _fsdataProp.setProperty("fsdata.dbName", "RepoInprocess");
                // Example: inprocport=6000 writes port "6000" into the shared-server settings
                // before the server is created.
                if (inprocport != 0)
                    _sharedSvrProp.setProperty("port", new Integer(inprocport).toString()); // set the port # to the remote server

                _inprocServer = RepoServerFactory.createSharedServer(new IRepoDataInit() {
                    public IData init() throws RepositoryException
                          { return RepoClientImplementerSample.this.initInprocIData(); }
                          public Object getStoreImpl() throws RepositoryException
                          { return RepoClientImplementerSample.this._FSEngine; }
                          }, _sharedSvrProp);
                // The RepoClient gets no server object here, so the in-process client reaches the
                // shared server through the repoclient.ini settings.
                _inprocClient = new RepoClientUserAPISample(new RepoClient(null, _sharedClientProp), SHAREINPROCESS, null, 0);
                _inprocClient.start();
            }

            // The remote client creates no server or store in this process; it only receives the
            // host and port read above.
            if (shareoutproc) {
                _outprocClient = new RepoClientUserAPISample(new RepoClient(null, _sharedClientProp), SHAREREMOTE, host, port);
                _outprocClient.start();
            }
        } catch (Exception e) {
            // Wrapping in an unchecked exception lets the constructor declare no checked
            // exceptions; main catches it and exits with status 1.
            throw new BasisRuntimeException(e);
        }
    }

    /**
     * Only the "webmethods" store is supported; any other name throws RepositoryException with the
     * EXCP0704 key.
     */
    private IData initStdIData() throws RepositoryException {
        if (stdstore.equals("webmethods")) {
            return createFSData(_fsdataProp);
        } else {
            throw new RepositoryException(EXCP0704);
        }
    }

    /**
     * Same rule as initStdIData, applied to the inprocstore setting.
     */
    private IData initInprocIData() throws RepositoryException {
        if (inprocstore.equals("webmethods")) {
            return createFSData(_fsdataProp);
        } else {
            throw new RepositoryException(EXCP0704);
        }
    }

   /*
    * open the configuration file, which is 'separatorChar' name sensitive.
    */
    private Properties getPropFile(String propname) throws IOException {
        Properties prop = new Properties();
        // Names are always resolved under ./config relative to the working directory, with slashes
        // converted to the platform separator.
        String parms = "./config/" + propname;
        parms = parms.replace('/', File.separatorChar);

        File pfile = new File(parms);
        if (pfile.exists()) {
            FileInputStream fis = new FileInputStream(pfile);
            prop.load(fis);
            fis.close();
        } else {
            throw new IOException("missing " + propname + " properties file");
        }

        return prop;
    }

   /*
    * Creates or opens the file-system data store described by the given
    * properties and returns its data.
    */
    private IData createFSData(Properties prop) throws RepositoryException {
        // Unlike the TxnData wrapping in InitRepoClientSample, the engine's data is returned
        // directly; every exception becomes RepositoryException, and a non-numeric debuglevel
        // fails through the last catch.
        IData data = null;
        try {
            int debuglevel = new Integer(prop.getProperty("debuglevel", "0").trim()).intValue();
            boolean exists = FSData.checkDataDevices(prop);
            if (!exists) {
                _FSEngine = FSData.create(prop);
            } else {
                _FSEngine = FSData.open(prop);
            }
            // Only a debuglevel of 10 or more sets engine logging to level 6.
            if (debuglevel > 9)
                _FSEngine.setLogLevel(6);

            data = _FSEngine.getData();
        } catch (IOException e) {
            throw new RepositoryException(e);
        } catch (FSException e) {
            throw new RepositoryException(e);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }

        return data;
    }

   /**
    * Method to display log message from within sample code of the implementer.
    *
    * @param msg
    */
    public void log(String msg) {
        System.out.println("RepoClientImplementerSample: " + msg);
    }

    /**
     * Joins only the clients whose flags started them; an interrupted join is ignored and the next
     * client is still joined.
     */
    public void run() {
        // wait for the sample clients to finish
        if (_stdAloneClient != null) try { _stdAloneClient.join(); } catch (InterruptedException e) {};
        if (_inprocClient != null) try { _inprocClient.join(); } catch (InterruptedException e) {};
        if (_outprocClient != null) try { _outprocClient.join(); } catch (InterruptedException e) {};
    }

    /**
     * Exits with 0 once all started clients have finished, or prints the trace and exits with 1 if
     * construction fails.
     */
    public static void main(String[] args)
    {
        try {
            RepoClientImplementerSample imp = new RepoClientImplementerSample();
            imp.run();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }
}
