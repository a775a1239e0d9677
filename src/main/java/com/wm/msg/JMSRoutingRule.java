package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Locale;

/**
 * A routing rule of a JMS trigger: the service that runs for a message that passes the rule's
 * filter. The filter is evaluated on the message as IData (its properties and body); the last rule
 * may have no filter and takes every message left.
 */
public class JMSRoutingRule
{
    public static final String KEY_NAME = "name";
    public static final String KEY_SERVICE = "serviceName";
    public static final String KEY_FILTER = "filter";

    private final String name;
    private final NSName serviceName;
    private final Filter filter;

    public JMSRoutingRule(String name, NSName serviceName, Filter filter)
    {
        this.name = name;
        this.serviceName = serviceName;
        this.filter = filter;
    }

    public static JMSRoutingRule create(IData d)
    {
        IDataCursor c = d.getCursor();
        String svc = IDataUtil.getString(c, KEY_SERVICE);
        String f = IDataUtil.getString(c, KEY_FILTER);
        // An empty service name becomes null rather than an NSName. Only a missing filter key
        // gives no filter; an empty string still builds a Filter.
        JMSRoutingRule r = new JMSRoutingRule(IDataUtil.getString(c, KEY_NAME),
            svc == null || svc.length() == 0 ? null : NSName.create(svc), f == null ? null : new Filter(f));
        c.destroy();
        return r;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, KEY_NAME, name);
        // Absent parts are written as null, which create reads back as absent.
        IDataUtil.put(c, KEY_SERVICE, serviceName == null ? null : serviceName.getFullName());
        IDataUtil.put(c, KEY_FILTER, filter == null ? null : filter.getSource());
        c.destroy();
        return d;
    }

    public String getName()
    {
        return name;
    }

    public NSName getServiceName()
    {
        return serviceName;
    }

    public Filter getFilter()
    {
        return filter;
    }

    public boolean isSatisfied(IMessage msg, Locale locale)
    {
        // A rule without a filter takes every message.
        if (filter == null) {
            return true;
        }
        Object data = msg.getData();
        // A body that is not IData reaches the filter as null.
        return filter.isSatisfied(data instanceof IData ? (IData) data : null, locale);
    }
}
