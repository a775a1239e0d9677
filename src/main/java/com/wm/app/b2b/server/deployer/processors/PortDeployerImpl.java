/*
 * Moves Integration Server listener ports between servers: extract reads each package's
 * listeners.cnf, turns each listener into a component config and stores its settings as a data
 * file under "ports", and deploy reads those files back and recreates or updates each listener
 * through wm.server services. Reverse-invoke internal listeners are never exported as components
 * of their own; extract folds their settings into the matching reverse-invoke proxy port first.
 * Each port is a Values map that is mutated in place as it passes through these methods. Deploy
 * then applies service access nodes and host (IP) access rules after the listener exists, since
 * those calls address it by key.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.helpers.PortHelper;
import com.wm.app.b2b.server.deployer.processors.helpers.PortHelperFactory;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class PortDeployerImpl extends AbstractDeployerImpl
{
	public static final String	PROTOCOL_KEY				= "protocol";
	public static final String	HTTP_PROTOCOL				= "HTTP";
	public static final String	HTTPS_PROTOCOL				= "HTTPS";
	public static final String	FTP_PROTOCOL				= "FTP";
	public static final String	FTPS_PROTOCOL				= "FTPS";
	public static final String	EMAIL_PROTOCOL				= "Email";
	public static final String	FILE_POLLING_PROTOCOL		= "FilePolling";
	public static final String	REGULAR_PORT				= "Regular";
	public static final String	REV_INVOKE_INTERNAL_PORT	= "revinvokeinternal";
	public static final String	REV_INVOKE_PORT				= "revinvoke";
	public static final String	DIAGNOSTIC_PORT				= "Diagnostic";
	public static final String	REGULAR_INTERNAL_PORT		= "regularinternal";
	public static final String	KEY_KEY						= "key";
	public static final String	ACCESS_KEY					= "access";
	public static final String	INTERNAL_KEY				= "internalPort";
	public static final String	PROXY_PORT_KEY				= "proxyPort";
	public static final String	ENABLED_KEY					= "enabled";
	public static final String	LISTENER_KEY				= "listenerKey";
	public static final String	GLOBAL_ACCESS_MODE			= "global";
	public static final String	ALLOW_ACCESS_MODE			= "allow";
	public static final String	DENY_ACCESS_MODE			= "deny";
	public static final String	ACCESS_MODE_INCLUDE			= "include";
	public static final String	ACCESS_MODE_EXCLUDE			= "exclude";
	public static final String	YES							= "yes";
	public static final String	NO							= "no";

	@Override
	public boolean canExtractAssets( FileHandler fileHandler )
	{
		// Every file handler is accepted; packages without a listeners.cnf are skipped later in
		// extract rather than rejected here.
		return true;
	}

	public String getProtocol( Values port )
	{
		// Returns null when the port has no non-empty protocol; the PortHelperFactory receives
		// that value as is.
		return port.getNonEmptyString( PROTOCOL_KEY );
	}

	@Override
	public List<ComponentConfig> extract( FileHandler fileHandler, List<AcdlReportMessage> messages ) throws DeployerException
	{
		// The internal ports are collected in a separate pass over all packages first, because a
		// proxy port may name an internal port defined anywhere in the list; an IOException during
		// that pass aborts the whole extract as a DeployerException, unlike the per-package
		// handling below.
		ArrayList<ComponentConfig> portCfgs = new ArrayList<>();
		Resources res = fileHandler.getResources();
		String[] pkgs = res.getPackageList();
		Values[] internalPorts = getAllRevInvokeInternalPorts( pkgs, res );
		int successCount = 0;
		int failCount = 0;
		for ( String pkg : pkgs )
		{
			Values config = null;
			try
			{
				// A read failure for one package is reported as an error message and that package
				// is skipped, so the other packages are still extracted.
				config = getPackageListeners( pkg, res );
			}
			catch ( IOException ex )
			{
				messages.add( new AcdlReportMessage( AcdlReportMessage.MessageType.ERROR, ex.getMessage(), pkg, getAssetImplementationType(), ex ) );
			}
			if ( config == null )
				continue;
			Values ports = (Values) config.get( "listeners" ); //$NON-NLS-1$
			for ( Enumeration en = ports.elements(); en.hasMoreElements(); )
			{
				Values port = (Values) en.nextElement();
				ComponentConfig cc = null;
				try
				{
					// The listener key and source package are stamped onto the port before it is
					// stored, so deploy can find the original listener by key.
					port.put( LISTENER_KEY, port.getNonEmptyString( KEY_KEY ) );
					port.put( "oldPkg", pkg ); //$NON-NLS-1$
					// Reverse-invoke internal ports add to neither count; their data reaches the
					// target only through the proxy port that refers to them.
					if ( !REV_INVOKE_INTERNAL_PORT.equals( port.getString( "listenerType" ) ) )
					{
						addAccessSettingsToPort( port, config );
						if ( REV_INVOKE_PORT.equals( port.getString( "listenerType" ) ) )
							addInternalPortToProxyPort( port, internalPorts );
						// The name of cc is also the data file name, so deploy's
						// getPortFromComponent must derive the same name to find this file.
						cc = createComponentConfigForPort( port );
						addPortToZipFile( port, pkg, cc.getName(), fileHandler );
						portCfgs.add( cc );
						successCount++;
					}
				}
				catch ( Exception ex )
				{
					// cc is still null here if the failure happened before or inside
					// createComponentConfigForPort.
					handleErrorOnExtract( messages, ex, cc );
					failCount++;
				}
			}
		}
		handleSummaryOnExtract( messages, successCount, failCount );
		return portCfgs;
	}

	/**
	 * Reads every package's listeners.cnf and keeps only the listeners whose listenerType is
	 * revinvokeinternal, in package order; a package with no listeners.cnf contributes nothing.
	 */
	private Values[] getAllRevInvokeInternalPorts( String[] pkgs, Resources res ) throws DeployerException
	{
		ArrayList<Values> internalPorts = new ArrayList<Values>();
		try
		{
			for ( String pkg : pkgs )
			{
				Values config = getPackageListeners( pkg, res );
				if ( config == null )
					continue;
				Values ports = (Values) config.get( "listeners" ); //$NON-NLS-1$
				for ( Enumeration en = ports.elements(); en.hasMoreElements(); )
				{
					Values port = (Values) en.nextElement();
					if ( REV_INVOKE_INTERNAL_PORT.equals( port.getString( "listenerType" ) ) )
						internalPorts.add( port );
				}
			}
		}
		catch ( IOException ioe )
		{
			throw new DeployerException( ioe );
		}
		Values[] array = new Values[ internalPorts.size() ];
		return internalPorts.toArray( array );
	}

	/**
	 * Finds the first port whose "port" and "pkg" values both equal the arguments, or returns
	 * null; a null portNum would throw on the equals call.
	 */
	private Values getPortForPackage( String portNum, String pkgName, Values[] ports )
	{
		for ( Values port : ports )
		{
			String portPkg = port.getNonEmptyString( "pkg" ); //$NON-NLS-1$
			String portPortNum = port.getNonEmptyString( "port" ); //$NON-NLS-1$
			if ( portNum.equals( portPortNum ) && pkgName.equals( portPkg ) )
				return port;
		}
		return null;
	}

	/**
	 * Copies the settings of the internal port that the proxy's internalPort number names, in the
	 * proxy's own package, into "internal…" fields on the proxy, with the enabled flag written as
	 * "yes" or "no". If no such internal port exists, the proxy is left unchanged.
	 */
	private void addInternalPortToProxyPort( Values proxyPort, Values[] internalPorts )
	{
		String intPortNum = proxyPort.getNonEmptyString( INTERNAL_KEY );
		String pkg = proxyPort.getNonEmptyString( "pkg" ); //$NON-NLS-1$
		Values internalPort = getPortForPackage( intPortNum, pkg, internalPorts );
		if ( internalPort != null )
		{
			proxyPort.put( LISTENER_KEY, proxyPort.getNonEmptyString( KEY_KEY ) );
			// Here oldPkg takes the port's own "pkg" value, overwriting the package directory name
			// stored by extract.
			proxyPort.put( "oldPkg", pkg ); //$NON-NLS-1$
			proxyPort.put( "internalEnable", ( internalPort.getBoolean( ENABLED_KEY ) ) ? YES : NO ); //$NON-NLS-1$
			proxyPort.put( "internalListenerKey", internalPort.getNonEmptyString( KEY_KEY ) ); //$NON-NLS-1$
			proxyPort.put( "internalPort", intPortNum ); //$NON-NLS-1$
			proxyPort.put( "internalPkg", internalPort.getString( "pkg" ) ); //$NON-NLS-1$
			proxyPort.put( "internalSsl", internalPort.getString( "ssl" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			proxyPort.put( "internalClientAuth", internalPort.getString( "clientAuth" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			proxyPort.put( "internalBindAddress", internalPort.getString( "bindAddress" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			proxyPort.put( "internalMaxQueue", internalPort.getString( "maxQueue" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			proxyPort.put( "internalalias", internalPort.getString( "alias" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			proxyPort.put( "internalkeyStore", internalPort.getString( "keyStore" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			proxyPort.put( "internaltrustStore", internalPort.getString( "trustStore" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns the decoded listeners.cnf of the package, or null when the file does not exist; any
	 * other IOException propagates to the caller.
	 */
	private Values getPackageListeners( String pkg, Resources res ) throws IOException
	{
		try
		{
			File listenersCnf = new File( res.getPackageConfigDir( pkg ), "listeners.cnf" ); //$NON-NLS-1$
			byte[] bytes = Files.readFully( listenersCnf );
			XMLCoder coder = new XMLCoder();
			return coder.decodeFromBytes( bytes );
		}
		catch ( FileNotFoundException fnfe )
		{
			return null;
		}
	}

	/**
	 * Attaches to the port the access entry stored under its listener key in the package's
	 * "access" section; when the package has no access section, the port is left without one, and
	 * deploy then skips the portAccess calls.
	 */
	private void addAccessSettingsToPort( Values port, Values config ) throws DeployerException
	{
		Values accessSection = (Values) config.get( ACCESS_KEY );
		if ( accessSection != null )
		{
			String key = port.getNonEmptyString( KEY_KEY );
			if ( key == null )
				throw new DeployerException( "Found listener with no key" ); //$NON-NLS-1$
			Values access = accessSection.getValues( key );
			port.put( ACCESS_KEY, access );
		}
	}

	/**
	 * The component name is resolved first, so an unrecognized port fails before the
	 * missing-package check. The component refers to its package's ISPackage component, and the
	 * protocol-specific PortHelper adds its own parameters and references.
	 */
	private ComponentConfig createComponentConfigForPort( Values port ) throws DeployerException
	{
		String name = getComponentNameFromPort( port );
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig( DeployerUtils.formRuntimeComponentName( "Port", name ), getAssetImplementationType() );
		componentCfg.setDisplayName( port.getNonEmptyString( KEY_KEY ) );
		String pkg = port.getNonEmptyString( "pkg" ); //$NON-NLS-1$
		if ( pkg != null )
		{
			componentCfg.addReference( pkg, DeployerUtils.formRuntimeComponentName( "ISPackage", pkg ), pkg, "design" ); //$NON-NLS-1$ //$NON-NLS-2$
			String protocol = getProtocol( port );
			PortHelper portHelper = PortHelperFactory.getPortHelper( protocol, port, componentCfg );
			portHelper.extractParameters();
			portHelper.addReferences();
		}
		else
			throw new DeployerException( "Found listener with no \"pkg\" value: " + name ); //$NON-NLS-1$
		return componentCfg;
	}

	/**
	 * Builds a unique name: for regular, diagnostic and reverse-invoke types it is
	 * type.port[.bindAddress], e.g. type "Regular", port "5555", no bind address gives
	 * "Regular.5555", and with bind address "host1" gives "Regular.5555.host1". Other listeners
	 * must have a key starting with FTP, FilePolling or Email, and that key is used as is; FTPS
	 * keys match because they start with "FTP".
	 */
	private String getComponentNameFromPort( Values port ) throws DeployerException
	{
		String type = port.getNonEmptyString( "listenerType" ); //$NON-NLS-1$
		String portNum = port.getNonEmptyString( "port" ); //$NON-NLS-1$
		String bindAddr = port.getNonEmptyString( "bindAddress" ); //$NON-NLS-1$
		String key = port.getNonEmptyString( KEY_KEY );
		String name = null;
		if ( ( REGULAR_PORT.equals( type ) || DIAGNOSTIC_PORT.equals( type ) || REGULAR_INTERNAL_PORT.equals( type ) || REV_INVOKE_PORT.equals( type ) || REV_INVOKE_INTERNAL_PORT.equals( type ) ) )
		{
			StringBuffer sb = new StringBuffer( type ).append( '.' ).append( portNum );
			if ( bindAddr != null )
				sb.append( '.' ).append( bindAddr );
			name = sb.toString();
		}
		else if ( key != null && ( key.startsWith( FTP_PROTOCOL ) || key.startsWith( FILE_POLLING_PROTOCOL ) || key.startsWith( EMAIL_PROTOCOL ) ) )
			name = key;
		else
			throw new DeployerException( "Unrecognized port: key=" + key + ", type=" + type ); //$NON-NLS-1$ //$NON-NLS-2$
		return name;
	}

	private void addPortToZipFile( Values port, String pkg, String name, FileHandler fileHandler ) throws Exception
	{
		// The whole mutated port map, including access and internal fields, is written, so deploy
		// receives exactly what extract assembled.
		String fileName = fileHandler.getDataFileName( name );
		fileHandler.addFile( "ports", fileName, port );
	}

	@Override
	public void deploy( CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages ) throws DeployerException
	{
		String dirNm = "ports"; //$NON-NLS-1$
		int successCount = 0;
		int failCount = 0;
		// Each component is deployed on its own; a failure is reported for that component and the
		// loop carries on with the next.
		List<ComponentConfig> components = compositeConfig.getComponents( getAssetImplementationType() );
		Values port = null;
		for ( ComponentConfig component : components )
		{
			try
			{
				port = getPortFromComponent( component, fileHandler, dirNm );
				executePortCreationServices( port, component, compositeConfig, messages );
				successCount++;
			}
			catch ( Exception e )
			{
				handleErrorOnDeploy( messages, e, component );
				failCount++;
			}
		}
		handleSummaryOnDeploy( messages, successCount, failCount );
	}

	/**
	 * Adds a report message only when the service output holds a "message" that is not blank.
	 */
	private void addMessage( IData data, ComponentConfig component, List<AcdlReportMessage> messages, AcdlReportMessage.MessageType messageType )
	{
		if ( data != null )
		{
			String message = IDataUtil.getString( data.getCursor(), "message" ); //$NON-NLS-1$
			if ( message != null && message.trim().length() > 0 )
				messages.add( new AcdlReportMessage( messageType, message, component.getName(), component.getImplementationType() ) );
		}
	}

	private void executePortCreationServices( Values port, ComponentConfig component, CompositeConfig compositeConfig, List<AcdlReportMessage> messages ) throws Exception
	{
		// in is the same object as port, so the keys written below are also seen by the access and
		// IP-rule steps that read port.
		Values in = port;
		String protocol = getProtocol( in );
		PortHelper portHelper = PortHelperFactory.getPortHelper( protocol, in, component );
		portHelper.setCompositeConfig( compositeConfig );
		IData out = null;
		String portHelperKey = portHelper.getKey();
		// Existence is checked by the key the helper reports and the port's package; an existing
		// listener is disabled, then updated, while a missing one is added fresh.
		if ( listenerExists( portHelperKey, in.getNonEmptyString( "pkg" ) ) ) //$NON-NLS-1$
		{
			in.put( LISTENER_KEY, portHelperKey );
			// Each service receives a copy, so whatever the service does to its input does not
			// alter the port map used in later steps.
			out = executeService( "wm.server.net.listeners", "disableListener", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
			addMessage( out, component, messages, AcdlReportMessage.MessageType.MESSAGE );
			// The operation is set before substituteParameters, so the helper substitutes with the
			// operation already known.
			in.put( "operation", "update" ); //$NON-NLS-1$
			portHelper.substituteParameters();
			out = executeService( "wm.server.net.listeners", "updateListener", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
			// The update may rename the listener; when it returns a new key, both key fields take
			// it so the later access calls address the renamed listener.
			String newKey = IDataUtil.getString( out.getCursor(), "newlistenerKey" ); //$NON-NLS-1$
			if ( newKey != null )
			{
				in.put( LISTENER_KEY, newKey );
				in.put( KEY_KEY, newKey );
			}
		}
		else
		{
			in.put( "operation", "add" ); //$NON-NLS-1$
			// Both key fields are removed before the add, and the key the server assigns is stored
			// afterwards for the following calls.
			in.remove( LISTENER_KEY );
			in.remove( KEY_KEY );
			portHelper.substituteParameters();
			out = executeService( "wm.server.net.listeners", "addListener", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
			in.put( LISTENER_KEY, IDataUtil.getString( out.getCursor(), "listenerKey" ) ); //$NON-NLS-1$
			in.put( KEY_KEY, IDataUtil.getString( out.getCursor(), "listenerKey" ) ); //$NON-NLS-1$
		}
		addMessage( out, component, messages, AcdlReportMessage.MessageType.MESSAGE );
		// A port without access settings lets every service through and has none to deploy.
		if ( port.getValues( ACCESS_KEY ) != null )
		{
			in = getAccessSetTypeInputs( port );
			// The access type (the entry's "default" value) is set before the node list is added.
			out = executeService( "wm.server.portAccess", "setType", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
			addMessage( out, component, messages, AcdlReportMessage.MessageType.MESSAGE );
			in = getAccessAddNodesInputs( port );
			out = executeService( "wm.server.portAccess", "addNodes", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
			addMessage( out, component, messages, AcdlReportMessage.MessageType.MESSAGE );
		}
		in = getIPAccessTypeInputs( port, component );
		if ( in != null )
		{
			// The IP access type is set only when getIPAccessTypeInputs found a mode; its result
			// also decides whether host rules are added below.
			out = executeService( "wm.server.net", "changeIPAccessType", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
			addMessage( out, component, messages, AcdlReportMessage.MessageType.MESSAGE );
		}
		// In global mode no per-port host rules are sent.
		if ( in != null && !GLOBAL_ACCESS_MODE.equalsIgnoreCase( in.getNonEmptyString( "newtype" ) ) ) //$NON-NLS-1$
		{
			in = getIPRuleAddInputs( port, component );
			if ( in != null )
			{
				out = executeService( "wm.server.net", "ipRuleAdd", in.copy() ); //$NON-NLS-1$ //$NON-NLS-2$
				addMessage( out, component, messages, AcdlReportMessage.MessageType.MESSAGE );
			}
		}
	}

	/**
	 * Reads the data file that extract wrote under the given directory for this component's name.
	 */
	private Values getPortFromComponent( ComponentConfig component, FileHandler fileHandler, String dirNm ) throws DeployerException, IOException
	{
		String fileNm = fileHandler.getDataFileName( component.getName() );
		return fileHandler.getFileAsValues( dirNm, fileNm );
	}

	@Override
	public void createPartialContribution( List<String> assetNames, CompositeConfig inCompositeCfg, CompositeConfig outCompositeCfg, FileHandler fileHandler, List<AcdlReportMessage> messages )
	        throws DeployerException
	{
		// Uses the same "ports" directory as extract and deploy so the partial contribution
		// carries the same data files.
		String dirName = "ports"; //$NON-NLS-1$
		super.createPartialContribution( assetNames, inCompositeCfg, outCompositeCfg, fileHandler, messages, dirName );
	}

	private boolean listenerExists( String key, String packageName ) throws DeployerException
	{
		// The listener counts as existing only when getListener returns a non-empty factoryKey for
		// this key and package.
		IData data = IDataFactory.create( new String[][]{{LISTENER_KEY, key}, {"pkg", packageName}} ); //$NON-NLS-1$
		IData result = executeService( "wm.server.net.listeners", "getListener", data ); //$NON-NLS-1$ //$NON-NLS-2$
		IDataCursor cur = result.getCursor();
		return IDataUtil.getNonEmptyString( cur, "factoryKey" ) != null; //$NON-NLS-1$
	}

	@Override
	public String getAssetImplementationType()
	{
		return "isport";
	}

	/**
	 * Expects the port to carry an access entry; deploy only calls it when one is present.
	 */
	public Values getAccessSetTypeInputs( Values port )
	{
		Values access = port.getValues( ACCESS_KEY );
		Values vals = new Values( 3 );
		vals.put( "Action", "edit" ); //$NON-NLS-1$
		vals.put( "port", port.getString( KEY_KEY ) ); //$NON-NLS-1$
		vals.put( "type", access.getString( "default" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		return vals;
	}

	/**
	 * Sends every node of the access entry in one "services" field, joined by newlines.
	 */
	public Values getAccessAddNodesInputs( Values port )
	{
		Values access = port.getValues( ACCESS_KEY );
		Values vals = new Values( 4 );
		vals.put( "Action", "addNode" ); //$NON-NLS-1$ //$NON-NLS-2$
		vals.put( "submit", "Save Additions" ); //$NON-NLS-1$//$NON-NLS-2$
		vals.put( "port", port.getString( KEY_KEY ) ); //$NON-NLS-1$
		vals.put( "services", getAllowedDeniedSvcs( access ) ); //$NON-NLS-1$
		return vals;
	}

	/**
	 * Joins the entry's "nodes" set with newlines, e.g. nodes "a:s1" and "a:s2" give "a:s1\na:s2";
	 * with no nodes set, or an empty one, the result is an empty string.
	 */
	private String getAllowedDeniedSvcs( Values access )
	{
		StringBuffer services = new StringBuffer( "" ); //$NON-NLS-1$
		StringSet ss = (StringSet) access.get( "nodes" ); //$NON-NLS-1$
		if ( ss != null )
		{
			for ( Enumeration en = ss.elements(); en.hasMoreElements(); )
			{
				if ( services.length() > 0 )
					services.append( '\n' );
				services.append( (String) en.nextElement() );
			}
		}
		return services.length() > 0 ? services.toString() : "";
	}

	/**
	 * A "hostAccessMode" property on the component overrides the port's stored mode: allow maps to
	 * include, deny to exclude, global stays global (all case-insensitive), and any other value
	 * falls back to the port's own hostAccessMode. A null result means no IP access call is made.
	 */
	public Values getIPAccessTypeInputs( Values port, ComponentConfig component )
	{
		String accessMode = null;

		PropertyConfig hostAccessModeProp = component.getProperty( "hostAccessMode" );

		if ( hostAccessModeProp != null )
		{
			String accessModeVal = hostAccessModeProp.getValue();

			if ( ALLOW_ACCESS_MODE.equalsIgnoreCase( accessModeVal ) )
			{
				accessMode = ACCESS_MODE_INCLUDE;
			}
			else if ( DENY_ACCESS_MODE.equalsIgnoreCase( accessModeVal ) )
			{
				accessMode = ACCESS_MODE_EXCLUDE;
			}
			else if ( GLOBAL_ACCESS_MODE.equalsIgnoreCase( accessModeVal ) )
			{
				accessMode = GLOBAL_ACCESS_MODE;
			}
			else
			{
				accessMode = port.getNonEmptyString( "hostAccessMode" );
			}
		}
		else
		{
			accessMode = port.getNonEmptyString( "hostAccessMode" );
		}

		Values vals = null;

		if ( accessMode != null )
		{
			vals = new Values();
			vals.put( "action", "settype" );
			vals.put( "newtype", accessMode );
			vals.put( "pkg", port.getString( "pkg" ) );
			// "key" here holds the key from the add or update step above, not necessarily the key
			// from the source server.
			vals.put( "listenerKey", port.getString( "key" ) );
		}

		return vals;
	}

	/**
	 * Resolves the mode the same way as getIPAccessTypeInputs, and takes the host list from the
	 * component's "hostList" property only when a hostAccessMode property is present; otherwise
	 * the host list stays null.
	 */
	public Values getIPRuleAddInputs( Values port, ComponentConfig component )
	{
		String accessMode = null;
		String hostList = null;

		PropertyConfig hostAccessModeProp = component.getProperty( "hostAccessMode" );
		PropertyConfig hostListProp = component.getProperty( "hostList" );

		if ( hostAccessModeProp != null )
		{
			hostList = hostListProp.getValue();

			String accessModeVal = hostAccessModeProp.getValue();

			if ( ALLOW_ACCESS_MODE.equalsIgnoreCase( accessModeVal ) )
			{
				accessMode = ACCESS_MODE_INCLUDE;
			}
			else if ( DENY_ACCESS_MODE.equalsIgnoreCase( accessModeVal ) )
			{
				accessMode = ACCESS_MODE_EXCLUDE;
			}
			else if ( GLOBAL_ACCESS_MODE.equalsIgnoreCase( accessModeVal ) )
			{
				accessMode = GLOBAL_ACCESS_MODE;
			}
			else
			{
				accessMode = port.getNonEmptyString( "hostAccessMode" );
			}
		}
		else
		{
			accessMode = port.getNonEmptyString( "hostAccessMode" );
		}

		Values vals = null;

		if ( accessMode != null )
		{
			vals = new Values();
			vals.put( "action", "add" );
			vals.put( "pkg", port.getString( "pkg" ) );
			vals.put( "listenerKey", port.getString( "key" ) );

			// In "include" mode all hosts are allowed, so the listed hosts are the exceptions to deny
			if ( ACCESS_MODE_INCLUDE.equals( accessMode ) )
			{
				vals.put( "deny", hostList );
			}
			else
			{
				// Exclude mode, and any mode other than include taken from the stored port, sends
				// the host list under "allow".
				vals.put( "allow", hostList );
			}
		}

		return vals;
	}

}
