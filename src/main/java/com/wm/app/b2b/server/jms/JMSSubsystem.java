/*
 * Holds the process-wide JMS state. One lazily created instance owns the runtime configuration,
 * the trigger configuration and the client-side queue factory and admin. Creating the instance
 * sets JVM system properties for the JMS client before any connection is made. statup must then
 * run to build the runtime and trigger configuration and to register a resource resolver, and
 * shutdown tears the runtime configuration and queue factory down. Other code reaches all of this
 * through getInstance and the accessors.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueAdmin;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueFactory;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;

public class JMSSubsystem {
	
	// instance 
    private static JMSSubsystem _singleton;

    // attributes
    private RuntimeConfiguration _runtimeConfiguration;
    private JMSTriggerConfiguration _jmsTriggerConfiguration;
    private ClientSideQueueFactory _csqFactory;
    private ClientSideQueueAdmin _csqAdmin;

    /**
     * Read once when the class loads, with true passed as the default, so client ID sharing is
     * forced on unless the server property turns it off.
     */
    private final static boolean WMJMS_CLIENT_ID_SHARING = Config.getBooleanProperty(true, "watt.server.jms.trigger.wmjms.clientIDSharing");
    /**
     * Null when the JVM property is unset, and then the constructor leaves client logging alone.
     */
    private final static String WMJMS_CLIENT_LOGGING_LEVEL = System.getProperty("watt.server.jms.wmjmsclient.log.level");

    // constructor
    private JMSSubsystem() {
        // initialize the client side queue support
        try {
            _csqFactory = new ClientSideQueueFactory();
            _csqAdmin = new ClientSideQueueAdmin();
        }
        catch (Exception ex) {
            // A failure is logged, not thrown. _csqFactory, and possibly _csqAdmin, stay null, so
            // shutdown checks the factory for null and the accessors may return null.
            JournalLogger.logCritical(19, 134, ex);
        }
        // turn on enhanced exception listener
        // this is used to detect failure of the client
        System.setProperty("activateExceptionListener", "true");
        // override wmjms jmsservice.xml client ID sharing
        // - force to enable client ID sharing
        if (WMJMS_CLIENT_ID_SHARING) {
            System.setProperty("com.talrero.jms.clientIDSharing", "true");
        }
        // check if client logging level is set
        // - if so, direct the wmjms client log into the server log directory
        if (WMJMS_CLIENT_LOGGING_LEVEL != null) {
            File f = Server.getLogDir();
            // Both the level and the file property are set only when the log directory exists and
            // is writable. For example, level "debug" becomes "DEBUG", with wmjms.log in that
            // directory.
            if (f != null && f.isDirectory() && f.canWrite()) {
                File log = new File(f, "wmjms.log");
                System.setProperty("com.talrero.jms.log.level", WMJMS_CLIENT_LOGGING_LEVEL.toUpperCase());
                System.setProperty("com.talrero.jms.log.filename", log.toString());
            }
        }
    }

    // factories
    public static synchronized JMSSubsystem getInstance() {
        // Synchronized, so concurrent first calls build one instance and set the system properties
        // only once.
        if (_singleton == null) {
            _singleton = new JMSSubsystem();
        }
        return _singleton;
    }

    public static IData[] getAliasesData(File rootDir)
    {
        ConfigurationIO configurationIO = new ConfigurationIO(rootDir);
        return configurationIO.getAliasesData();
    }


    // startup and shutdown
    public void statup() {
        // create new Runtime Configuration
        _runtimeConfiguration = new RuntimeConfiguration();
        _jmsTriggerConfiguration = new JMSTriggerConfiguration(this);
        JMSResourceResolver.registerMe();	    
    }

    public void shutdown() {
        // _runtimeConfiguration is assigned only in statup. Shutdown, getRuntimeConfiguration and
        // JMSResourceResolver.resolve all need statup to have run first.
        _runtimeConfiguration.shutdown();
        if (_csqFactory != null)  _csqFactory.shtdown();
        JournalLogger.logInfo(1, 134);
    }

    // accessors
    public RuntimeConfiguration getRuntimeConfiguration() {
        return _runtimeConfiguration;
    }

    public ClientSideQueueFactory getClientSideQueueFactory() {
        return _csqFactory;
    }

    public ClientSideQueueAdmin getClientSideQueueAdmin() {
        return _csqAdmin;
    }

    public JMSTriggerConfiguration getJMSTriggerConfiguration() {
        return _jmsTriggerConfiguration;
    }
}
