package com.wm.app.b2b.server;

import COM.activesw.api.client.InProcessBroker;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.JoinManager;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.jdbc.InternalDB;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Test support for the messaging tests: the parts of a started server that publishing, triggers
 * and JMS use (server home, outbound passwords, users and ACLs, statistics, thread pool, the
 * internal database, the running flag the trigger threads wait for), Java services of test
 * classes in the namespace, publishable document types, the dispatcher with a message broker
 * (started behind its PubSub licence check, as no key is shipped) and the JMS subsystem with the JNDI aliases "local" and
 * "localXA" on the embedded provider.
 */
public class MsgServer {

    /** The JNDI URL of the embedded provider (in this JVM, not persistent). */
    public static final String PROVIDER_URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    /** The message broker the dispatcher is configured with (in this JVM). */
    public static final String BROKER_HOST = "localhost:6849";
    public static final String BROKER_NAME = "Broker #1";

    private static File home;
    private static boolean dispatcher;
    private static boolean jms;

    /** Makes the server parts ready (once) and points the server at the test home again. */
    public static synchronized void start() throws Exception {
        if (home == null) {
            home = new File("msg-home").getAbsoluteFile();
            delete(home);
            Server.setResources(new Resources(home, true));
            File conf = Server.getConfDir();
            new File(conf, "security/passman").mkdirs();
            AuthHome.copy(new File("../../home/config/configPassman.cnf"), new File(conf, "configPassman.cnf"));
            AuthHome.copy(new File("../../home/config/security/passman/scPassMan.config.xml"),
                          new File(conf, "security/passman/scPassMan.config.xml"));
            AuthHome.copy(new File("../../home/config/is_jaas.cnf"), new File(conf, "is_jaas.cnf"));
            OutboundPasswordAdministrator.initWithAbsolutePathnames(conf);
            ThreadManager.init();
            Statistics.init();
            InternalDB.init();
            gRunningForTriggers();
        }
        Server.setResources(new Resources(home, true));
        UserManager.init();
        ACLManager.terminate();
        ACLManager.init(true);
        new InvokeState();
    }

    /** Trigger consumers wait for the server to be running before they take messages. */
    private static void gRunningForTriggers() {
        Server.gRunning = true;
    }

    /**
     * Starts the dispatcher with the in-process message broker configured in dispatch.cnf. No key
     * is shipped and DispatchFacade.init/start return at once without a PubSub licence, so the test
     * begins behind that check: it runs the steps init and start run after it, in their order.
     */
    public static synchronized void startDispatcher() throws Exception {
        start();
        if (dispatcher)
            return;
        InProcessBroker.start(BROKER_HOST, BROKER_NAME);
        // DispatchFacade.init(null), behind its licence check
        Configurator.init(new File(Server.getConfDir(), "dispatch.cnf").getPath());
        Configurator.setBrokerSettings(IDataFactory.create(new Object[][] {{"brokerHost", BROKER_HOST},
            {"brokerName", BROKER_NAME}, {"clientGroup", "IntegrationServer"}, {"clientPrefix", "IS"}, {"clientAuth", "none"}}));
        MigrationPersistenceManager.migrate();
        IDispatcherManager dm = DispatcherManager.create(Configurator.isExactlyOnceSupported() ? "EXACTLY_ONCE" : "DEFAULT");
        facadeField("_dm").set(null, dm);
        TriggerManager.init();
        JoinManager.init();
        dm.getOutboundDispatcher().init();
        // DispatchFacade.start(), behind its licence check
        TriggerManager.start();
        dm.getOutboundDispatcher().start();
        PersistenceManager.startAll();
        CommsFactory.start();
        facadeField("_initialized").set(null, Boolean.TRUE);
        dispatcher = true;
    }

    private static Field facadeField(String name) throws Exception {
        Field f = DispatchFacade.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts the JMS subsystem and makes the JNDI aliases "local" and "localXA" on the embedded provider. */
    public static synchronized RuntimeConfiguration startJMS() throws Exception {
        start();
        if (!jms) {
            JNDIConfigurationManager.getInstance().setJNDIConfiguration("local", jndi(false));
            JNDIConfigurationManager.getInstance().setJNDIConfiguration("localXA", jndi(true));
            JMSSubsystem.getInstance().statup();
            jms = true;
        }
        return JMSSubsystem.getInstance().getRuntimeConfiguration();
    }

    /** The JNDI settings of the embedded provider, with XA connection factories or plain ones. */
    private static Properties jndi(boolean xa) {
        Properties p = new Properties();
        p.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        p.setProperty("java.naming.provider.url", PROVIDER_URL);
        p.setProperty("connectionFactoryNames", "local_cf");
        p.setProperty("xa", String.valueOf(xa));
        String[] queues = {"orders", "requests", "work", "txLocal", "txXA", "txInDoubt"};
        for (int i = 0; i < queues.length; i++)
            p.setProperty("queue." + queues[i], queues[i]);
        return p;
    }

    /**
     * Makes and enables a JMS connection alias on the JNDI alias "local" (transaction type 0 none,
     * 1 local), or "localXA" for XA transactions (2).
     */
    public static void jmsAlias(String name, int transactionType) throws Exception {
        RuntimeConfiguration rc = startJMS();
        if (transactionType == 2 && !PackageManager.isEnabled("WmART")) {
            // XA aliases need the adapter runtime package enabled (the transaction manager it
            // offers is the server's own here); an enabled package of that name stands for it
            Package art = new Package("WmART");
            PackageState state = new PackageState(art);
            state.setEnabled(true);
            art.setState(state);
            Namespace.current().addPackage(art);
        }
        if (!rc.doesConnectionAliasExist(name)) {
            IData al = IDataFactory.create(new Object[][] {
                {"aliasName", name}, {"transactionType", String.valueOf(transactionType)},
                {"clientID", "client_" + name}, {"jndi_jndiAliasName", transactionType == 2 ? "localXA" : "local"},
                {"jndi_connectionFactoryLookupName", "local_cf"}, {"enabled", "false"}});
            rc.createConnectionAlias(0, al);
        }
        rc.enableConnectionAlias(name);
    }

    /** Puts the Java service name (folder:method) in the namespace: static method of the class. */
    public static void service(String name, Class c, String method) {
        Values nd = new Values();
        Values jd = new Values();
        jd.put("class", c.getName());
        jd.put("method", method);
        nd.put("java_data", jd);
        Namespace.current().putNode(new JavaService(null, NSName.create(name), nd));
    }

    /** Puts a publishable document type in the namespace. */
    public static void documentType(String name) {
        NSRecord r = new NSRecord(Namespace.current(), name, 0);
        r.setNSName(NSName.create(name));
        r.setEventDescription(EventDescription.create(Name.create("wm::is::" + name.replace('.', ':').replace(":", "::")), 0, 0));
        Namespace.current().putNode(r);
    }

    static void delete(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) delete(kids[i]);
        f.delete();
    }
}
