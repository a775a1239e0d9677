package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.msg.ICondition;
import com.wm.util.Values;

/** 
 * Supports factory-like access to an arbitrary Trigger.
 * Creates broker triggers or JMS triggers depending on the trigger type.
 */
public class TriggerFactory implements NodeFactory {

    // ----------------------------------------------------------------------
    // NodeFactory methods
    // ----------------------------------------------------------------------

    /** 
     * Create an NSNode from a definition.
     * @param pkg		Package controlling the NSNode (ignored).
     * @param name	Namespace name of the NSNode being created.
     * @param nodeDef	NSNode definition.
     * @return		The resulting NSNode, or null if node definition
     *			is null.
     */
    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        // No definition yields no node.
        if (nodeDef == null)
            return null;
        // If nodeDef contains a trigger record, add the priorityEnabled key,
        // but only if the key is NOT present.
        IData data = nodeDef.getIData();
        IDataCursor dataCursor = data.getCursor();
        if (dataCursor.first("trigger")) {
            IData trgrData = (IData) dataCursor.getValue();
            IDataCursor cursor = trgrData.getCursor();
            if (!cursor.first("priorityEnabled"))
                cursor.insertAfter("priorityEnabled", "false");
            // Both cursors are destroyed once the default is in place.
            cursor.destroy();
        }
        dataCursor.destroy();         // need to destroy the cursor to avoid resource leak.
        
        // A missing trigger_type defaults to a broker trigger.
        String trigType = IDataUtil.getString(nodeDef.getCursor(), "trigger_type");
        if (trigType == null) {
        	trigType = "broker-trigger";
        	// Store the default in the definition as well, to make it explicit
    		IDataUtil.put(nodeDef.getCursor(), "trigger_type", "broker-trigger");
        }
        NSTriggerType nsTriggerType = NSTriggerType.create(trigType);        
        NSTrigger trigger = null;
        // Only broker triggers are attached to the default TriggerManager; every other type is
        // built as a JMSTrigger on the current namespace.
        if (nsTriggerType.isBrokerTrigger()) {
            trigger = Trigger.getInstance(Namespace.current(), nodeDef.getIData());
            ((Trigger)trigger).setManager(TriggerManager.getDefault());
        } else {
            trigger = new JMSTrigger(Namespace.current(), nodeDef.getIData());
            trigger.setNamespace(Namespace.current());
        }
        // The name is applied after construction for both trigger kinds.
        trigger.setNSName(name);
        // the package that loads the node owns it (the package load keeps only nodes with one)
        if (pkg != null)
            trigger.setPackage(pkg);
        return trigger;
    }

    // ----------------------------------------------------------------------
    // Static methods
    // ----------------------------------------------------------------------

    /**
     * Create a Trigger.
     * @param pkg		Package that handle the trigger.
     * @param name		Name of the trigger.
     * @param conditions	Condition data.
     * @return			New Trigger object.
     */
    public static Trigger createTrigger(Package pkg, NSName name, ICondition[] conditions) {
        // This static path always builds a broker trigger under the default manager, whatever the
        // package.
        Trigger trigger = Trigger.getInstance(pkg, name, conditions);
        trigger.setManager(TriggerManager.getDefault());
        return trigger;
    }

}
