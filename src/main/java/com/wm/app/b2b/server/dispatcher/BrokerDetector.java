/*
 * Works out once per JVM whether a broker is on localhost and keeps its address as "host:port", or
 * null if none is found. The constructor first looks for the broker monitor config file. If that
 * file exists, it takes the port from it and never tries to connect. Otherwise it tries a test
 * connection to localhost on port 6849. The getters only read the result of that single detection.
 */
package com.wm.app.b2b.server.dispatcher;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

	public class BrokerDetector 
	{
		private String _brokerHost = null;
		private String _brokerName = "Broker #1";
		
		private static BrokerDetector _singleton = null;
		
		/**
		 * Lazy and synchronized, so the file read and the possible test connection run only on the
		 * first call.
		 */
		public static synchronized BrokerDetector getInstance()
		{
			if (_singleton == null) _singleton = new BrokerDetector();
			
			return _singleton;
		}
	
		private BrokerDetector()
		{
			String server = null;
			int port = 6849;
			
			File awbrokermon = null;
			try {
				// Looks beside the working directory: for a working directory of
				// <root>/IntegrationServer, the file checked is <root>/Broker/bin/awbrokermon.cfg.
				String installPath = (new File(System.getProperty("user.dir"))).getParent();
				String awbrokermonPath = "Broker" + File.separatorChar + "bin" + File.separatorChar + "awbrokermon.cfg";
				awbrokermon = new File(installPath + File.separatorChar + awbrokermonPath);			
			} catch (Throwable t) { }
			
			if (awbrokermon != null && awbrokermon.exists() && awbrokermon.isFile())
			{
				// Once the file exists, the host counts as found even if reading it fails; the
				// port then stays at the last value parsed, or 6849.
				server = "localhost";
				
				BufferedReader in = null;
				try 
				{
					in = new BufferedReader(new FileReader(awbrokermon));
					String str;
					while ((str = in.readLine()) != null) 
					{
						// Each line containing ".port=" overwrites the port, so the last one wins;
						// "x.port= 7000" gives 7000.
						int pos = str.indexOf(".port=");
						if (pos != -1)
						{
							String portStr = str.substring(pos + 6).trim();
							port = Integer.parseInt(portStr);
						}
					}
				} 
				catch (Throwable t) 
				{
					t.printStackTrace();
				}
				finally
				{
					if (in != null)
					{
						try { in.close(); } catch (IOException e) {}
					}
				}
			}
			
			if (server == null)
			{			
				// no local configuration found, try the default combination.
				try
				{				
					// The defaults are used only if this connection succeeds; the client is
					// released right away.
					BrokerClient bc = new BrokerClient("localhost:6849", "Broker #1", null, "admin", "IntegrationServer_init", null);
					server = "localhost";
					port = 6849;
					
					bc.disconnect();
					bc.destroy();
				}
				catch (BrokerException be)
				{
				}
			}  
			
			// if this combination failed, we'll presume the broker is not running on the localhost. 
			if (server == null)
			{
				_brokerHost = null;
			}		
			else
			{	
				_brokerHost = server + ":" + port;
			}
		}
		
		public boolean isBrokerConfigured()
		{
			return _brokerHost != null;
		}
		public String getBrokerHost()
		{
			return _brokerHost;
		}
	
		public String getBrokerName()
		{
			return _brokerName;
		}
	
	}
