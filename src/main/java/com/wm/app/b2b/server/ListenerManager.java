package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.StringSet;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manager class for ServerListener classes.
 */
public class ListenerManager extends Manager
{
    /** Debug mode */
    private static final boolean DEBUG = false;

    /*
     * Diagnostic properties keys
     */
    public static final String DIAGNOSTIC_PORT_PROPERTY = "watt.server.diagnostic.port";
    public static final String DIAGNOSTIC_DEFAULT_PORT  = "9999";
    public static final String DIAGNOSTIC_LISTENER      = "Diagnostic";
    public static final String LISTENER_TYPE_KEY        = "listenerType";

    /**
     * Section of listener config file containing listener definitions
     */
    public static final String LISTENER_SECTION = "listeners";

    /**
     * Section of listener config file containing listener access settings
     */
    public static final String ACCESS_SECTION = "access";

    private static final String PASSWORD = "password";

    // Handle to Output password associated with the listener
    private static final String HANDLE = "handle";

    // Prefix to the property key used to generate the handle
    private static final String HANDLE_PREFIX = "wm.is.admin.listenMgr.";

    /** Factories for ListenerManager */
    private Hashtable<String, ListenerFactory> _factories;

    /** Current server listeners */
    private Hashtable<String, ServerListenerIf> _listeners;

    /** Name of this manager. */
    protected String _name;

    /** Resource of persistent configuration information. */
    protected File _configLocation;

    /**
     * Create an ListenerManager.
     *
     * @param name   a short description of the manager
     */
    public ListenerManager(String name)
    {
        _name = name;
        initialize();
    }

    /**
     * Initializes the listener hash table.
     *
     */
    @Override
    public void initialize()
    {
        _factories = new Hashtable<>();
        _listeners = new Hashtable<>();
    }

    /**
     * Get the name associated with this manager.
     *
     * @return                  name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Set configuration location. If you set the config location
     * after loading, be sure to call save() to update the config.
     *
     * @param    location        location
     */
    public void setConfigLocation(File location)
    {
        _configLocation = location;
    }

    /**
     * Get configuration location
     *
     * @return                   configuration location.
     */
    public File getConfigLocation()
    {
        return _configLocation;
    }

    /**
     * Some server listeners are configured via system properties and not shown
     * in the actual listener config. Therefore, they need to be parsed and
     * combined with the config.
     *
     * @return IData of the diagnostic listener
     */
    public IData getDiagnosticListenerSettings()
    {
        // Diagnostic port first
        String diagPort = Main.getDiagnosticPort();

        // No port given on the command line, fall back to the system property
        if ( diagPort == null )
        {
            // The default only applies when the property is absent, so an explicitly blank
            // property still needs the fallback below.
            diagPort = System.getProperty(DIAGNOSTIC_PORT_PROPERTY, DIAGNOSTIC_DEFAULT_PORT);
            // Use the default port if the property is empty
            if ( diagPort == null || diagPort.trim().length() == 0 )
            {
                diagPort = DIAGNOSTIC_DEFAULT_PORT;
            }
        }

        // Change System property
        Config.setProperty(DIAGNOSTIC_PORT_PROPERTY, diagPort);

        // There's a diagnostic listener with the specified port
        // 3 values to set: protocol, port and ssl
        String diagProtocol = "HTTP";
        boolean isSSL       = false;

        // Find protocol in config file
        try
        {
            // A missing listener section or config leaves protocol HTTP and ssl false; a listener
            // without a port throws past the IOException handler, which only catches an
            // unreadable file.
            Values config = _load(_configLocation); // Server config file for listeners

            // Get the listeners section
            Values v              = (config == null) ? null : (Values)config.get(ListenerManager.LISTENER_SECTION);

            // Go through each listener
            Enumeration e         = (v == null) ? new Values().elements() : v.elements();
            Values props;          // Listener settings Values
            String protocol;       // Protocol used
            String port;           // Port listener is bound to
            String lsrType;     // Listener type
            while ( e.hasMoreElements() )
            {
                props               = (Values)e.nextElement();
                String facKey       = props.getString("factoryKey");
                protocol            = props.getString("protocol");
                port                = props.getString("port");
                lsrType = props.getString(LISTENER_TYPE_KEY);

                // A configured diagnostic listener on the diagnostic port
                // supplies the protocol and ssl settings
                if ( DIAGNOSTIC_LISTENER.equals(lsrType) && port.equals(diagPort) )
                {
                    diagProtocol = protocol;
                    // SSL flag from the listener settings
                    isSSL = "true".equals(props.getString("ssl")) ? true : false;
                    break;
                }
            } // Listener Values list iterator
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace(System.out);
        }

        // Finally combine it
        Object[][] diagPortArgs = {{"port",        diagPort},
                                   {"listenerType",    DIAGNOSTIC_LISTENER},
                                   {"threadPool",  "true"},
                                   {"maxThread",   "5"},
                                   {"minThread",   "1"},
                                   {"threadPriority", 10},
                                   {"protocol",    diagProtocol},
                                   {"pkg",         this.getName()},
                                   {"enabled",     "true"},
                                   {"ssl",         String.valueOf(isSSL)}
                                  };
        // The returned settings always come from defaults or system properties plus the matched
        // config entry; nothing here is written back to the config file.
        return IDataFactory.create(diagPortArgs);
    }

    /**
     * Load server listeners from the specified file.
     *
     * @return                  True if listener configuration was loaded.
     *                          False otherwise.
     */
    @Override
    public boolean load()
    {
        boolean success = false;

        try
        {
            // Load configuration file
            Values config = _load(_configLocation);

            // A config with no listener section counts as a successful load, not a failure.
            if (config == null || !config.containsKey(LISTENER_SECTION)) {
                JournalLogger.logDebugPlus(2, 1, 70, _name);
                return true;
            }
            // Get the diagnostic port so we can compare later on
            String diagPort = Config.getProperty(DIAGNOSTIC_PORT_PROPERTY);
            // Get the listeners section
            Values v = (Values)config.get(LISTENER_SECTION);

            // Go through each listener
            Enumeration e = v.elements();

            while ( e.hasMoreElements() )
            {
                // Store values of each listener
                Values props      = (Values) e.nextElement();
                String facKey     = props.getString("factoryKey");
                String protocol   = props.getString("protocol");
                String port       = props.getString("port");
                String lsrType = props.getString(LISTENER_TYPE_KEY);

                // If we want a Diagnostic listener but this one's diferent port, skip it
                if ( DIAGNOSTIC_LISTENER.equals(lsrType) && !port.equals(diagPort) )
                {
                    continue;
                }

                // Decode the password from store
                decodePassword(props);

                // Get the factory
                ListenerFactory factory = getFactory(facKey);
                if ( factory == null )
                {
                    // Factories registered on this manager take priority over the ones known to
                    // ListenerAdmin.
                    factory = ListenerAdmin.getFactory(facKey);
                }

                // If the factory isn't registered, generate warning and continue
                if ( factory == null )
                {
                   JournalLogger.logDebugPlus(2, 2, 70, protocol, port);
                  continue;
                }

                // Add ssl property if loading from a factory with ssl specified
                if ( facKey.endsWith("HTTPS") )
                {
                    props.put("ssl", "true");
                }

                // Create a listener
                try
                {
                    ServerListenerIf newListener = factory.createListener(props);

                    // Cache the listener and its service access settings.
                    String listenerKey = newListener.getKey();
                    // The listener is cached before its access settings are applied, so a failure
                    // in the access or primary-listener steps still leaves it registered.
                    _listeners.put(listenerKey, newListener);
                    Values listenerAccess = getSvcAccessSettings().getValues(listenerKey);
                    cacheSvcAccessForListener(listenerAccess);

                    // The primary listener could have changed.
                    if (ListenerAdmin.buildListenerPropertyValue(newListener)
                        .equals(ListenerAdmin.getPrimaryListenerPropertyValue()))
                    {
                        ListenerAdmin.setPrimaryListener(newListener);
                    }
                }
                catch ( Throwable t )
                {
                    // Just have to catch ALL the exceptions...
                    JournalLogger.logWarning(3, 70, protocol, port);
                }

            }

          // Individual listener failures are logged and skipped; success only reflects that the
          // file was read and walked.
          success = true;
        }
        catch ( IOException ioe )
        {
            JournalLogger.logWarning(4, 70);
            JournalLogger.logDebug(5, 70, _configLocation.getName(), ioe.getMessage());
        }
        catch ( Exception e )
        {
            // Any other failure, such as a null port or a bad cast, stops the loop and returns
            // false with earlier listeners already cached.
            Server.logError(e.getMessage(),"Listener Manager "+_name+" encountered unexpected error.");
        }

        return success;
    }

    /**
     * Loads cached service access settings. Used after listener service access
     * settings have been loaded.
     *
     * @param config
     */
    private void cacheSvcAccess(Values config)
    {
        // Each cached listener gets its access entry looked up by its own key; entries for unknown
        // keys are ignored.
        if (config != null)
        {
            Enumeration<ServerListenerIf> e = _listeners.elements();
            while ( e.hasMoreElements() )
            {
                ServerListenerIf l = e.nextElement();
                String listenerKey = l.getKey();
                cacheSvcAccessForListener(config.getValues(listenerKey));
            }
        }
    }

    /**
     * Cache a listener's service access settings.
     *
     * @param listener the listener's service access settings
     */
    void cacheSvcAccessForListener(Values listener)
    {
        if (listener != null)
        {
            String key   = listener.getString("key");
            StringSet nodes = (StringSet)listener.get("nodes");
            String defAccess = (String)listener.get("default");
            // Only the exact value "exclude" selects exclusion; any other or missing default means
            // include.
            boolean exclude = "exclude".equals(defAccess);
            PortManager.cacheNodes(key, nodes, exclude);
        }
    }

    /**
     * Get port access parameters for a listener.
     *
     * @param listenerKey the key of the listener whose access parameters are wanted
     *
     * @return the Values object that has the listener's access parameters
     */
    public Values getPortAccess(String listenerKey)
    {
        if ((listenerKey == null) || (listenerKey.length() == 0))
            return null;
        else
        {
            Values access = getSvcAccessSettings();
            // Throws NullPointerException when the config cannot be read, because the access
            // section is then null.
            return access.getValues(listenerKey);
        }
    }

    /**
     * Returns service access settings for each listener.
     *
     * @return access settings, or null if there aren't any
     */
    private Values getSvcAccessSettings()
    {
        // Returns null when the file is unreadable or absent, which callers dereference without a
        // check.
        Values config = null;
        try
        {
            config = _load(_configLocation);
        }
        catch (IOException ioe)
        {
            JournalLogger.logWarning(4, 70);
            JournalLogger.logDebug(5, 70, _configLocation.getName(), ioe.getMessage());
        }
        return getOrCreateAccessSection(config);
    }

    /**
     * For the given configuration values, creates the access section if one
     * does not already exist
     *
     * @param config the server configuration object
     *
     * @return the access section of the config object
     */
    private Values getOrCreateAccessSection(Values config)
    {
        Values access = null;
        // The created section is added to the passed config so a later save of that config
        // persists it.
        if (config != null)
        {
            access = config.getValues(ACCESS_SECTION);
            if (access == null)
            {
                access = new Values();
                config.put(ACCESS_SECTION, access);
            }
        }
        return access;
    }

    /**
     * Deletes the configuration for a particular listener from the config. file
     *
     * @param key
     *            Listener key
     */
    private boolean deleteFromConfigFile(String key) throws IOException
    {
        boolean status = false;

        try
        {
            // Record the listeners section.
            Values listenerVals = getListenerValues();
            listenerVals.remove(key);

            // Record the access section
            Values accessVals = getSvcAccessSettings();
            accessVals.remove(key); // Remove access

            // Now save the whole thing
            Values config = new Values();
            config.put(LISTENER_SECTION, listenerVals); // Listeners section
            config.put(ACCESS_SECTION, accessVals); // Access section
            _save(_configLocation, config);

            status = true;
        }
        catch (IOException ioe)
        {
            JournalLogger.logWarning(6, 70);
            JournalLogger.logDebug(7, 70, _configLocation.getName(), ioe.getMessage());
        }

        return status;
    }

    /**
     * Save listener configuration file with each listener in separate section.
     *
     * @return True if config file was updated, false otherwise.
     */
    @Override
    public boolean save()
    {
        boolean status = false;

        try
        {
            // Create config headers
            Values config = new Values();

            // Record the listeners section.
            Values listenerVals = getListenerValues();
            // Locking the table keeps listeners from being added or removed while their properties
            // are copied.
            synchronized (_listeners)
            {
                // Now add existing listener information
                Enumeration<ServerListenerIf> e = _listeners.elements();
                Values lval;
                ServerListenerIf l;
                while ( e.hasMoreElements() )
                {
                    // Get values for each listeners
                    l           = e.nextElement();
                    // encodePassword alters this Values in place, so the password is removed from
                    // whatever the listener returned.
                    lval        = l.getProperties();
                    // Encode the password
                    encodePassword(lval);
                    // Add this listener
                    listenerVals.put(l.getKey(), lval);
                }
            } // synchronized (_listeners)
            config.put(LISTENER_SECTION, listenerVals); // Listeners section

            // Record the access section
            Values accessVals = getSvcAccessSettings();
            config.put(ACCESS_SECTION, accessVals); // Access section

            // Make sure the config directory exists before we save
            File parent = new File(_configLocation.getParent());
            if ( !parent.exists() )
            {
                parent.mkdirs();
            }

            // Now save the whole thing
            _save(_configLocation, config);
            // Update the service access settings cache.
            cacheSvcAccess(accessVals);

            status = true;
        }
        catch ( IOException ioe )
        {
            JournalLogger.logWarning(6, 70);
            JournalLogger.logDebug(7, 70, _configLocation.getName(), ioe.getMessage());
        }

        return status;
    }

    /**
     * Reads listeners config values from a file.
     *
     * @return Values object containing the listeners configuration values.
     * @throws IOException If listeners config file cannot be read.
     */
    private Values getListenerValues() throws IOException
    {
        // refresh the configuration from the file system
        Values config = _load(_configLocation);

        Values listeners = null;
        if (config != null)
            listeners = config.getValues(LISTENER_SECTION);
        // Callers can always add to the result even when the file or section is missing.
        if (listeners == null)
            listeners = new Values();

        return listeners;
    }

    /**
     * Saves the service access settings of a particular listener in the
     * configuration file.
     *
     * @param accessCfg the listener access configuration; must contain a key
     * entry that corresponds to an existing listener, otherwise the access
     * settings will not be saved
     *
     * @throws IOException if listener access settings cannot be saved
     */
    public void saveSvcAccess(Values accessCfg) throws IOException
    {
        // Configuration information cannot be saved if no settings were given
        // or if the server configuration cannot be read
        if (accessCfg == null)
            return;
        // Reading fresh from disk means unsaved in-memory access changes are not included.
        Values config = _load(_configLocation);
        if (config == null)
            return;

        // Key of the listener the settings belong to
        String key = accessCfg.getNonEmptyString("key");

        // Bail if a non-existant listener is referenced.
        if ((key != null) && (getListener(key) != null))
        {
            // Access settings are specified by listener key name.
            Values access = getOrCreateAccessSection(config);
            access.put(key, accessCfg);
            _save(_configLocation, config); // Save the config file
        }
    }

    /**
     * Installs a listener in the listeners configuration file and registers
     * the listener with this manager.
     * @param listener listener to install
     *
     */
    public void bootstrapListener(ServerListenerIf listener)
    {
        try
        {
            // Read up the listeners configuration.
            Values config = _load(_configLocation);

            // Create the config if necessary
            if ( config == null )
            {
                config = new Values();
            }

            // Add the listener props via key
            Values listeners = config.getValues(LISTENER_SECTION);
            if ( listeners == null )
            {
                listeners = new Values();
            }

            // Add the listener props in the listeners section
            String listenerKey = listener.getKey();
            // The properties are written as given, with no password encoding, unlike save().
            listeners.put(listenerKey, listener.getProperties());
            config.put(LISTENER_SECTION, listeners);

            // Save the file
            _save(_configLocation, config);

            // Register the listener
            registerListener(listener);

            // Make sure this listener's access settings
            // are transferred from the server config file
            // into the port manager.
            Values listenerAccess = getSvcAccessSettings().
                getValues(listenerKey);
            // The port must exist in the port manager before its cached nodes are applied.
            PortManager.addPort(listenerKey, null, true, false);
            cacheSvcAccessForListener(listenerAccess);
        }
        catch ( Exception e )
        {
            JournalLogger.logWarning(8, 70, listener.getKey());
        }
    }

    /**
     * Add a listener factory to the manager.
     *
     * @param factory factory to register
     * @return        factory assigned with this key or null if factory was new
     * @exception       Exception   encountered while registering
     */
    public ListenerFactory registerFactory(ListenerFactory factory) throws Exception {
        String name = factory.getKey();

        if ( name == null || name.length() == 0 ) {
          throw new LocalizedException(ServerExceptionBundle.class,
                                       ServerExceptionBundle.REG_FACT_WITH_INVALID_KEY, "");

        }

        // A factory with the same key replaces the old one, which is returned.
        return _factories.put(name, factory);
    }

    /**
     * Remove a factory from this manager.
     * @param   name    key
     * @return          the removed factory, null if not found.
     */
    public ListenerFactory unregisterFactory(String name) {
    	ListenerFactory fac = null;
        if ( name != null && name.length() > 0 ) {
            fac = _factories.remove(name);
        }
        return fac;
    }

    /**
     * Retrieve factory of given key.
     * @param   name    key
     * @return          Factory of given key or null if not found.
     */
    public ListenerFactory getFactory(String name) {
        return _factories.get(name);
    }

    /**
     * Return a list of all the factories registered to this manager.
     * @return          a list of ListenerFactory or null if none
     */
    public ListenerFactory[] listFactories() {
        // No factories gives null rather than an empty array.
        if (_factories.size() == 0)
            return null;

        int size = _factories.size();
        ListenerFactory[] list = new ListenerFactory[size];

        int i = 0;
        for (Enumeration<ListenerFactory> e = _factories.elements(); e.hasMoreElements(); i++)
            list[i] = e.nextElement();

        return list;
    }

    /**
     * Registers a new Listener of the specified <i>key</i>.
     * @param listener      new listener
     * @exception           Exception if key already in use
     */
    public void registerListener(ServerListenerIf listener) throws Exception {
        String key = listener.getKey();

        if ( key == null || key.length() == 0 ) {
          throw new LocalizedException(ServerExceptionBundle.class,
                                       ServerExceptionBundle.REG_LISTENER_WITH_INVALID_KEY, "");

        }

        // Look to see if listener is diagnotic and change the System property
        Values props    = listener.getProperties();
        String lsrType = props.getString(LISTENER_TYPE_KEY);

        if ( DIAGNOSTIC_LISTENER.equals(lsrType) ) {
            // The diagnostic port property is updated and the server config saved before the key
            // conflict checks, so a rejected registration still changes it.
            updateProperty(DIAGNOSTIC_PORT_PROPERTY, String.valueOf(listener.getPort()));
        }

        // look for key conflicts
        if ( _listeners.containsKey(key) ) {
          throw new LocalizedException(ServerExceptionBundle.class,
                                       ServerExceptionBundle.LISTENER_REGED_WITH_KEY, "", key);
        }

        // See if the listener already exists, but is unbound on the port
        String existingKey;
        String lstnrClass = listener.getClass().getName();
        // These three listener classes skip the same-port check below.
        if (!("wm.server.net.EMailListener".equals(lstnrClass)) &&
            !("wm.server.net.HTTPRegularInternalListener".equals(lstnrClass)) &&
            !("com.wm.ff.net.FilePollingListener".equals(lstnrClass))) {
           // unbound check does not apply to e-mail, regular internal and file polling listeners
           if ((existingKey = unboundPortExists(props)) != null) {
              throw new LocalizedException(ServerExceptionBundle.class,
                                           ServerExceptionBundle.LISTENER_REGED_WITH_KEY, "", existingKey);
           }
        }

        // cache it
        _listeners.put(key, listener);

    // On a failed save the listener is taken out again, so the table matches the file.
    if ( !save() ) {
        // We couldn't update configuration file. Roll back.
        _listeners.remove(key);
        JournalLogger.logDebugPlus(2, 9, 70, key);
        throw new LocalizedException(ServerExceptionBundle.class,
                                     ServerExceptionBundle.FAILED_UPDATE_LISTENER_CONFIG, "");
    }
    }

    /**
     * Returns the key of a listener that is unbound to its port. Otherwise,
     * returns null.
     *
     * @param lstnrProps the listener properties being checked because the
     * listener is to be added.
     *
     * @return key of a matching existing listener, else null
     */
    private String unboundPortExists(Values lstnrProps) {
        boolean portFound = false;
        // The port is expected as an Integer; a listener with no port throws NullPointerException
        // here.
        Integer newPort = (Integer)lstnrProps.get("port");
        String bindAddress = (String)lstnrProps.get("bindAddress");

        // Go through list of listeners and see if there is a match using port and bind address
        Enumeration listKeys = _listeners.keys();
        String currentKey = null;
        while (listKeys.hasMoreElements()) {
            currentKey = (String)listKeys.nextElement();

            ServerListenerIf listener = _listeners.get(currentKey);
            Values properties = listener.getProperties();
            // Just compare port first
            if ( !newPort.equals(properties.get("port")) ) {
                continue;
            }

            // Same port: a conflict if either listener has no bind address
            String currPortBindAddress = (String)properties.get("bindAddress");
            // Two listeners on one port with distinct bind addresses may coexist, but the bind
            // addresses themselves are never compared.
            if (bindAddress == null || currPortBindAddress == null) {
                // Return at first occurence
                portFound = true;
                break;
            }
        }

        // If we didn't find a matching port, return null
        return portFound ? currentKey : null;
    }

    /*
     * Unregisters the specified Listener from this manager.
     *
     * @param   listener      listener to remove
     * @exception           Exception   encountered while unregistering
     * @return              true if unregistered, false otherwise.
     * @see                 #unregisterListener(String)
     */
    public boolean unregisterListener(ServerListenerIf listener) throws Exception {
        return unregisterListener(listener.getKey());
    }

    /**
     * Attempt to save any configuration changes to disk using the
     * server's own save routine (which knows how to do the writes
     * safely).
     */
    public static void saveConfiguration() {
        // IOException is dropped, so callers cannot tell whether the config was saved.
        try
        {
            Server.saveConfiguration();
        }
        catch (IOException ioe)
        {
            // Ignore
        }
    }

    /**
     * Update a property from the System properties and save the
     * server configuration.
     *
     * @param key       property key
     * @param value     value
     */
    public static void updateProperty(String key, String value) {
        System.setProperty(key, value);
        saveConfiguration();
    }

    /**
     * Remove a property from the System properties and save the
     * server configuration.
     *
     * @param key       property key
     */
    public static void removeProperty(String key) {
        System.clearProperty(key);
        saveConfiguration();
    }

    /**
     * Removes the specified ServerListener.
     * @param  key          key
     * @exception           Exception encountered while unregistering
     * @return              true if unregistered, false otherwise.
     */
    public boolean unregisterListener(String key) throws Exception {
        if ( key == null || key.length() == 0 ) {
            return false;
        }

        ServerListenerIf listener = _listeners.remove(key);
        if ( listener == null ) {
            return false;
        }

        // Look to see if removed listener is diagnotic and change the System property
        Values props    = listener.getProperties();
        String lsrType = props.getString(LISTENER_TYPE_KEY);

        // If the listener is a diagnostic one, remove this property
        if ( DIAGNOSTIC_LISTENER.equals(lsrType) ) {
            removeProperty(DIAGNOSTIC_PORT_PROPERTY);
        }

        boolean needSave = true;
        // With the last listener gone the whole file is deleted instead of rewritten; a failed
        // delete falls back to removing the entry.
        if (_listeners.size() == 0 && _configLocation.exists()) {
            // Last listener has been removed, so there is no reason to have a
            // config file for listeners
            try {
                needSave = !_configLocation.delete();
            }
            catch (Exception e) {
                // unable to delete listeners config file
                needSave = true;
            }
        }

        if (needSave) {
            // Now update configuration file
            if (!deleteFromConfigFile(key)) {
                // We couldn't update configuration file. Roll back.
                _listeners.put(key, listener);
                JournalLogger.logDebugPlus(1, 10, 70, key);
                throw new LocalizedException(ServerExceptionBundle.class,
                                             ServerExceptionBundle.COULD_NOT_UPDATE_CONFIG, "");
            }
            else {
                // the listener and its access values are deleted from the file
                // The listener and its access values must also be removed
                // from the PortManager.
                PortManager.deletePort(key, false);
            }
        }
        else {
            // Config file will be removed, so no longer need access for ports
            PortManager.deletePort(key, false);
        }   
        return true;
    }

    /**
     * Retrieve listener of given key.
     *
     * @param key Listener key
     * @return  listener of given key or null if not found.
     */
    public ServerListenerIf getListener(String key) {
        if ( key == null || key.length() == 0 ) {
            return null;
        }

        return _listeners.get(key);
    }

    /**
     * Return a list of all the listeners registered to this manager.
     * @return          the list of listeners or null
     */
    public ServerListenerIf[] listListeners() {
        // An empty table gives null, not an empty array.
        if (_listeners.size() == 0)
            return null;

        ServerListenerIf[] list;
        // Holding the lock keeps the size read and the copy consistent with each other.
        synchronized(_listeners)
        {
            int size = _listeners.size();
            list = new ServerListenerIf[size];

            int i = 0;
            for (Enumeration<ServerListenerIf> e = _listeners.elements(); e.hasMoreElements(); i++)
            {
                list[i] = e.nextElement();
            }
        }
        return list;
    }

    /**
     * Start all registered listeners.
     */
    public void startListeners() {
        if (_listeners.size() == 0) {
            return;
        }

        JournalLogger.logDebugPlus(3, 11, 70, _name);

        Enumeration<ServerListenerIf> e = _listeners.elements();

        while (e.hasMoreElements()) {
            ServerListenerIf listener = e.nextElement();

            // Regular internal, reverse invoke and internal reverse invoke
            // listeners are disabled without the reverse gateway license
            if ((!(KeyInfo.getISComponentInfo().isReverseGatewayLicensed())) &&
                (listener instanceof HTTPServerListenerIf) &&
                ((((HTTPServerListenerIf)listener).isRegularInternalListener())  ||
                 (((HTTPServerListenerIf)listener).isReverseInvokeInternalListener()) ||
                 (((HTTPServerListenerIf)listener).isReverseInvokeListener()))) {
                listener.setEnabled(false);
            }

            startListener(listener);
        }
    }

    /**
     * Start a listener.
     * @param   listener        listener
     */
    public void startListener(ServerListenerIf listener) {
        try {
            if ( listener.isEnabled() ) {
                listener.startListening();
                // Any protocol whose name contains "http", including https, marks the server as
                // having listeners available.
                if (listener.getProtocol().toLowerCase().indexOf("http") != -1) {
                    Server.setListenersAvailable(true);
                }
            }
            else {
                JournalLogger.logDebugPlus(2, 12, 70, listener.getKey());
            }
        }
        catch ( ServerListenerException sle ) {
            JournalLogger.logWarning(13, 70, listener.getKey(), sle.getMessage());
        }
    }

    /**
     * Stop all registered listeners.
     */
    public void stopListeners() {
        if (_listeners.size() == 0) {
            return;
        }

        Enumeration<ServerListenerIf> e = _listeners.elements();

        while (e.hasMoreElements()) {
            ServerListenerIf listener = e.nextElement();

            // stop this listener regardless of its enabled flag since we
            // should stop it even when it is disabled
            stopListener(listener);
        }
    }

    /**
     * Stop a listener.
     * @param   listener        listener
     */
    public void stopListener(ServerListenerIf listener) {
        try {
            // Stop failures are ignored so that one listener cannot prevent the others from
            // stopping.
            listener.stopListening();
        }
        catch ( ServerListenerException sle ) {
            // Ignore
        }
    }

    /**
     * Decode a password from a store. Decoding involves two steps:
     *
     * <ul>
     * <li>Use the handle inside the values to retrieve actual stored password.
     * <li>Put the plain password back into values.
     * </ul>
     *
     * @param   values        incoming Values
     */
    private static void decodePassword(Values values) {
        String password = values.getString(PASSWORD);
        String handle   = values.getString(HANDLE);

        // With no handle, a password stored in the old format is converted to clear text through
        // Password.
        if ( handle == null ) {
            // Old password style
            if ( password != null ) {
                // If the password exists with old style, take it out
                values.remove(PASSWORD);
                com.wm.util.Password pwd = new com.wm.util.Password(null);
                pwd.setPasswd(password);
                password = pwd.getClearPasswd();
            }
        }
        else {
            // Retrieve the stored password for the handle; may be null

            WmSecureString secPw                  = null;

            try {
                secPw = OutboundPasswordManager.retrievePassword(handle);
                if (secPw != null) {
                    // When the store has no entry for the handle, any existing password value is
                    // left untouched.
                    password = secPw.toString();
                }
            } catch (PasswordManagerException pme) {
                Server.logError(pme.getMessage(),"Listener Manager unable to retrieve password for " + handle);
            } 
        }

        if ( password != null ) {
            values.put(PASSWORD, password);
        }
    }

    /**
     * Encode a password intended for a store. Encoding involves two step:
     *
     * <ul>
     * <li>Store the password under the handle inside the values,
     *     creating the handle if needed.
     * <li>Remove the password from the values.  Replace with a handle.
     * </ul>
     *
     * @param   values        incoming Values
     */
    private static void encodePassword(Values values) {
        if (values.containsKey(PASSWORD)) {
            // There's a password, so encode it
            String clr_pwd = values.getString(PASSWORD);
            // The clear password is always removed first, even when storing under the handle fails
            // afterwards.
            values.remove(PASSWORD);

            if (clr_pwd == null) { 
                return ;
            }

            // Get the handle, if it has not been defined yet, create it
            String handle = null;
            if (values.containsKey(HANDLE)) {
                handle = values.getString(HANDLE);
            } else {
                // A new handle is HANDLE_PREFIX plus the listener key, so it changes if the key
                // does.
                handle = extractHandle(values);
                values.put(HANDLE, handle);
            }

            WmSecureString secPw = new WmSecureString(clr_pwd);

            // Store the SecureString in the password store
            try {
                OutboundPasswordManager.storePassword(handle, secPw);
            } catch (PasswordManagerException pme) {
                Server.logError(pme.getMessage(),"Listener Manager unable to store password for " + handle);
            } 
        }
    }

    /**
     * Convert the input key into a handle used as the look up key
     * to retrieve the password from the persistent storage.
     *
     * @param inKey input key (typically the Listener.key)
     * @return key (or handle) to lookup object
     */
    public static String keyToHandle(String inKey) {
        // For example, key "HTTPListener@5555" gives "wm.is.admin.listenMgr.HTTPListener@5555".
        return Strings.cat(HANDLE_PREFIX, inKey);
    }


    /**
     * Retrieve and convert the handle used as the look up key 
     * for the password from the persistent storage using the 
     * information from the input Values.
     *
     * @param values input Values containing information to retrieve the key (or handle)
     * @return key (or handle) to lookup object
     */
    private static String extractHandle(Values values) {
        return keyToHandle(values.getString("key"));
    }


    /**
     * Print a debugging message.
     *
     * @param   msg     message
     */
    private static void debug(String msg) {
        System.err.println("<ListenerManager>: "+msg);
    }
}


/* class ListenerManager */
