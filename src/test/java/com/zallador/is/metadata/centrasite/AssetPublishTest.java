/*
 * Publishes the assets of the package Orders to a registry at a local URL, checks which of them it
 * reports, and retracts them again. Server resources and the APConfiguration instance are set
 * separately by each test against its own home folder. Before library credentials are set, the
 * home's config is copied from ../../home/config and the outbound password store is initialised
 * from it. One test checks a WSDLPublisher built from a URL, user and password; another checks
 * that a null library password is cleared.
 */
package com.zallador.is.metadata.centrasite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.util.Files;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.metadata.Registry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A package's assets (its folder, document type and service) are published to the registry, found
 * there again, and retracted.
 */
public class AssetPublishTest {

    @Test
    public void packageAssetsArePublishedFoundAndRetracted() throws Exception {
        File home = new File("assets-publish-home").getAbsoluteFile();
        // File(URI) needs the resource /assets/home to be a directory on disk, not inside a jar.
        Files.copy(new File(getClass().getResource("/assets/home").toURI()), home, true);
        // Resources must point at the copied home before PackageManager.init so that the package
        // Orders is loaded from it.
        Server.setResources(new Resources(home.getPath(), false));
        PackageManager.init(true);

        PackageAsset pkg = PackageAsset.create("Orders");
        assertNotNull(pkg);
        List<Asset> assets = pkg.getAllAssets(new CSAssetFactory());

        Files.copy(new File("../../home/config"), new File(home, "config"), true);
        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(home, "config"));
        APConfiguration config = APConfiguration.getInstance();
        config.setLibraryURL("http://localhost/registry/asset-publish-test");
        config.setLibraryUsername("Administrator");
        config.setLibraryPassword("manage");
        CSConnection conn = CSRegistry.getConnection();
        CSRegistry registry = conn.getRegistry();
        BeanExtraction beans = conn.getBeanExtraction(true);
        for (Asset asset : assets) {
            // Every asset and then the package itself are extracted into the same beans, which a
            // single publish call then sends.
            asset.extract(beans);
        }
        pkg.extract(beans);
        beans.publish();

        List<String> names = new ArrayList<String>();
        // Collects only the package names, so exactly one published package gives "[Orders]".
        for (com.talrero.util.Pair<String, URI> p : registry.getPublishedPackages(conn, true)) {
            names.add(p.getFirst());
        }
        assertEquals("[Orders]", names.toString());
        assertTrue(registry.isAssetPublished(conn, "orders:total", "IS_Service", true));
        assertTrue(registry.isAssetPublished(conn, "orders:Order", "IS_Type_Definition", true));
        // The same service checked with the last argument false is reported as not published.
        assertFalse(registry.isAssetPublished(conn, "orders:total", "IS_Service", false));

        Registry reg = conn.getBeanRegistry();
        // Retracting every extracted bean must remove the service and leave no published package.
        reg.retract(new ArrayList<RegistryBean>(beans.getBeans()));
        assertFalse(registry.isAssetPublished(conn, "orders:total", "IS_Service", true));
        assertTrue(registry.getPublishedPackages(conn, true).isEmpty());
    }

    @Test
    public void aWSDLPublisherMadeFromURLUserAndPasswordPublishesAndRetracts() throws Exception {
        WSDLPublisher publisher = new WSDLPublisher("http://localhost/registry/wsdl-publish-test", "Administrator", "manage");
        publisher.publish("http://localhost:5555/ws/orders?WSDL");
        // An unknown ID yields false instead of an exception.
        assertFalse(publisher.retractByID("uddi:no-such-service"));
    }

    @Test
    public void aLibraryPasswordSetToNullIsClearedAndNoLongerReturned() throws Exception {
        // A home folder apart from the first test's, given its own copy of the config.
        File home = new File("library-password-home").getAbsoluteFile();
        Files.copy(new File("../../home/config"), new File(home, "config"), true);
        Server.setResources(new Resources(home.getPath(), false));
        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(home, "config"));
        APConfiguration config = APConfiguration.getInstance();
        config.setLibraryPassword("manage");
        // Setting null reports true, and afterwards the getter returns null rather than the
        // earlier password.
        assertTrue(config.setLibraryPassword(null));
        assertNull(config.getLibraryPassword());
    }
}
