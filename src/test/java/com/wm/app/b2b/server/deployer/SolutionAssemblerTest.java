package com.wm.app.b2b.server.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A package exported by the solution assembler (its zip and ACDL in the file repository) reads back
 * and deploys through the deployer processor, as the server runs it for an administrator.
 */
public class SolutionAssemblerTest {

    @Test
    public void exportedPackageReadsBackAndDeploys() throws Exception {
        File home = new File("assembler-home").getAbsoluteFile();
        Files.rmrf(home);
        Files.copy(new File("../../home").getAbsoluteFile(), home, true);
        Files.copy(new File(getClass().getResource("/assets/home").toURI()), home, true);
        File repo = new File("assembler-repo").getAbsoluteFile();
        System.setProperty("watt.server.homeDir", home.getPath());
        // a server directory (packages/ under it), not a source tree of packages
        System.setProperty("IS.useRootDir", "false");
        System.setProperty("watt.server.deployer.packages", "Orders");
        System.setProperty("watt.server.deployer.exportType", "design");
        System.setProperty("watt.server.deployer.outputDir", repo.getPath());

        List<AcdlReportMessage> messages = SolutionAssembler.export();
        for (AcdlReportMessage m : messages) {
            assertTrue(m.toString(), m.getType() != AcdlReportMessage.MessageType.ERROR);
        }

        File acdl = new File(repo, "Default/Orders.acdl");
        File zip = new File(repo, "Default/Orders.zip");
        assertTrue(zip.length() > 0);
        CompositeConfig composite = new CompositeConfig(acdl);
        assertEquals("Orders", composite.getName());
        assertEquals("ispackage", composite.getImplementationType());
        assertNotNull(composite.getComponent("orders:total"));
        assertNotNull(composite.getComponent("orders:Order"));

        List<String> assets = new ArrayList<String>();
        assets.add("orders:total");
        File out = new File("assembler-partial").getAbsoluteFile();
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
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        in = new FileInputStream(new File(out, "Orders.zip"));
        try {
            messages = new DeployerProcessor().deploy(DeployerUtils.getWorkDir().getPath(), in, partial);
        } finally {
            in.close();
            InvokeState.setCurrentState(null);
        }
        for (AcdlReportMessage m : messages) {
            assertTrue(m.toString(), m.getType() != AcdlReportMessage.MessageType.ERROR);
        }
    }
}
