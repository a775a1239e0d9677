package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.dispatcher.comms.OutboundBrokerProducerStrategy;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.control.IControlObject;
import com.wm.control.IControlStrategy;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Reports on the control strategies registered with the ServerController.
 */
public class StrategyUtil
{
    public static final String IDENTITY_KEY = "IDENTITY_KEY";
    public static final String ACTIVE_KEY = "ACTIVE_KEY";
    public static final String MAX_KEY = "MAX_KEY";
    public static final String MIN_KEY = "MIN_KEY";
    public static final String SUSPENDED_KEY = "SUSPENDED_KEY";

    /**
     * One record per control of the strategy: its identity, whether it is suspended and, for a
     * stepped control, its active count and its maximum and minimum. An unknown strategy is an
     * IllegalArgumentException.
     */
    public static IData[] getInfo(String strategyIdentity) throws ControlException
    {
        IControlStrategy strategy = ServerController.getInstance().get(strategyIdentity);
        // An unknown identity is an IllegalArgumentException, not a ControlException.
        if (strategy == null)
            throw new IllegalArgumentException(strategyIdentity);
        ArrayList list = new ArrayList();
        Enumeration e = strategy.list();
        while (e.hasMoreElements()) {
            IControl control = (IControl) e.nextElement();
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            c.insertAfter(IDENTITY_KEY, control.getIdentity());
            // Every value is stored as a string, such as "true" or "5".
            c.insertAfter(SUSPENDED_KEY, String.valueOf(control.isSuspended()));
            // A plain control gets only its identity and suspended state; a stepped control also
            // gets its counts.
            if (control instanceof IControlObject) {
                IControlObject co = (IControlObject) control;
                c.insertAfter(ACTIVE_KEY, String.valueOf(co.getActive()));
                c.insertAfter(MAX_KEY, String.valueOf(co.getMax()));
                c.insertAfter(MIN_KEY, String.valueOf(co.getMin()));
            }
            c.destroy();
            list.add(d);
        }
        return (IData[]) list.toArray(new IData[list.size()]);
    }

    /**
     * The documents the outbound producers hold now (the active counts of the outbound broker
     * producer strategy's controls); 0 when it is not registered.
     */
    public static int getOutboundMessageCount()
    {
        int count = 0;
        try {
            IControlStrategy strategy = ServerController.getInstance().get(OutboundBrokerProducerStrategy.NAME);
            // Not registered means no producer holds anything, so the count is 0.
            if (strategy == null)
                return 0;
            Enumeration e = strategy.list();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                // Controls that are not stepped hold no count and are skipped. For example,
                // actives of 2, 0 and 3 give 5.
                if (o instanceof IControlObject)
                    count += ((IControlObject) o).getActive();
            }
        } catch (ControlException ce) {
            // counted as far as the controls answered
        }
        return count;
    }
}
