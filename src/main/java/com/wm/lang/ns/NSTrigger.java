package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A trigger node: it subscribes to documents and hands each one it takes to a service. Its
 * definition is the node data; the trigger's own settings are the record "trigger" in it.
 */
public abstract class NSTrigger extends NSNode
{
    /** The trigger type (the node type under which trigger node.ndf files are kept). */
    public static final NSType TYPE = NSType.create("trigger");

    public static final String KEY_TRIGGER = "trigger";
    public static final String KEY_TRIGGER_TYPE = "trigger_type";
    public static final String KEY_DELIVERY_ENABLED = "deliverEnabled";
    public static final String KEY_EXECUTE_ENABLED = "executeEnabled";

    protected IData nodeData;
    protected NSTriggerType triggerType;
    protected boolean deliveryEnabled = true;
    protected boolean executeEnabled = true;

    protected NSTrigger(Namespace ns, IData node)
    {
        super(ns);
        nodeData = node == null ? IDataFactory.create() : node;
        IDataCursor c = nodeData.getCursor();
        triggerType = NSTriggerType.create(IDataUtil.getString(c, KEY_TRIGGER_TYPE));
        c.destroy();
        setNodeBase(Values.use(nodeData));
        IData t = getTriggerData();
        if (t != null)
        {
            IDataCursor tc = t.getCursor();
            deliveryEnabled = !"false".equals(IDataUtil.getString(tc, KEY_DELIVERY_ENABLED));
            executeEnabled = !"false".equals(IDataUtil.getString(tc, KEY_EXECUTE_ENABLED));
            tc.destroy();
        }
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    public NSTriggerType getTriggerType()
    {
        return triggerType;
    }

    /** The record of the trigger's settings in the node data; null when there is none. */
    protected IData getTriggerData()
    {
        IDataCursor c = nodeData.getCursor();
        IData t = IDataUtil.getIData(c, KEY_TRIGGER);
        c.destroy();
        return t;
    }

    /** The record of the trigger's settings, made when missing. */
    protected IData triggerData()
    {
        IData t = getTriggerData();
        if (t == null)
        {
            t = IDataFactory.create();
            IDataCursor c = nodeData.getCursor();
            IDataUtil.put(c, KEY_TRIGGER, t);
            c.destroy();
        }
        return t;
    }

    protected void putSetting(String key, Object value)
    {
        IDataCursor c = triggerData().getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }

    public boolean getDeliveryEnabled()
    {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean b)
    {
        deliveryEnabled = b;
        putSetting(KEY_DELIVERY_ENABLED, String.valueOf(b));
    }

    public boolean getExecuteEnabled()
    {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean b)
    {
        executeEnabled = b;
        putSetting(KEY_EXECUTE_ENABLED, String.valueOf(b));
    }

    public IData getNodeData()
    {
        return nodeData;
    }

    public Values getValues()
    {
        Values v = Values.use(nodeData).copy();
        v.put(KEY_TRIGGER_TYPE, triggerType.getType());
        return v;
    }

    public IData getAsData()
    {
        return getValues();
    }
}
