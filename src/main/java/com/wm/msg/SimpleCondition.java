package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition met by any one document of its types: each such document runs the service.
 */
public class SimpleCondition extends AbstractCondition
{
    public SimpleCondition(String name, NSName serviceName, List pairs)
    {
        super(name, serviceName, pairs);
    }

    public String getType()
    {
        return SIMPLE;
    }

    /** The document types the condition subscribes to. */
    public List<String> getSubscriptionEntries()
    {
        // A new list on each call; changing it does not change the condition.
        List<String> l = new ArrayList<String>();
        String[] t = types();
        for (int i = 0; i < t.length; i++) {
            l.add(t[i]);
        }
        return l;
    }

    protected int getJoinTypeCode()
    {
        // 0 marks no join, beside JoinCondition's AND, XOR and OR codes 1 to 3.
        return 0;
    }
}
