package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import org.junit.Test;

/**
 * Input validation as the invoke chain runs it: a pipeline checked against a service's input
 * record, read from its definition the way node.ndf holds it.
 */
public class ValidatorTest
{
    private static NSRecord input()
    {
        NSRecord in = new NSRecord(null, "in", 0);
        NSField a = new NSField(null, "a", NSField.FIELD_STRING, 0);
        NSField mode = new NSField(null, "mode", NSField.FIELD_STRING, 0);
        mode.setOptional(true);
        mode.setStringOptions(new String[] {"fast", "slow"});
        NSRecord doc = new NSRecord(null, "doc", 0);
        doc.setOptional(true);
        doc.setClosed(true);
        doc.addField(new NSField(null, "id", NSField.FIELD_STRING, 1));
        in.addField(a);
        in.addField(mode);
        in.addField(doc);
        // the definition read back, as a service's signature is loaded
        return NSRecord.createRecord(null, in.getValues());
    }

    private static String[] codes(IData result)
    {
        IDataCursor c = result.getCursor();
        IData[] errors = IDataUtil.getIDataArray(c, "errors");
        c.destroy();
        String[] s = new String[errors.length];
        for (int i = 0; i < s.length; i++)
        {
            IDataCursor e = errors[i].getCursor();
            s[i] = IDataUtil.getString(e, "pathName") + " " + IDataUtil.getString(e, "errorCode");
            e.destroy();
        }
        return s;
    }

    private static boolean valid(IData result)
    {
        IDataCursor c = result.getCursor();
        boolean b = IDataUtil.getBoolean(c, "isValid");
        c.destroy();
        return b;
    }

    @Test
    public void validInputPasses()
    {
        Values doc = new Values(new Object[][] {{"id", new String[] {"1", "2"}}});
        Values p = new Values(new Object[][] {{"a", "1"}, {"mode", "fast"}, {"doc", doc}, {"extra", "x"}});
        assertTrue(valid(Validator.create(p, input(), Validator.getDefaultOptions()).validate()));
    }

    @Test
    public void errorsNamePathAndRule()
    {
        Values doc = new Values(new Object[][] {{"id", "1"}, {"other", "y"}});
        Values p = new Values(new Object[][] {{"mode", "medium"}, {"doc", doc}});
        IData r = Validator.create(p, input(), Validator.getDefaultOptions()).validate();
        assertEquals(false, valid(r));
        String[] c = codes(r);
        assertEquals(4, c.length);
        assertEquals("/a VV-001", c[0]);
        assertEquals("/mode VV-004", c[1]);
        assertEquals("/doc/id VV-003", c[2]);
        assertEquals("/doc/other VV-006", c[3]);
    }

    @Test
    public void wrongTypeAndErrorLimit()
    {
        Values p = new Values(new Object[][] {{"a", new Values()}, {"doc", "text"}});
        ValidatorOptions o = Validator.getDefaultOptions();
        assertEquals(2, codes(Validator.create(p, input(), o).validate()).length);
        o.setMaxErrors(1);
        String[] c = codes(Validator.create(p, input(), o).validate());
        assertEquals(1, c.length);
        assertEquals("/a VV-002", c[0]);
    }
}
