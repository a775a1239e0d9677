package com.wm.app.b2b.server.migrate.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.migrate.MigratedServer;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorContainer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * An old (7.1) server directory made as test data is migrated into a copy of the new home with
 * the answers of an import file, the way the command line driver's silent run does; the new
 * server then starts from it.
 */
public class MigrationDriverTest
{
    /** Runs the steps of a silent run after the answers are read, as main does. */
    static class Driver extends CmdLineToolMigrationDriver
    {
        Driver(String src, String dest) throws Exception
        {
            // Every test here takes the old71 data from 7.1 to 8.2.0.
            super(src, "7.1", dest, "8.2.0", false);
        }

        /** As a silent run with -continueOnError true: a failure is recorded, nothing prompts. */
        public boolean continueOnError(String message)
        {
            // True turns a failing migrator into a recorded event instead of a stop. The test then
            // requires every event to be successful.
            return true;
        }

        void migrate(IData answers)
        {
            // The order is the one main uses: set the answers, confirm them, then migrate.
            setMigrationData(answers);
            confirmMigrationData();
            performMigration();
        }

        /** Runs the named migrator alone on the given answers. */
        void migrate(String name, IData answers) throws Exception
        {
            // An unknown name runs nothing. Each container with the name runs its migrator on the
            // answers.
            for (MigratorContainer c : getMigratorContainers()) {
                if (c.getMigratorBean().getName().equals(name)) {
                    c.getMigrator().migrate(answers);
                }
            }
        }
    }

    /**
     * Test resources, relative to the working directory of the test run.
     */
    static final File RES = new File("../test-classes/migrate").getAbsoluteFile();

    @Test
    public void migratesAnOldHomeDirectory() throws Exception
    {
        File work = new File("migrate-run").getAbsoluteFile();
        // Removes leftovers of an earlier run, so that only this run's copies are checked.
        Files.rmrf(work);
        File src = new File(work, "old71");
        File dest = new File(work, "new");
        Files.copy(new File(RES, "old71"), src);
        // the old server's port, which port.cnf gives a deny-by-default rule, on a port free here
        int port = MigratedServer.freePort();
        for (String name : new String[] { "config/server.cnf", "config/port.cnf", "packages/WmRoot/config/listeners.cnf" }) {
            File f = new File(src, name);
            String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
            java.nio.file.Files.write(f.toPath(), text.replace("5555", String.valueOf(port)).getBytes("UTF-8"));
        }
        // The destination starts as a copy of the new home. Its server.cnf then sets threadPool 75
        // against the old 80, plus a setting only the new version has.
        Files.copy(new File("../../home").getAbsoluteFile(), dest);
        new File(dest, "config").mkdirs();
        FileWriter w = new FileWriter(new File(dest, "config/server.cnf"));
        w.write("watt.server.port=5555\nwatt.server.threadPool=75\nwatt.server.newSetting=on\n");
        w.close();

        // The event list is cleared, so the success check covers only this migration.
        MigrationApp.resetUserFeedbackProvider(null);
        MigrationApp.getMigrationEvents().clear();
        Driver driver = new Driver(src.getPath(), dest.getPath());
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(false);
        IData answers = coder.readFromFile(new File(RES, "migrate71.dat"));
        driver.migrate(answers);
        // the cluster settings migrator points the shared components at the new server's config
        System.clearProperty("com.talrero.sc.config.configRoot");

        for (MigrationEvent e : MigrationApp.getMigrationEvents()) {
            assertTrue(e.toString(), e.isSuccessful());
        }
        // user packages and the listed Wm package come over, other Wm packages do not
        assertTrue(new File(dest, "packages/OrderPkg/ns/orders/node.idf").exists());
        assertTrue(new File(dest, "packages/WmSamples/manifest.v3").exists());
        assertFalse(new File(dest, "packages/WmART").exists());

        // the old settings win, a setting only the new version has stays, obsolete ones go, and
        // the settings whose defaults changed hold the answer given (E: the old behaviour)
        Properties cnf = MigrationUtil.loadWattProperties(new File(dest, "config/server.cnf"));
        assertEquals("80", cnf.getProperty("watt.server.threadPool"));
        assertEquals("on", cnf.getProperty("watt.server.newSetting"));
        // enablePG is an obsolete setting, so it must be gone.
        assertNull(cnf.getProperty("watt.server.enablePG"));
        // "always" is the answer from migrate71.dat for a setting whose default changed.
        assertEquals("always", cnf.getProperty("watt.server.http.listRequestVars"));

        // the old cluster settings file is upgraded in the new server: unset values get their
        // defaults, the member identity and the logging settings are added
        Document caching = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new File(dest, "config/Caching/tangosol-coherence-override.xml"));
        assertEquals("30007", text(caching, "port"));
        assertEquals("1", text(caching, "time-to-live"));
        assertEquals("6000", text(caching, "join-timeout-milliseconds"));
        // The member name ends with the old server's port, which is the free port written above.
        assertTrue(text(caching, "member-name").endsWith(":" + port));
        assertEquals("log4j", text(caching, "destination"));

        // the new server starts the old port with port.cnf's rule: only example.calc:add answers
        MigratedServer server = new MigratedServer(dest);
        try {
            // This message would mean the old port's listener was not created.
            assertFalse(server.log(), server.log().contains("Error encountered creating HTTP listener"));
            String base = "http://localhost:" + port + "/invoke/";
            String inside = MigratedServer.get(base + "example.calc:add?a=1&b=2");
            // (?s) lets .* cross lines. The pattern finds the row c = 3 in the HTML answer.
            assertTrue(inside, inside.matches("(?s)200 .*<B>c</B></TD>\\s*<TD>3<.*"));
            String outside = MigratedServer.get(base + "wm.server.query:getSettings");
            // A service outside the port's rule must get 403 and the deny message.
            assertTrue(outside, outside.startsWith("403 ") && outside.contains("denied on this port"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /** An answers file without the package and configuration choices copies neither. */
    @Test
    public void noChoiceCopiesNoPackagesOrConfigs() throws Exception
    {
        File work = new File("migrate-nochoice").getAbsoluteFile();
        Files.rmrf(work);
        File src = new File(work, "old71");
        File dest = new File(work, "new");
        Files.copy(new File(RES, "old71"), src);
        dest.mkdirs();
        MigrationApp.resetUserFeedbackProvider(null);
        Driver driver = new Driver(src.getPath(), dest.getPath());
        // An empty IData gives no choices, so neither migrator may copy anything.
        driver.migrate("PackageMigrator", IDataFactory.create());
        driver.migrate("ConfigMigrator", IDataFactory.create());
        assertFalse(new File(dest, "packages/OrderPkg").exists());
        assertFalse(new File(dest, "config/server.cnf").exists());
    }

    private static String text(Document doc, String tag)
    {
        // Takes the first element with the tag. A missing tag gives a null item and a
        // NullPointerException.
        return doc.getElementsByTagName(tag).item(0).getTextContent();
    }
}
