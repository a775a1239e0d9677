/*
 * Converts a document type with string, object, nested-record and record-list fields into a broker
 * event type definition. The definition is stored on an in-process broker, read back, and rebuilt
 * into a record, which must describe the same as the type did before a field with a bad name was
 * added. Every field is made optional and not nillable, and describe records both flags, so the
 * round trip must keep them.
 */
package com.wm.app.b2b.broker.conv;

import static org.junit.Assert.assertEquals;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.InProcessBroker;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import org.junit.Test;

public class BrokerTypeTest
{
    /**
     * Returns the field it was given, so callers can cast it to a record or set its wrapper type.
     */
    static NSField field(NSRecord parent, NSField f)
    {
        f.setOptional(true);
        f.setNillable(false);
        parent.addField(f);
        return f;
    }

    static void object(NSRecord parent, String name, int wrapper, int dim)
    {
        field(parent, new NSField(null, name, NSField.FIELD_OBJECT, dim)).setJavaWrapperType(wrapper);
    }

    /** Each field as name, type, dimensions, wrapper type, optional and nillable; records nested. */
    static String describe(NSRecord r)
    {
        // For example, a record with one field "id" gives "{id:<type>/0/<wrapper>/true/false }". A
        // nested record's text follows its own entry.
        StringBuffer sb = new StringBuffer("{");
        NSField[] fs = r.getFields();
        for (int i = 0; i < fs.length; i++) {
            sb.append(fs[i].getName()).append(':').append(fs[i].getType()).append('/').append(fs[i].getDimensions())
              .append('/').append(fs[i].getJavaWrapperType()).append('/').append(fs[i].isOptional())
              .append('/').append(fs[i].isNillable());
            if (fs[i] instanceof NSRecord) {
                sb.append(describe((NSRecord) fs[i]));
            }
            sb.append(' ');
        }
        return sb.append('}').toString();
    }

    @Test
    public void aDocumentTypeBecomesABrokerTypeAndComesBackTheSame() throws Exception
    {
        NSRecord order = new NSRecord(null, "order", 0);
        order.setNSName(NSName.create("orders:order"));
        field(order, new NSField(null, "id", NSField.FIELD_STRING, 0));
        field(order, new NSField(null, "notes", NSField.FIELD_STRING, 1));
        field(order, new NSField(null, "grid", NSField.FIELD_STRING, 2));
        object(order, "qty", 6, 0);
        object(order, "price", 4, 0);
        object(order, "due", 9, 0);
        object(order, "scan", 10, 0);
        object(order, "weights", 5, 1);
        NSRecord customer = (NSRecord) field(order, new NSRecord(null, "customer", 0));
        field(customer, new NSField(null, "name", NSField.FIELD_STRING, 0));
        NSRecord lines = (NSRecord) field(order, new NSRecord(null, "lines", 1));
        field(lines, new NSField(null, "sku", NSField.FIELD_STRING, 0));
        object(lines, "count", 7, 0);
        // expected is taken before bad-name is added, so the comparison at 818 also checks that
        // the bad field was left off.
        String expected = describe(order);
        // not a broker field name: warned about and left off the broker type
        field(order, new NSField(null, "bad-name", NSField.FIELD_STRING, 0));

        InProcessBroker.start("localhost", "conv");
        // An admin client for the in-process broker named "conv" on localhost.
        BrokerAdminClient admin = new BrokerAdminClient("localhost", "conv", "admin", "IS", "test", null);
        BrokerAdminTypeDef def = new BrokerAdminTypeDef("wm::is::orders::order", BrokerAdminTypeDef.FIELD_TYPE_EVENT);
        // convert fills def and returns isSuccessful and a warnings array. The single warning,
        // with code typeCoder002, is for bad-name.
        IData result = RecordToETDConverter.convert(def, "wm::is::orders::order", order);
        IDataCursor c = result.getCursor();
        assertEquals("true", IDataUtil.getString(c, "isSuccessful"));
        IData[] warnings = IDataUtil.getIDataArray(c, "warnings");
        assertEquals(1, warnings.length);
        assertEquals("typeCoder002", IDataUtil.getString(warnings[0].getCursor(), "warningCode"));
        // The definition is stored and then fetched again, so the rebuild reads what the broker
        // kept rather than the local def.
        admin.setEventAdminTypeDef(def);

        BrokerAdminTypeDef onBroker = admin.getEventAdminTypeDef("wm::is::orders::order");
        assertEquals(BrokerAdminTypeDef.FIELD_TYPE_SEQUENCE, onBroker.getFieldType("lines"));
        // The record list lines becomes a sequence, and its object field count, addressed as
        // lines[].count, is stored as a long.
        assertEquals(BrokerAdminTypeDef.FIELD_TYPE_LONG, onBroker.getFieldType("lines[].count"));
        // Rebuilds into a fresh, empty record named order.
        NSRecord back = RecordFieldBuilder.build(null, new NSRecord(null, "order", 0), onBroker, new RecordContext(), "", true);
        assertEquals(expected, describe(back));
    }
}
