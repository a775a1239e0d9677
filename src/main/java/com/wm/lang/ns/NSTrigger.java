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
    /** Set once init has read the node data; subclasses extend init. */
    protected boolean initialized;

    /**
     * Keeps the node data; init reads it (a subclass calls init when its own fields are set up).
     */
    protected NSTrigger(Namespace ns, IData node)
    {
        super(ns);
        // Missing node data becomes an empty record, so later cursors always have data to read.
        nodeData = node == null ? IDataFactory.create() : node;
        IDataCursor c = nodeData.getCursor();
        // The trigger type sits at the top level of the node data, not in the record "trigger".
        triggerType = NSTriggerType.create(IDataUtil.getString(c, KEY_TRIGGER_TYPE));
        c.destroy();
        setNodeBase(Values.use(nodeData));
    }

    /** Reads the settings from the node data. */
    protected void init()
    {
        setFromData(nodeData);
    }

    /** Takes the trigger's settings from the node data (its record "trigger"). */
    public void setFromData(IData node)
    {
        if (node == null)
            return;
        // nodeData must be replaced first, because getTriggerData reads nodeData.
        nodeData = node;
        IData t = getTriggerData();
        // Without a record "trigger" the current settings stay as they are.
        if (t == null)
            return;
        IDataCursor tc = t.getCursor();
        // Anything but exactly "false", a missing key included, leaves the trigger enabled.
        deliveryEnabled = !"false".equals(IDataUtil.getString(tc, KEY_DELIVERY_ENABLED));
        executeEnabled = !"false".equals(IDataUtil.getString(tc, KEY_EXECUTE_ENABLED));
        // The cursor is destroyed right after, so a subclass must not keep it.
        readSettings(tc);
        tc.destroy();
    }

    /** Reads a kind of trigger's own settings from the record "trigger". */
    protected void readSettings(IDataCursor trigger)
    {
    }

    /** Writes a kind of trigger's own settings into the record "trigger". */
    protected void writeSettings(IDataCursor trigger)
    {
    }

    protected static int getInt(IDataCursor c, String key, int def)
    {
        String s = IDataUtil.getString(c, key);
        // A blank or non-numeric value gives def. " 12 " gives 12 and "x" gives def.
        if (s == null || s.trim().length() == 0)
            return def;
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    protected static long getLong(IDataCursor c, String key, long def)
    {
        String s = IDataUtil.getString(c, key);
        if (s == null || s.trim().length() == 0)
            return def;
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    protected static boolean getBoolean(IDataCursor c, String key, boolean def)
    {
        String s = IDataUtil.getString(c, key);
        // A present value other than "true" (case ignored) gives false, e.g. "yes". Only a missing
        // key gives def.
        return s == null ? def : "true".equalsIgnoreCase(s.trim());
    }

    /** The node was renamed: takes the new name when it had the old one. */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        // Only a node holding the old name is renamed; a null old name changes nothing.
        if (oldName == null || !oldName.equals(getNSName()))
            return false;
        setNSName(newName);
        return true;
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    /** The trigger's full name. */
    public String getName()
    {
        return getNSName() == null ? null : getNSName().getFullName();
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
            // The new record goes into the node data, so later settings land in the same record.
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
        // Field and record are both updated, so setFromData reads the same value back.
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

    /** The node data with the current settings written into its record "trigger". */
    public Values getValues()
    {
        // The settings are written into the copies made here, and the result always holds the
        // current flags.
        Values v = Values.use(nodeData).copy();
        // Written at the top level, where the constructor reads the type.
        v.put(KEY_TRIGGER_TYPE, triggerType.getType());
        Values t = Values.use(getTriggerData());
        // With no record "trigger", a new one is made for the result.
        t = t == null ? new Values() : t.copy();
        IDataCursor c = t.getCursor();
        IDataUtil.put(c, KEY_DELIVERY_ENABLED, String.valueOf(deliveryEnabled));
        IDataUtil.put(c, KEY_EXECUTE_ENABLED, String.valueOf(executeEnabled));
        writeSettings(c);
        c.destroy();
        v.put(KEY_TRIGGER, t);
        return v;
    }

    public IData getAsData()
    {
        return getValues();
    }
}
