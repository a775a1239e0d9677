/*
 * Drives the solution assembler end to end in two ways. The first test exports one package from a
 * copied server home, reads its ACDL back with CompositeConfig, cuts a partial contribution
 * holding one asset, and deploys that through DeployerProcessor inside this JVM. The second test
 * runs separate JVMs: main configures a source server, the assembler exports that configuration,
 * and main deploys it into a fresh home whose running server is then queried over HTTP. The
 * private helpers build those processes, poll their console.log files, and decode the server's XML
 * replies.
 */
package com.wm.app.b2b.server.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Files;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A package exported by the solution assembler (its zip and ACDL in the file repository) reads back
 * and deploys through the deployer processor, as the server runs it for an administrator.
 */
public class SolutionAssemblerTest {

    @Test
    public void exportedPackageReadsBackAndDeploys() throws Exception {
        // The home is wiped and rebuilt on every run, so files left by an earlier run cannot reach
        // the export. The test's own assets are copied second, on top of the shared home/.
        File home = new File("assembler-home").getAbsoluteFile();
        Files.rmrf(home);
        Files.copy(new File("../../home").getAbsoluteFile(), home, true);
        Files.copy(new File(getClass().getResource("/assets/home").toURI()), home, true);
        File repo = new File("assembler-repo").getAbsoluteFile();
        // These properties are set before export() is called, so the assembler sees this home,
        // only the Orders package, a design export and this repository.
        System.setProperty("watt.server.homeDir", home.getPath());
        // a server directory (packages/ under it), not a source tree of packages
        System.setProperty("IS.useRootDir", "false");
        System.setProperty("watt.server.deployer.packages", "Orders");
        System.setProperty("watt.server.deployer.exportType", "design");
        System.setProperty("watt.server.deployer.outputDir", repo.getPath());

        // Only messages of type ERROR fail the test, and the failing message's text becomes the
        // assertion message; other message types pass.
        List<AcdlReportMessage> messages = SolutionAssembler.export();
        for (AcdlReportMessage m : messages) {
            assertTrue(m.toString(), m.getType() != AcdlReportMessage.MessageType.ERROR);
        }

        // The export is expected under repo/Default, with the ACDL and zip named after the
        // package, and the zip must not be empty.
        File acdl = new File(repo, "Default/Orders.acdl");
        File zip = new File(repo, "Default/Orders.zip");
        assertTrue(zip.length() > 0);
        CompositeConfig composite = new CompositeConfig(acdl);
        assertEquals("Orders", composite.getName());
        assertEquals("ispackage", composite.getImplementationType());
        assertNotNull(composite.getComponent("orders:total"));
        assertNotNull(composite.getComponent("orders:Order"));

        // Only orders:total is selected. The partial ACDL written into out should therefore keep
        // that asset and drop orders:Order, which the assertions after the call check.
        List<String> assets = new ArrayList<String>();
        assets.add("orders:total");
        File out = new File("assembler-partial").getAbsoluteFile();
        // The zip stream is closed in finally, so the file is released even when the call throws.
        FileInputStream in = new FileInputStream(zip);
        try {
            messages = new DeployerProcessor().createPartialContribution(DeployerUtils.getWorkDir().getPath(),
                    DeployerUtils.getWorkDir().getPath(), assets, in, composite, out);
        } finally {
            in.close();
        }
        assertTrue(messages.toString(), messages.isEmpty());
        CompositeConfig partial = new CompositeConfig(new File(out, "Orders.acdl"));
        assertNotNull(partial.getComponent("orders:total"));
        assertEquals(null, partial.getComponent("orders:Order"));

        // the deployers ask the server's wm.server services what it has
        Statistics.init();
        // The deploy runs with a fresh invoke state whose current user is Administrator. The state
        // is cleared in finally, so later code on this thread does not keep that user.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        in = new FileInputStream(new File(out, "Orders.zip"));
        try {
            // The deploy gets the partial contribution's zip and ACDL, not the full export.
            messages = new DeployerProcessor().deploy(DeployerUtils.getWorkDir().getPath(), in, partial);
        } finally {
            in.close();
            InvokeState.setCurrentState(null);
        }
        for (AcdlReportMessage m : messages) {
            assertTrue(m.toString(), m.getType() != AcdlReportMessage.MessageType.ERROR);
        }
    }

    /**
     * A server's configuration, exported with exportType=all as the assembler's main runs (once
     * before that server has ever run, then after), arrives
     * in a fresh running copy of home/ deployed there as Administrator (main below): its user,
     * group, ACL, JNDI and JMS aliases, port with its access and host rules, scheduled task and
     * extended setting, read back through that server.
     */
    @Test
    public void exportedConfigurationArrives() throws Exception {
        // ports[0] and ports[1] are the primary and diagnostic ports. Both servers use them, but
        // not at once, because the source process exits before the target starts. ports[2] is the
        // listener the source creates, which the deployment has to open on the target.
        String[] ports = {String.valueOf(freePort()), String.valueOf(freePort()), String.valueOf(freePort())};
        File source = home("config-source");
        File repo = new File("config-repo").getAbsoluteFile();
        // before the server has ever run (no database, no server.cnf): nothing fails, no tasks
        Process p = java(source, "-Dwatt.server.homeDir=.", "-DIS.useRootDir=false", "-Dwatt.server.deployer.exportType=all",
            "-Dwatt.server.deployer.outputDir=" + repo, SolutionAssembler.class.getName());
        // waitFor returns false on timeout, which fails the test. The report is read from
        // console.log because java() sends all process output there.
        assertTrue(p.waitFor(180, TimeUnit.SECONDS));
        String report = read(new File(source, "console.log"));
        assertTrue(report, report.contains("SUCCESS [isjndialias") && !report.contains("ERROR"));

        // An exit value of 0 comes from System.exit(0) at the end of main's source branch, after
        // the configuration has been saved.
        p = java(source, SolutionAssemblerTest.class.getName(), "source", ports[0], ports[1], ports[2]);
        assertTrue(read(new File(source, "console.log")), p.waitFor(180, TimeUnit.SECONDS) && p.exitValue() == 0);

        // The repository is emptied, so the second export is the only thing in it.
        Files.rmrf(repo);
        p = java(source, "-Dwatt.server.homeDir=.", "-DIS.useRootDir=false", "-Dwatt.server.deployer.exportType=all",
            "-Dwatt.server.deployer.outputDir=" + repo, SolutionAssembler.class.getName());
        assertTrue(p.waitFor(180, TimeUnit.SECONDS));
        report = read(new File(source, "console.log"));
        // This export, after the source server has run, must report users and exactly one task.
        assertTrue(report, report.contains("isuser") && report.contains("1 istask") && !report.contains("ERROR"));

        // The target runs main's deploy branch, which keeps running. The test waits until
        // "deployed" appears in its log.
        File target = home("config-target");
        p = java(target, SolutionAssemblerTest.class.getName(), "deploy", ports[0], ports[1], repo.getPath());
        try {
            String log = waitFor(new File(target, "console.log"), "deployed");
            // Only the log from "Deploying" onward is searched for ERROR, so lines written while
            // the server starts up do not count.
            assertTrue(log, !log.substring(log.indexOf("Deploying")).contains("ERROR"));
            String base = "http://127.0.0.1:" + ports[0] + "/invoke/";

            IData users = get(base + "wm.server.access:userList", "Administrator:manage");
            IData buyer = find(IDataUtil.getIDataArray(users.getCursor(), "users"), "name", "buyer");
            assertTrue(Arrays.asList(IDataUtil.getStringArray(buyer.getCursor(), "groups")).contains("Buyers"));
            // A page fetched as buyer with the source's password must return 200. That shows the
            // password arrived, not just the user name.
            assertEquals("the password arrived", 200, status(base.replace("invoke/", "Example/index.html"), "buyer:orders1"));
            String acls = read(new File(target, "config/acls.cnf"));
            // The regex needs "Purchasing", then "allow", then a tag end with no slash in between,
            // then a value local/Buyers. In other words, Buyers must sit in Purchasing's allow
            // list.
            assertTrue(acls, acls.matches("(?s).*\"Purchasing\".*?\"allow\"[^/]*>\\s*<value name=\"local/Buyers\".*"));

            IData jndi = find(IDataUtil.getIDataArray(get(base + "wm.server.jndi:getJNDIAliasData",
                "Administrator:manage").getCursor(), "aliasDataAry"), "aliasName", "orders");
            assertEquals("vm://orders?broker.persistent=false", IDataUtil.getString(jndi.getCursor(), "providerURL"));
            IData jms = find(IDataUtil.getIDataArray(get(base + "wm.server.jms:getConnectionAliasReport",
                "Administrator:manage").getCursor(), "aliasDataList"), "aliasName", "ordersJMS");
            assertEquals("orders", IDataUtil.getString(jms.getCursor(), "jndi_jndiAliasName"));

            IData task = find(IDataUtil.getIDataArray(get(base + "wm.server.schedule:getUserTaskList",
                "Administrator:manage").getCursor(), "tasks"), "name", "wm.server.query:getSettings");
            // 3600000 ms is the one-hour interval given to addRepeatingTask in main. The task's
            // custom data must name buyer as the user it runs as.
            assertEquals("3600000", IDataUtil.getString(task.getCursor(), "interval"));
            assertEquals("buyer", IDataUtil.getString(IDataUtil.getIData(task.getCursor(), "custom").getCursor(), "runAsUser"));

            IData settings = IDataUtil.getIData(get(base + "wm.server.query:getSettings", "Administrator:manage").getCursor(), "settings");
            assertEquals("north", IDataUtil.getString(settings.getCursor(), "watt.orders.region"));
            assertTrue(IDataUtil.getString(settings.getCursor(), "watt.server.extendedSettingsList").contains("watt.orders.region"));

            // The listener key HTTPListener@<port> names the port the source created. Its factory
            // and host list must arrive unchanged.
            IData port = get(base + "wm.server.net.listeners:getListener?pkg=WmRoot&listenerKey=HTTPListener@" + ports[2],
                "Administrator:manage");
            assertEquals("webMethods/HTTP", IDataUtil.getString(port.getCursor(), "factoryKey"));
            assertEquals("*.invalid", IDataUtil.getString(port.getCursor(), "hostList"));
            // the port's access rule: only wm.server.query through it
            String other = "http://127.0.0.1:" + ports[2] + "/invoke/";
            // The same userList call that returned 200 on ports[0] must get 403 on this port,
            // because the port's access rule excludes everything except wm.server.query.
            assertEquals(200, status(other + "wm.server.query:getSettings", "Administrator:manage"));
            assertEquals(403, status(other + "wm.server.access:userList", "Administrator:manage"));
        } finally {
            // The target server is destroyed and the test waits up to 60 s for it to end, so its
            // ports and files are released. A timeout fails the test.
            p.destroy();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        }
    }

    /**
     * Runs the server of the working directory's home (primary and diagnostic ports as given) and,
     * once it runs, either gives it a configuration of its own and ends ("source"; the port of its
     * access rule as given), or deploys the configuration of the repository given as Administrator
     * and keeps running ("deploy").
     */
    public static void main(final String[] args) throws Exception {
        // Main.main runs on its own thread, so this thread can poll Server.isRunning and then act
        // on the running server.
        new Thread("main server") {
            public void run() {
                Main.main(new String[] {"-port", args[1], "-diagnosticPort", args[2]});
            }
        }.start();
        // This loop polls every 100 ms with no limit. The test's 180 s process wait is what bounds
        // it.
        while (!Server.isRunning()) {
            Thread.sleep(100);
        }
        if ("source".equals(args[0])) {
            // Each piece of configuration is saved through its own manager here: users and groups,
            // ACLs, JNDI, JMS, listeners, and the schedule. The extended settings are saved by
            // Server.saveConfiguration below.
            Group buyers = UserManager.addGroup("Buyers");
            User buyer = UserManager.addUser("buyer");
            buyer.setPassword("orders1");
            buyer.add(buyers);
            UserManager.save();
            // The test later expects Buyers to appear as an allowed group under this ACL.
            ACLManager.addGroup(new ACLGroup("Purchasing", new Group[] {buyers}, null));
            ACLManager.save();
            Properties jndi = new Properties();
            jndi.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            jndi.setProperty("java.naming.provider.url", "vm://orders?broker.persistent=false");
            JNDIConfigurationManager.getInstance().setJNDIConfiguration("orders", jndi);
            // The JMS alias refers to the JNDI alias "orders" created just above and is created
            // with enabled set to false.
            JMSSubsystem.getInstance().getRuntimeConfiguration().createConnectionAlias(0, IDataFactory.create(new Object[][] {
                {"aliasName", "ordersJMS"}, {"clientID", "ORDERS"}, {"transactionType", "0"}, {"enabled", "false"},
                {"jndi_jndiAliasName", "orders"}, {"jndi_connectionFactoryLookupName", "ConnectionFactory"}}));
            Values props = new Values(new Object[][] {{"port", args[3]}, {"pkg", "WmRoot"}, {"enabled", "true"},
                {"hostAccessMode", "include"}, {"hostList", "*.invalid"}});
            ServerListenerIf l = ListenerAdmin.getFactory(ListenerAdmin.HTTP_FACTORY).createListener(props);
            ListenerAdmin.registerListener(l, "WmRoot");
            StringSet nodes = new StringSet();
            nodes.add("wm.server.query");
            // With default set to exclude and wm.server.query as the only node, this port lets
            // only services under wm.server.query through.
            ListenerAdmin.getManagerByListener(l.getKey()).saveSvcAccess(new Values(new Object[][] {
                {"key", l.getKey()}, {"default", "exclude"}, {"nodes", nodes}}));
            // The 3600000L interval is the value the test reads back, and "buyer" is the user the
            // test expects in the task's runAsUser.
            ScheduleManager.addRepeatingTask("orders report", "wm.server.query:getSettings", "$any", "buyer", 0L, 0,
                3600000L, false, System.currentTimeMillis() + 3600000L, 0L, null, false, null, false);
            Config.setProperty("watt.orders.region", "north");
            Config.setProperty("watt.server.extendedSettingsList", "watt.orders.region");
            Server.saveConfiguration();
            // Exiting also stops the server thread, so the source process ends with code 0 once
            // its configuration is written.
            System.exit(0);
        }
        // The export writes the configuration as isconfiguration.zip and isconfiguration.acdl
        // under the repository's Default folder.
        File repo = new File(args[3], "Default");
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        InputStream in = new FileInputStream(new File(repo, "isconfiguration.zip"));
        // "Deploying" and "deployed" are the markers the test looks for. Each report message is
        // printed between them, so any ERROR falls inside the part of the log the test checks.
        System.out.println("Deploying");
        for (AcdlReportMessage m : new DeployerProcessor().deploy(DeployerUtils.getWorkDir().getPath(), in,
                new CompositeConfig(new File(repo, "isconfiguration.acdl")))) {
            System.out.println(m);
        }
        // When main returns, the server thread keeps running, so the process keeps serving until
        // the test destroys it.
        in.close();
        System.out.println("deployed");
    }

    /** A copy of home/ in the working directory. */
    private static File home(String name) throws Exception {
        File home = new File(name).getAbsoluteFile();
        Files.rmrf(home);
        Files.copy(new File("../../home").getAbsoluteFile(), home, true);
        return home;
    }

    /** Java with the build's class path (and the tests') in the directory, its output in console.log there. */
    private static Process java(File dir, String... args) throws Exception {
        String cp = new File("../classes").getAbsolutePath() + File.pathSeparator + new File("../test-classes").getAbsolutePath()
            + File.pathSeparator + new File("../lib").getAbsolutePath() + File.separator + "*";
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp));
        cmd.addAll(Arrays.asList(args));
        // stdout and stderr are merged into console.log in dir. Redirecting to a file truncates
        // it, so each read shows only the latest process in that directory.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.log")).start();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the operating system choose a free port, which is then released for
        // the servers to use.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private static String read(File f) throws Exception {
        // A missing file reads as "", so polling can start before the process has created its log.
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    private static String waitFor(File log, String text) throws Exception {
        // The log is polled up to 720 times every 250 ms, about 180 s in all. The final assertion
        // shows the whole log on failure.
        for (int i = 0; i < 720 && !read(log).contains(text); i++) {
            Thread.sleep(250);
        }
        assertTrue(read(log), read(log).contains(text));
        return read(log);
    }

    private static HttpURLConnection open(String url, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Basic authentication encodes "user:password" in Base64. Accept: text/xml makes the
        // invoke reply XML that IDataXMLCoder can decode.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
        c.setRequestProperty("Accept", "text/xml");
        return c;
    }

    private static int status(String url, String user) throws Exception {
        // getResponseCode returns codes such as 403 without throwing, so status can check refused
        // calls.
        return open(url, user).getResponseCode();
    }

    private static IData get(String url, String user) throws Exception {
        HttpURLConnection c = open(url, user);
        // The call must return 200 before the body is decoded, with the URL as the assertion
        // message.
        assertEquals(url, 200, c.getResponseCode());
        return new IDataXMLCoder().decode(c.getInputStream());
    }

    /** The entry whose key has the value. */
    private static IData find(IData[] list, String key, String value) {
        // A null list is searched like an empty one. The AssertionError names the value that was
        // not found and lists the entries.
        for (int i = 0; list != null && i < list.length; i++) {
            if (value.equals(IDataUtil.getString(list[i].getCursor(), key))) {
                return list[i];
            }
        }
        throw new AssertionError(value + " not in " + Arrays.toString(list));
    }
}
