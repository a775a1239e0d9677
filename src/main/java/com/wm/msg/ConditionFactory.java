/*
 * Turns condition node data into SimpleCondition or JoinCondition objects, the reverse of
 * AbstractCondition.getAsData. The initialized flag is only set and read here; create does not
 * check it.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds trigger conditions from their node data (see AbstractCondition for the keys): a join
 * type of 0 or none makes a simple condition, 1 (AND), 2 (XOR) or 3 (OR) a join.
 */
public class ConditionFactory
{
    /**
     * Volatile so that a flag set by one thread is seen by the others.
     */
    private static volatile boolean initialized;

    private ConditionFactory()
    {
    }

    /** Readies the factory; called when the trigger manager starts. */
    public static void initialize()
    {
        initialized = true;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static ICondition create(IData def)
    {
        IDataCursor c = def.getCursor();
        String name = IDataUtil.getString(c, AbstractCondition.KEY_NAME);
        String svc = IDataUtil.getString(c, AbstractCondition.KEY_SERVICE);
        // A missing join type defaults to 0 and gives a simple condition; any other value, even
        // one outside 1 to 3, gives a JoinCondition.
        int joinType = IDataUtil.getInt(c, AbstractCondition.KEY_JOIN_TYPE, 0);
        IData[] p = IDataUtil.getIDataArray(c, AbstractCondition.KEY_PAIRS);
        c.destroy();
        List pairs = new ArrayList();
        // Missing pairs give an empty list. A pair without a filter gets a Filter with a null
        // source, which accepts every document.
        for (int i = 0; p != null && i < p.length; i++) {
            IDataCursor pc = p[i].getCursor();
            pairs.add(new MessageTypeFilterPair(IDataUtil.getString(pc, AbstractCondition.KEY_MESSAGE_TYPE),
                new Filter(IDataUtil.getString(pc, AbstractCondition.KEY_FILTER))));
            pc.destroy();
        }
        // An empty or missing service name becomes null rather than an NSName.
        NSName service = svc == null || svc.length() == 0 ? null : NSName.create(svc);
        if (joinType == 0) {
            return new SimpleCondition(name, service, pairs);
        }
        return new JoinCondition(name, service, pairs, joinType);
    }

    public static ICondition[] create(IData[] defs)
    {
        // A null array yields an empty array, not null.
        if (defs == null) {
            return new ICondition[0];
        }
        ICondition[] r = new ICondition[defs.length];
        for (int i = 0; i < defs.length; i++) {
            r[i] = create(defs[i]);
        }
        return r;
    }
}
