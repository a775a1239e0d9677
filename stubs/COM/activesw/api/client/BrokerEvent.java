// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A broker event: a type name and fields (an IData, structures as nested IData). Its binary form
 * is "WMBE", the type name and 0, then the string fields of its "_env" envelope (and the event id
 * the broker gave it) as name 0 value 0 pairs ended by a 0, then the fields in the IData binary
 * coding. The broker sets the receipt sequence number and redelivery count when it hands the event
 * to a client.
 */
public class BrokerEvent
{
    static final byte[] MAGIC = {'W', 'M', 'B', 'E'};

    private String typeName;
    private IData fields;
    private BrokerClient client;
    long receiptSequenceNumber;
    int redeliveryCount;
    String eventId;

    public BrokerEvent(BrokerClient client, String typeName)
    {
        this.client = client;
        this.typeName = typeName;
        this.fields = IDataFactory.create();
    }

    BrokerEvent(String typeName, IData fields)
    {
        this.typeName = typeName;
        this.fields = fields == null ? IDataFactory.create() : fields;
    }

    public static BrokerEvent fromBinData(BrokerClient client, byte[] data, String typeName) throws BrokerException
    {
        int p = 0;
        for (int i = 0; i < MAGIC.length; i++) {
            if (data == null || data.length <= i || data[i] != MAGIC[i]) {
                throw new BrokerException("Not broker event data");
            }
        }
        p = MAGIC.length;
        int end = next0(data, p);
        String binType = str(data, p, end);
        p = end + 1;
        String id = null;
        while (p < data.length && data[p] != 0) {
            int e1 = next0(data, p);
            String n = str(data, p, e1);
            int e2 = next0(data, e1 + 1);
            if ("eventID".equals(n)) {
                id = str(data, e1 + 1, e2);
            }
            p = e2 + 1;
        }
        p++;
        try {
            byte[] rest = new byte[data.length - p];
            System.arraycopy(data, p, rest, 0, rest.length);
            BrokerEvent be = new BrokerEvent(typeName != null ? typeName : binType,
                new IDataBinCoder().decodeFromBytes(rest));
            be.client = client;
            be.eventId = id;
            return be;
        } catch (IOException e) {
            throw new BrokerException("Invalid event data: " + e.getMessage());
        }
    }

    private static int next0(byte[] b, int from)
    {
        int i = from;
        while (i < b.length && b[i] != 0) {
            i++;
        }
        return i;
    }

    private static String str(byte[] b, int from, int to)
    {
        try {
            return new String(b, from, to - from, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public byte[] toBinData()
    {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(MAGIC);
            os.write(typeName.getBytes("UTF-8"));
            os.write(0);
            if (eventId != null) {
                pair(os, "eventID", eventId);
            }
            IDataCursor c = fields.getCursor();
            IData env = IDataUtil.getIData(c, "_env");
            c.destroy();
            if (env != null) {
                IDataCursor ec = env.getCursor();
                while (ec.next()) {
                    if (ec.getValue() instanceof String && ec.getKey().length() > 0) {
                        pair(os, ec.getKey(), (String) ec.getValue());
                    }
                }
                ec.destroy();
            }
            os.write(0);
            os.write(new IDataBinCoder().encodeToBytes(fields));
            return os.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static void pair(ByteArrayOutputStream os, String n, String v) throws IOException
    {
        os.write(n.getBytes("UTF-8"));
        os.write(0);
        os.write(v.replace('\0', ' ').getBytes("UTF-8"));
        os.write(0);
    }

    public String getTypeName()
    {
        return typeName;
    }

    public BrokerClient getClient()
    {
        return client;
    }

    /** The fields, as IData. */
    public IData getFields()
    {
        return fields;
    }

    public long getReceiptSequenceNumber()
    {
        return receiptSequenceNumber;
    }

    public int getRedeliveryCount()
    {
        return redeliveryCount;
    }

    public String getEventId()
    {
        return eventId;
    }

    private Object field(String name) throws BrokerException
    {
        IDataCursor c = fields.getCursor();
        try {
            if (!c.first(name)) {
                throw new BrokerException("Unknown field: " + name);
            }
            return c.getValue();
        } finally {
            c.destroy();
        }
    }

    public String getStringField(String name) throws BrokerException
    {
        Object v = field(name);
        return v == null ? null : v.toString();
    }

    /**
     * This stub gives the same result as getStringField and sets no Unicode field type of its own.
     */
    public String getUCStringField(String name) throws BrokerException
    {
        return getStringField(name);
    }

    public void setStringField(String name, String value) throws BrokerException
    {
        IDataCursor c = fields.getCursor();
        IDataUtil.put(c, name, value);
        c.destroy();
    }

    /**
     * This stub stores the value exactly as setStringField does.
     */
    public void setUCStringField(String name, String value) throws BrokerException
    {
        setStringField(name, value);
    }

    public BrokerEvent getStructFieldAsEvent(String name) throws BrokerException
    {
        Object v = field(name);
        if (!(v instanceof IData)) {
            throw new BrokerException("Field is not a structure: " + name);
        }
        return new BrokerEvent(name, (IData) v);
    }

    /** count -1 takes every element from offset on. */
    public BrokerEvent[] getStructSeqFieldAsEvents(String name, int offset, int count) throws BrokerException
    {
        Object v = field(name);
        if (!(v instanceof IData[])) {
            throw new BrokerException("Field is not a structure sequence: " + name);
        }
        IData[] seq = (IData[]) v;
        int n = count < 0 ? seq.length - offset : Math.min(count, seq.length - offset);
        BrokerEvent[] r = new BrokerEvent[Math.max(n, 0)];
        for (int i = 0; i < r.length; i++) {
            r[i] = new BrokerEvent(name, seq[offset + i]);
        }
        return r;
    }

    /**
     * Puts the events' fields into the sequence field from dest_offset on; count -1 takes every
     * event from src_offset on and max_n -1 lets the sequence grow as needed.
     */
    public void setStructSeqFieldFromEvents(String name, int dest_offset, int max_n, int count, BrokerEvent[] value)
        throws BrokerException
    {
        IDataCursor c = fields.getCursor();
        IData[] old = IDataUtil.getIDataArray(c, name);
        List l = new ArrayList();
        for (int i = 0; old != null && i < old.length && i < dest_offset; i++) {
            l.add(old[i]);
        }
        int n = count < 0 ? value.length : Math.min(count, value.length);
        for (int i = 0; i < n; i++) {
            l.add(value[i].fields);
        }
        if (max_n >= 0 && l.size() > max_n) {
            throw new BrokerException("Sequence too long: " + name);
        }
        IDataUtil.put(c, name, (IData[]) l.toArray(new IData[l.size()]));
        c.destroy();
    }

    BrokerEvent copy()
    {
        try {
            BrokerEvent be = new BrokerEvent(typeName, IDataUtil.deepClone(fields));
            be.eventId = eventId;
            return be;
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString()
    {
        return typeName + fields;
    }
}
