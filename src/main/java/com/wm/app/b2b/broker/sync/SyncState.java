package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownEventTypeException;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * How a publishable document type stands to its event type on the broker. reset() takes the
 * document type and the event type as they are now as in step; getStatus() then compares them
 * with that. The state is kept in the repository by the SyncStateManager.
 */
public class SyncState
{
    /**
     * These codes are stored as numbers in the repository, so their values must not change.
     */
    public static final int UNKNOWN = 0;
    public static final int IN_SYNC = 1;
    public static final int UPDATED_LOCALLY = 2;
    public static final int UPDATED_ON_BROKER = 3;
    public static final int REMOVED_FROM_BROKER = 4;
    /** The document type has no event type on the broker (made offline, or no broker reached). */
    public static final int LOCAL_ONLY = 5;
    public static final int UPDATED_ON_BOTH = 6;

    /**
     * Keys of the stored values; renaming them would lose the kept states.
     */
    static final String KEY_STATUS = "status";
    static final String KEY_LOCAL = "local";
    static final String KEY_BROKER = "broker";

    private final SyncStateManager manager;
    private final NSName name;
    private int status;
    private String localDigest;
    private String brokerDigest;

    SyncState(SyncStateManager manager, NSName name, Values stored)
    {
        this.manager = manager;
        this.name = name;
        // With no stored values (a new type, or a repository failure) the status is 0 (UNKNOWN)
        // and there are no digests, as if the type had never been reset.
        if (stored != null) {
            status = stored.getInt(KEY_STATUS, UNKNOWN);
            localDigest = stored.getString(KEY_LOCAL);
            brokerDigest = stored.getString(KEY_BROKER);
        }
    }

    NSName getNSName()
    {
        return name;
    }

    /**
     * The status now: while the broker is not reached (or the type is local only) the last one
     * known, else found by comparing both sides with the state of the last reset (a type never
     * reset counts as changed here, and on the broker too when the broker has it).
     */
    public synchronized int getStatus()
    {
        BrokerSynchronizer bs = BrokerSynchronizer.current();
        NSRecord record = getRecord();
        // LOCAL_ONLY stays until the next reset, even after the broker becomes reachable. Without
        // a publishable record or a connection, the kept status is returned unchanged.
        if (status == LOCAL_ONLY || record == null || !bs.isConnect()) {
            return status;
        }
        int old = status;
        BrokerAdminTypeDef def;
        try {
            // A broker failure arrives as an IllegalStateException from getTypeDef and leaves the
            // status as it was.
            def = getTypeDef(bs.getAdminClient(), record);
        } catch (IllegalStateException e) {
            return status;
        }
        if (localDigest == null) {
            // never reset here: a type the broker lacks is to be pushed; one it has may differ
            status = (def == null) ? UPDATED_LOCALLY : UPDATED_ON_BOTH;
        } else if (def == null) {
            status = REMOVED_FROM_BROKER;
        } else {
            // A changed record with an unchanged event type gives UPDATED_LOCALLY; both changed
            // gives UPDATED_ON_BOTH.
            boolean local = !digest(record).equals(localDigest);
            boolean broker = !digest(def).equals(brokerDigest);
            status = (local && broker) ? UPDATED_ON_BOTH
                     : local ? UPDATED_LOCALLY
                     : broker ? UPDATED_ON_BROKER
                     : IN_SYNC;
        }
        // Saved only on a change, so repeated checks do not write to the repository.
        if (status != old) {
            manager.save(this);
        }
        return status;
    }

    /**
     * Takes the document type and its event type as they are now as in step: in sync, or local
     * only when the broker is not connected or the type was made offline. A failed broker call
     * leaves the state as it was.
     */
    public synchronized void reset()
    {
        NSRecord record = getRecord();
        if (record == null) {
            return;
        }
        BrokerSynchronizer bs = BrokerSynchronizer.current();
        BrokerAdminTypeDef def;
        // A broker failure returns before any field is touched, so the state stays whole.
        try {
            // Not being connected counts as having no event type, which makes the state
            // LOCAL_ONLY.
            def = bs.isConnect() ? getTypeDef(bs.getAdminClient(), record) : null;
        } catch (IllegalStateException e) {
            return;
        }
        // These digests are the reference that later calls to getStatus compare against.
        localDigest = digest(record);
        brokerDigest = (def == null) ? null : digest(def);
        status = (def == null) ? LOCAL_ONLY : IN_SYNC;
        manager.save(this);
    }

    /**
     * Drops the state (from the repository too).
     */
    public synchronized void destroy()
    {
        manager.remove(this);
    }

    Values getValues()
    {
        Values v = new Values();
        // The status is stored as a decimal string. Digests that are absent are left out rather
        // than stored.
        v.put(KEY_STATUS, Integer.toString(status));
        if (localDigest != null) {
            v.put(KEY_LOCAL, localDigest);
        }
        if (brokerDigest != null) {
            v.put(KEY_BROKER, brokerDigest);
        }
        return v;
    }

    private NSRecord getRecord()
    {
        Namespace ns = Namespace.current();
        NSNode node = (ns == null) ? null : ns.getNode(name);
        // A node that is gone or not publishable counts as no record.
        if (node instanceof NSRecord && ((NSRecord) node).isPublishable()) {
            return (NSRecord) node;
        }
        return null;
    }

    /** The event type of the document type on the broker; null when the broker has none. */
    private static BrokerAdminTypeDef getTypeDef(BrokerAdminClient client, NSRecord record)
    {
        EventDescription ed = record.getEventDescription();
        // No client, no event description or no event type name is treated as no event type.
        if (client == null || ed == null || ed.getBrokerEventTypeName() == null) {
            return null;
        }
        String typeName = ed.getBrokerEventTypeName().toString();
        // Types made offline have no event type on the broker.
        if (typeName.startsWith("wm::offline::")) {
            return null;
        }
        // An unknown event type means the broker lacks it. Any other broker failure becomes an
        // IllegalStateException, which getStatus and reset catch to keep the state.
        try {
            return client.getEventAdminTypeDef(typeName);
        } catch (BrokerUnknownEventTypeException e) {
            return null;
        } catch (BrokerException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String digest(NSRecord record)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The digest covers the record's values as XMLCoder writes them.
            new XMLCoder().encode(out, record.getValues());
        } catch (IOException e) {
            return "";
        }
        return digest(out.toByteArray());
    }

    private static String digest(BrokerAdminTypeDef def)
    {
        StringBuffer sb = new StringBuffer();
        // Storage type, time to live and description count too, so a change to any of them marks
        // the event type as changed.
        sb.append(def.getStorageType()).append('/').append(def.getTimeToLive()).append('/')
          .append(def.getDescription()).append(':');
        try {
            describe(def, "", sb);
        } catch (BrokerException e) {
            // A failed field walk still yields a digest: the text written so far plus the
            // exception's text.
            sb.append(e.toString());
        }
        try {
            // UTF-8 gives the description the same bytes on every platform.
            return digest(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            return "";
        }
    }

    private static void describe(BrokerAdminTypeDef def, String struct, StringBuffer sb) throws BrokerException
    {
        String[] names = def.getFieldNames(struct);
        for (int i = 0; i < names.length; i++) {
            // Nested names are dotted from the top, e.g. s.a for field a of structure s.
            String n = (struct.length() == 0) ? names[i] : struct + "." + names[i];
            short type = def.getFieldType(n);
            sb.append(n).append('=').append(type).append(';');
            // Each sequence level adds its element type, so a list of ints x writes
            // "x=<sequence>;<int>;" using the broker's type numbers.
            while (type == BrokerAdminTypeDef.FIELD_TYPE_SEQUENCE) {
                n = n + "[]";
                type = def.getFieldType(n);
                sb.append(type).append(';');
            }
            // Structures are walked inside braces, also as sequence elements (x[]), so their
            // fields count.
            if (type == BrokerAdminTypeDef.FIELD_TYPE_STRUCT) {
                sb.append('{');
                describe(def, n, sb);
                sb.append('}');
            }
        }
    }

    private static String digest(byte[] b)
    {
        try {
            // Every Java platform must support SHA-256, so the exception is not expected.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
            StringBuffer sb = new StringBuffer(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                // Two lowercase hex digits per byte, 64 characters in all. The & 15 drops sign
                // extension, so byte -1 (0xff) gives "ff".
                sb.append(Character.forDigit((d[i] >> 4) & 15, 16)).append(Character.forDigit(d[i] & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
