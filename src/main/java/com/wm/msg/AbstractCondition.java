/*
 * Holds the name, service and type/filter pairs shared by simple and join conditions, and tests a
 * message against them. isSatisfied finds the first pair whose message type equals the message's
 * type and lets that pair's filter decide on the message body. getAsData writes the name, the
 * service, the join code from the subclass and each pair's type and filter source into IData, in
 * the key layout ConditionFactory.create reads back. The pairs list is returned directly by its
 * getter, so a caller that changes it changes the condition.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What simple and join conditions share: a name, a service and the document types with their
 * filters. A message meets the condition when it is of one of the types and passes its filter.
 */
public abstract class AbstractCondition implements ICondition
{
    public static final String KEY_NAME = "conditionName";
    public static final String KEY_SERVICE = "serviceName";
    public static final String KEY_JOIN_TYPE = "joinType";
    public static final String KEY_PAIRS = "messageTypeFilterPairs";
    public static final String KEY_MESSAGE_TYPE = "messageType";
    public static final String KEY_FILTER = "filter";

    protected String name;
    protected NSName serviceName;
    /**
     * Filled by copying the constructor argument, so later changes to the caller's list do not
     * reach the condition; order matters because isSatisfied uses the first pair with a matching
     * type.
     */
    protected List pairs = new ArrayList();

    protected AbstractCondition(String name, NSName serviceName, List pairs)
    {
        this.name = name;
        this.serviceName = serviceName;
        // A null list leaves the condition with no pairs, so isSatisfied is false for every
        // message.
        if (pairs != null) {
            this.pairs.addAll(pairs);
        }
    }

    public String getName()
    {
        return name;
    }

    public NSName getServiceName()
    {
        return serviceName;
    }

    public List getMessageTypeFilterPairs()
    {
        return pairs;
    }

    public boolean isSatisfied(IMessage msg)
    {
        return isSatisfied(msg, null);
    }

    /**
     * Only the first pair with a matching type is tried; if its filter rejects, a later pair for
     * the same type is not consulted. Example: with pairs [A/x, B/y], a message of type B is
     * checked only against y. A body that is not IData reaches the filter as null, so every %path%
     * in it reads null.
     */
    public boolean isSatisfied(IMessage msg, Locale locale)
    {
        if (msg == null) {
            return false;
        }
        for (int i = 0; i < pairs.size(); i++) {
            MessageTypeFilterPair p = (MessageTypeFilterPair) pairs.get(i);
            if (p.getMessageType().equals(msg.getType())) {
                Object data = msg.getData();
                return p.getFilter().isSatisfied(data instanceof IData ? (IData) data : null, locale);
            }
        }
        return false;
    }

    /** The document types, in order. */
    protected String[] types()
    {
        String[] t = new String[pairs.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = ((MessageTypeFilterPair) pairs.get(i)).getMessageType();
        }
        return t;
    }

    /** The condition as node data, as ConditionFactory.create reads it. */
    public IData getAsData()
    {
        IData[] p = new IData[pairs.size()];
        for (int i = 0; i < p.length; i++) {
            MessageTypeFilterPair mp = (MessageTypeFilterPair) pairs.get(i);
            p[i] = IDataFactory.create();
            IDataCursor c = p[i].getCursor();
            IDataUtil.put(c, KEY_MESSAGE_TYPE, mp.getMessageType());
            // A filter with no source is written as an empty string, which Filter reads back as
            // accepting every document.
            IDataUtil.put(c, KEY_FILTER, mp.getFilter().getSource() == null ? "" : mp.getFilter().getSource());
            c.destroy();
        }
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, KEY_NAME, name);
        IDataUtil.put(c, KEY_SERVICE, serviceName == null ? null : serviceName.getFullName());
        // Stored as a string: 0 for a simple condition, the join type for a join; ConditionFactory
        // reads it back with getInt.
        IDataUtil.put(c, KEY_JOIN_TYPE, String.valueOf(getJoinTypeCode()));
        IDataUtil.put(c, KEY_PAIRS, p);
        c.destroy();
        return d;
    }

    /**
     * Decides what ConditionFactory.create rebuilds: 0 gives a SimpleCondition, any other value a
     * JoinCondition.
     */
    protected abstract int getJoinTypeCode();
}
