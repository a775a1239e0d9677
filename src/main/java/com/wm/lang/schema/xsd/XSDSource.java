package com.wm.lang.schema.xsd;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The text of one schema document and where it came from. As IData it holds systemId,
 * targetNamespace and source, so a schema node can keep its sources among its values.
 */
public class XSDSource extends BasicData
{
    private static final long serialVersionUID = 1L;

    public static final String KEY_SYSTEM_ID = "systemId";
    public static final String KEY_TARGET_NS = "targetNamespace";
    public static final String KEY_SOURCE = "source";

    /**
     * Values go in under the three keys; the getters read them back by key.
     */
    public XSDSource(String systemId, String targetNamespace, String source)
    {
        IDataCursor c = getCursor();
        c.insertAfter(KEY_SYSTEM_ID, systemId);
        c.insertAfter(KEY_TARGET_NS, targetNamespace);
        c.insertAfter(KEY_SOURCE, source);
        c.destroy();
    }

    /** A source kept as IData (in a schema node's values). */
    public static XSDSource from(IData d)
    {
        // An XSDSource is returned as is, not copied; other IData is copied into a new one by the
        // three keys.
        if (d instanceof XSDSource) {
            return (XSDSource) d;
        }
        IDataCursor c = d.getCursor();
        XSDSource s = new XSDSource(IDataUtil.getString(c, KEY_SYSTEM_ID), IDataUtil.getString(c, KEY_TARGET_NS),
                                    IDataUtil.getString(c, KEY_SOURCE));
        c.destroy();
        return s;
    }

    private String get(String key)
    {
        // A fresh cursor per read, so changes made through the IData interface show up in the
        // getters.
        IDataCursor c = getCursor();
        String s = IDataUtil.getString(c, key);
        c.destroy();
        return s;
    }

    public String getSystemId()
    {
        return get(KEY_SYSTEM_ID);
    }

    public String getTargetNamespace()
    {
        return get(KEY_TARGET_NS);
    }

    public String getSource()
    {
        return get(KEY_SOURCE);
    }
}
