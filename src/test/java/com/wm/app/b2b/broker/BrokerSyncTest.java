/*
 * Runs a document type through the publishable cycle against the dispatcher's broker. The type is
 * made publishable, its broker type is checked, it is submitted and synced back, and then it is
 * made standard again. fields gives a text signature of a record's top-level fields, which is
 * compared before and after. The home directory property is set only for the cycle and cleared in
 * finally.
 */
package com.wm.app.b2b.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.conv.Transformer;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncManager;
import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.NSRecordFactory;
import com.wm.app.b2b.server.NodeMaster;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.Arrays;

import org.junit.Test;

/**
 * With the dispatcher's broker (started behind its licence check) the synchronizer runs as the
 * server starts it; a document type of a package is made publishable on the broker, submitted,
 * synced back from the broker with the same fields, and made standard again.
 */
public class BrokerSyncTest
{
    /**
     * Writes name:type/dimensions for each top-level field, each followed by a space. Nested
     * records are not descended into.
     */
    static String fields(NSRecord r)
    {
        StringBuffer sb = new StringBuffer();
        NSField[] fs = r.getFields();
        for (int i = 0; i < fs.length; i++) {
            sb.append(fs[i].getName()).append(':').append(fs[i].getType()).append('/').append(fs[i].getDimensions()).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void aDocumentTypeBecomesABrokerTypeAndComesBackTheSame() throws Exception
    {
        MsgServer.startDispatcher();
        SyncManager.init();
        // the node factory a package load uses for document types (registered by PackageManager.init)
        NodeMaster.registerFactory(NSRecord.TYPE.getValue(), new NSRecordFactory());
        // the node files of the broker type's infoset are read from the server directory, as in a started server
        System.setProperty("watt.server.homeDir", Server.getHomeDir().getPath());
        try {
            makePublishableAndBack();
        } finally {
            // Clearing the property keeps it from reaching other tests in the same JVM.
            System.clearProperty("watt.server.homeDir");
        }
    }

    private void makePublishableAndBack() throws Exception
    {
        Namespace ns = Namespace.current();
        // A package SyncTest holds the record synctest.docs:order, with a single string id
        // (dimension 0) and a string list notes (dimension 1).
        Package pkg = new Package("SyncTest");
        ns.addPackage(pkg);
        NSRecord order = new NSRecord(ns, "order", 0);
        order.setNSName(NSName.create("synctest.docs:order"));
        order.setPackage(pkg);
        order.addField(new NSField(ns, "id", NSField.FIELD_STRING, 0));
        order.addField(new NSField(ns, "notes", NSField.FIELD_STRING, 1));
        ns.putNode(order);
        String before = fields(order);

        // This same call at 725 turns the type back into a standard one, as the assertions there
        // show.
        IData made = Transformer.transform(ns, "synctest.docs:order", 1, 0, true);
        assertEquals(made.toString(), "true", IDataUtil.getString(made.getCursor(), "isSuccessful"));
        NSRecord pub = (NSRecord) ns.getNode(NSName.create("synctest.docs:order"));
        assertTrue(pub.isPublishable());
        String type = pub.getEventDescription().getBrokerEventTypeName().toString();
        // The broker type name comes from the namespace name. Folder and name separators become
        // "::" after a fixed prefix.
        assertEquals("wm::is::synctest::docs::order", type);
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        // The broker must now hold a type definition under that name.
        assertNotNull(admin.getEventAdminTypeDef(type));

        // successfulPDTs lists each document type that was submitted.
        IData sub = BrokerUtil.submitMany(new String[] {"synctest.docs:order"}, false);
        assertEquals(sub.toString(), "[synctest.docs:order]",
                     Arrays.toString(IDataUtil.getStringArray(sub.getCursor(), "successfulPDTs")));
        IData back = BrokerUtil.syncManyToBroker(new String[] {"synctest.docs:order"}, admin, ns, false, true);
        assertEquals(back.toString(), "[synctest.docs:order]",
                     Arrays.toString(IDataUtil.getStringArray(back.getCursor(), "successfulPDTs")));
        NSRecord synced = (NSRecord) ns.getNode(NSName.create("synctest.docs:order"));
        // After the sync, the record has its original fields plus a trailing _env field of type
        // FIELD_RECREF with dimension 0, for example "id:.../0 notes:.../1 _env:.../0 ".
        assertEquals(before + "_env:" + NSField.FIELD_RECREF + "/0 ", fields(synced));

        Transformer.transform(ns, "synctest.docs:order", 1, 0, true);
        NSRecord standard = (NSRecord) ns.getNode(NSName.create("synctest.docs:order"));
        assertTrue(!standard.isPublishable());
        // Once it is standard again, _env is gone and the signature matches the original exactly.
        assertEquals(before, fields(standard));
    }
}
