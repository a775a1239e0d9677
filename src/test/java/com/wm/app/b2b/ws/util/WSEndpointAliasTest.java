/*
 * Tests that web service endpoint aliases created through WSEndpointManagerFacade are written to
 * per-kind files under config/endpoints in the server's resource home. They are read again when
 * initializeEndpointManager runs anew, as at a server start. Each test points Server at a new
 * directory named with nanoTime, so no earlier run's files are read; the manager is initialized
 * only after setResources. The consumer tests start MsgServer first because passwords are kept in
 * the outbound password store and restored from it, not from the file.
 */
package com.wm.app.b2b.ws.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IDataFactory;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.HTTPTransportInfo;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WSEndpointAliasTest
{
    @Test
    public void anAliasIsKeptInConfigEndpointsAndReadAgainAtStart() throws Exception
    {
        // A new home per test keeps aliases from other tests and runs out of the files read back.
        File home = new File("wshome-" + System.nanoTime());
        Server.setResources(new Resources(home, true));
        WSEndpointManagerFacade.initializeEndpointManager();

        // The arguments are alias, old alias (null for a new one), description, kind, transport
        // info and message info.
        WSEndpointManagerFacade.addEndpoint("orders", null, "order port", WSEndpoint.PROVIDER,
                                            new HTTPTransportInfo("orders.example", "8080", null, null), null);
        // an update names the alias as its old alias
        WSEndpointManagerFacade.addEndpoint("orders", "orders", "order port v2", WSEndpoint.PROVIDER,
                                            new HTTPTransportInfo("orders.example", "9090", null, null), null);
        // Provider aliases over HTTP are kept in providerHTTP.cnf under the resource home.
        assertTrue(new File(home, "config/endpoints/providerHTTP.cnf").isFile());

        // as at a server start: a new manager reads the files
        WSEndpointManagerFacade.initializeEndpointManager();
        // Read after a new manager loads the files, so the description and port show the update
        // was persisted.
        WSEndpoint e = WSEndpointManagerFacade.getProviderEndpoint("orders", TransportInfo.HTTP);
        assertEquals("order port v2", e.getDescription());
        assertEquals("9090", ((HTTPTransportInfo) e.getTransportInfo()).getPort());
        // The update replaced the alias rather than adding a second one, so one alias is listed.
        assertEquals(1, WSEndpointManagerFacade.listProviderEndpoints(null, TransportInfo.HTTP).length);
        // Aliases are looked up by transport as well; none exists for HTTPS.
        assertNull(WSEndpointManagerFacade.getProviderEndpoint("orders", TransportInfo.HTTPS));

        // Delete returns true when it removed the alias and false when there was nothing to
        // remove.
        assertTrue(WSEndpointManagerFacade.deleteEndpoint("orders", WSEndpoint.PROVIDER, TransportInfo.HTTP));
        assertFalse(WSEndpointManagerFacade.deleteEndpoint("orders", WSEndpoint.PROVIDER, TransportInfo.HTTP));
        // A fresh manager finds nothing, so the delete also reached the file.
        WSEndpointManagerFacade.initializeEndpointManager();
        assertNull(WSEndpointManagerFacade.getProviderEndpoint("orders", TransportInfo.HTTP));
    }

    @Test
    public void aConsumerPasswordIsKeptInThePasswordStoreNotInTheFile() throws Exception
    {
        MsgServer.start(); // the outbound password store, as the server starts it
        File home = new File("wshome-" + System.nanoTime());
        Server.setResources(new Resources(home, true));
        WSEndpointManagerFacade.initializeEndpointManager();
        WSEndpointManagerFacade.addEndpoint("partner", null, "partner", WSEndpoint.CONSUMER,
                                            new HTTPTransportInfo("partner.example", "8443", "bob", "s3cret"), null);
        // The consumer file is read as UTF-8 text, so the asserts check the stored bytes directly.
        String kept = new String(Files.readAllBytes(new File(home, "config/endpoints/consumerHTTP.cnf").toPath()), "UTF-8");
        // The user name is in the file but the password is not.
        assertTrue(kept, kept.contains("bob"));
        assertFalse(kept, kept.contains("s3cret"));

        WSEndpointManagerFacade.initializeEndpointManager();
        WSEndpoint e = WSEndpointManagerFacade.getConsumerEndpoint("partner", TransportInfo.HTTP);
        // After a restart the password comes back from the password store.
        assertEquals("s3cret", ((HTTPTransportInfo) e.getTransportInfo()).getPassword());
    }

    @Test
    public void aConsumerAliasWithMessageSettingsButNoTransportKeepsItsMessagePassword() throws Exception
    {
        MsgServer.start();
        File home = new File("wshome-" + System.nanoTime());
        Server.setResources(new Resources(home, true));
        WSEndpointManagerFacade.initializeEndpointManager();
        MessageInfo mInfo = new MessageInfo(IDataFactory.create(new Object[][] {{"user", "ann"}, {"password", "wss3cret"}}));
        // No transport info, only message settings holding a user and password.
        WSEndpointManagerFacade.addEndpoint("signer", null, "signer", WSEndpoint.CONSUMER, null, mInfo);

        WSEndpointManagerFacade.initializeEndpointManager();
        // The alias is still found under HTTP although no transport was given.
        WSEndpoint e = WSEndpointManagerFacade.getConsumerEndpoint("signer", TransportInfo.HTTP);
        // The message password survives the restart, kept by the same store as transport
        // passwords.
        assertEquals("wss3cret", e.getMessageInfo().getPassword());
    }
}
