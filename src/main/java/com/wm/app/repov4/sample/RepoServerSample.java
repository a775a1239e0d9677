/*
 * Builds a shared repository server when constructed: it loads three properties files from the
 * config folder, reads the persiststore setting, and hands the server factory a callback. The
 * callback's init() opens or creates an FSData store and returns its data root. Its getStoreImpl()
 * returns that same engine, which stays null until init() has run. main only constructs the server
 * and exits with status 1 on any failure.
 */
package com.wm.app.repov4.sample;

import com.wm.app.repov4.IRepoDataInit;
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

/**
 * Sample implementation of the repository server.
 */
public class RepoServerSample
{
  private IRemoteRepoServer _server = null; // the repository server
  private Properties _sampleServerProp = null;
  private Properties _serverProp    = null;
  private Properties _fsdataProp     = null;
  private FSData    _FSEngine        = null;
  private String    _store           = null;

  public RepoServerSample()
  {
	try 
	{
	  _sampleServerProp = getPropFile("sampleserver.ini");
	  _serverProp = getPropFile("remoteserver.ini");
	  _fsdataProp = getPropFile("fsdata.ini");

	  // A missing persiststore key makes trim fail, and the catch below wraps that failure like
	  // any other.
	  _store = _sampleServerProp.getProperty("persiststore").trim();

	  // create the sample repository server
      _server = 
		 RepoServerFactory.createSharedServer( 
           new IRepoDataInit() 
        {
          public IData init() throws RepositoryException 
          {
            return initIData();
          }
		  public Object getStoreImpl() throws RepositoryException
		  {
		    return _FSEngine;
		  }
		}, _serverProp);
    }
	catch (Exception e)
	{
	  throw new BasisRuntimeException(e);
	}
  }
 
  private IData initIData() 
    throws RepositoryException 
  {  
    // Only the exact value "webmethods" selects the FSData store; any other value throws.
    if (_store.equals("webmethods"))
      return createFSData(_fsdataProp);
    else
      throw new RepositoryException("missing 'persiststore' config parm");
  }

  /**
   * Return a loaded properties file.
   */
  private Properties getPropFile(String propname) throws IOException
  {
	Properties prop = new Properties();

    // The path is relative to the working directory, so "fsdata.ini" becomes
    // "./config/fsdata.ini", or ".\config\fsdata.ini" where the separator is a backslash.
    String parms = "./config/"+propname;
    parms = parms.replace('/',File.separatorChar);
    File pfile = new File(parms);
	
    if ( pfile.exists() )
	{
      FileInputStream fis = new FileInputStream(pfile);
	  prop.load(fis);
	  fis.close();
	}
	else
	  throw new IOException("missing "+propname+" properties file");

	return prop;
  }

  /**
   * Instantiate the FSData Persistency Engine.
   */
  private IData createFSData(Properties prop) throws RepositoryException
  {
    IData data = null;

	try
	{
    // Defaults to 0 when absent; a non-numeric value fails to parse and ends up as a
    // RepositoryException through the last catch.
    int debuglevel = new Integer(prop.getProperty("debuglevel","0").trim()).intValue();

    // When the check returns false a new store is created, otherwise the existing one is opened.
    boolean exists = FSData.checkDataDevices(prop);

    if(!exists) 
    {
      _FSEngine = FSData.create(prop);
    }
    else 
    {
      _FSEngine = FSData.open(prop);
    }
    // Only values of 10 or more raise the engine log level to 6.
    if(debuglevel > 9)
  	  _FSEngine.setLogLevel(6);

    data = _FSEngine.getData();
 	}
	catch (IOException ex)
	{
		throw new RepositoryException(ex);
	}
	catch (FSException fsx)
	{
		throw new RepositoryException(fsx);
	}
	catch (Exception ex)
	{
		throw new RepositoryException(ex);
	}

    return data;
  }

  public static void main(String[] args) 
  {
    try 
	{
      RepoServerSample mgr = new RepoServerSample();
	} 
	catch (Exception e) 
	{
	  System.out.println("Repository Server init failed, "+e.getMessage());
      // Exits with a non-zero status after a failure.
      System.exit(1);
    }

	System.out.println("Sample Repository Server started...");
  }
}
