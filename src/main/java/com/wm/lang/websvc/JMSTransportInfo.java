/*
 * Holds the JMS settings of a SOAP over JMS exchange and converts them to and from a jms: URI. The
 * String constructor splits the URI into lookup variant, destination and query, decodes the
 * destination and the values, and puts known keys into fields and jndi- prefixed keys into a
 * property map. getURI rebuilds a URI from chosen groups of fields, and getSettingsAsData and
 * getJndiProperties give other views of the same fields, which setters may change between calls.
 * The two reply-to setters keep the reply-to name and its queue or topic type together.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The JMS settings of a SOAP over JMS exchange and their URI form,
 * jms:lookupVariant:destinationName?param=value&amp;... (lookup variants "jndi", "queue" and
 * "topic"). Besides the parameters of the SOAP/JMS binding (targetService, soapAction,
 * jndiConnectionFactoryName, jndiInitialContextFactory, jndiURL, deliveryMode, priority,
 * timeToLive, replyToName, topicReplyToName) the URI may name the JMS connection alias
 * (wm-jmsconnectionalias) or the endpoint alias (wm-wsendpointalias) that gives the rest; other
 * parameters are JNDI properties.
 */
public class JMSTransportInfo
{
    /**
     * Values of replyToType; they also decide which query key getURI writes for the reply-to name.
     */
    public static final int DESTINATION_QUEUE = 0;
    public static final int DESTINATION_TOPIC = 1;

    protected String lookupVariant;
    protected String destinationName;
    protected String target;
    protected String soapAction;
    protected String jndiConnectionFactoryName;
    protected String jndiInitialContextFactory;
    protected String jndiURL;
    /**
     * JNDI properties from jndi- parameters, keyed without that prefix; null until the first one
     * is read.
     */
    protected Map<String, String> otherJndiProperties;
    protected String jmsConnectionAliasName;
    /**
     * Filled only from the wm-wsendpointalias parameter; there is no setter.
     */
    protected String wsendpointName;
    protected String deliveryMode;
    protected String priority;
    protected String timeToLive;
    protected String replyToName;
    /**
     * Queue unless a topic reply-to name was the last one set.
     */
    protected int replyToType = DESTINATION_QUEUE;
    /**
     * jmsType and waitTime are set only through their setters and are not part of the URI.
     */
    protected String jmsType;
    protected String waitTime;

    /**
     * Leaves every field null and the reply type queue until setters run.
     */
    public JMSTransportInfo()
    {
    }

    /** Reads a jms: URI. */
    public JMSTransportInfo(String uri)
    {
        // A null or non-jms: string leaves every field unset instead of failing; the prefix test
        // is case sensitive.
        if (uri == null || !uri.startsWith("jms:"))
            return;
        String rest = uri.substring(4);
        String query = null;
        int q = rest.indexOf('?');
        if (q >= 0)
        {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        // Only the first colon splits, so jms:queue:a:b gives variant queue and destination a:b;
        // with no colon, as in jms:jndi, the destination stays null. The variant is not decoded.
        int colon = rest.indexOf(':');
        if (colon >= 0)
        {
            lookupVariant = rest.substring(0, colon);
            destinationName = decode(rest.substring(colon + 1));
        }
        else
            lookupVariant = rest;
        if (query == null)
            return;
        // Values are decoded after the split, so an encoded %26 inside a value stays part of it.
        // Keys are compared as written, and a repeated key keeps its last value.
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            // A pair with no = or with an empty key is skipped, and an unknown key without the
            // jndi- prefix falls through every branch and is ignored.
            if (eq <= 0)
                continue;
            String k = pairs[i].substring(0, eq);
            String v = decode(pairs[i].substring(eq + 1));
            if (k.equals("targetService"))
                target = v;
            else if (k.equals("soapAction"))
                soapAction = v;
            else if (k.equals("jndiConnectionFactoryName"))
                jndiConnectionFactoryName = v;
            else if (k.equals("jndiInitialContextFactory"))
                jndiInitialContextFactory = v;
            else if (k.equals("jndiURL"))
                jndiURL = v;
            else if (k.equals("deliveryMode"))
                deliveryMode = v;
            else if (k.equals("priority"))
                priority = v;
            else if (k.equals("timeToLive"))
                timeToLive = v;
            else if (k.equals("replyToName"))
                setReplyToName(v);
            else if (k.equals("topicReplyToName"))
                setTopicReplyToName(v);
            else if (k.equals("wm-jmsconnectionalias"))
                jmsConnectionAliasName = v;
            else if (k.equals("wm-wsendpointalias"))
                wsendpointName = v;
            else if (k.startsWith("jndi-"))
            {
                if (otherJndiProperties == null)
                    otherJndiProperties = new HashMap<String, String>();
                // Example: jndi-java.naming.security.principal=u stores the key
                // java.naming.security.principal with value u.
                otherJndiProperties.put(k.substring(5), v);
            }
        }
    }

    private static String decode(String s)
    {
        try
        {
            // URLDecoder turns + into a space; a malformed % escape throws, and the raw text is
            // kept instead.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
    }

    private static String encode(String s)
    {
        try
        {
            // Spaces become +, which decode turns back into spaces.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }

    private static void param(StringBuffer b, String key, String value)
    {
        // Null and empty values leave no parameter at all, so an empty string does not survive a
        // round trip through the URI.
        if (value == null || value.length() == 0)
            return;
        // The first parameter opens the query with ? and later ones join with &; the destination
        // is encoded, so a ? in it appears as %3F and is not mistaken for the separator.
        b.append(b.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(encode(value));
    }

    public String getURI(boolean includeConnFactoryName, boolean includeJNDIParams,
                         boolean includeJMSConAliasName, boolean includeMessageProperties)
        throws Exception
    {
        // Includes the target service and the jndi- properties.
        return getURI(includeConnFactoryName, includeJNDIParams, includeJMSConAliasName,
                includeMessageProperties, true, true);
    }

    /** The URI of these settings with the parameter groups asked for. */
    public String getURI(boolean includeConnFactoryName, boolean includeJNDIParams,
                         boolean includeJMSConAliasName, boolean includeMessageProperties,
                         boolean includeTargetService, boolean includeOtherProperties)
        throws Exception
    {
        StringBuffer b = new StringBuffer("jms:");
        // A null variant is written as jndi. Example: destination q1 and target svc with
        // includeTargetService give jms:jndi:q1?targetService=svc; with no destination the URI
        // ends in jndi: with its colon.
        b.append(lookupVariant == null ? "jndi" : lookupVariant).append(':');
        if (destinationName != null)
            b.append(encode(destinationName));
        if (includeTargetService)
            param(b, "targetService", target);
        if (includeConnFactoryName)
            param(b, "jndiConnectionFactoryName", jndiConnectionFactoryName);
        if (includeJNDIParams)
        {
            param(b, "jndiInitialContextFactory", jndiInitialContextFactory);
            param(b, "jndiURL", jndiURL);
        }
        if (includeJMSConAliasName)
            param(b, "wm-jmsconnectionalias", jmsConnectionAliasName);
        if (includeMessageProperties)
        {
            param(b, "deliveryMode", deliveryMode);
            param(b, "priority", priority);
            param(b, "timeToLive", timeToLive);
            // The key follows the type set last, so a topic reply-to name reads back through
            // topicReplyToName.
            param(b, replyToType == DESTINATION_TOPIC ? "topicReplyToName" : "replyToName", replyToName);
        }
        if (includeOtherProperties && otherJndiProperties != null)
        {
            // HashMap iteration order is unspecified, so these parameters come out in no fixed
            // order.
            for (Iterator<Map.Entry<String, String>> it = otherJndiProperties.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<String, String> e = it.next();
                param(b, "jndi-" + e.getKey(), e.getValue());
            }
        }
        return b.toString();
    }

    /** The connection settings as the administration pages show them. */
    public IData getSettingsAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // lookupVariant and connectUsing both hold the variant, defaulting to jndi; null fields
        // are left out rather than written as null.
        String variant = lookupVariant == null ? "jndi" : lookupVariant;
        IDataUtil.put(c, "lookupVariant", variant);
        IDataUtil.put(c, "connectUsing", variant);
        if (destinationName != null)
            IDataUtil.put(c, "destinationName", destinationName);
        if (jndiConnectionFactoryName != null)
            IDataUtil.put(c, "jndiConnectionFactoryName", jndiConnectionFactoryName);
        if (jndiInitialContextFactory != null)
            IDataUtil.put(c, "jndiInitialContextFactory", jndiInitialContextFactory);
        if (jndiURL != null)
            IDataUtil.put(c, "jndiURL", jndiURL);
        if (jmsConnectionAliasName != null)
            IDataUtil.put(c, "jmsConnectionAliasName", jmsConnectionAliasName);
        // The extra properties go in as one nested IData, and only when there is at least one.
        if (otherJndiProperties != null && !otherJndiProperties.isEmpty())
        {
            IData other = IDataFactory.create();
            IDataCursor oc = other.getCursor();
            for (Map.Entry<String, String> e : otherJndiProperties.entrySet())
                IDataUtil.put(oc, e.getKey(), e.getValue());
            oc.destroy();
            IDataUtil.put(c, "otherJndiProperties", other);
        }
        c.destroy();
        return d;
    }

    /** The JNDI environment: initial context factory, provider URL and the other properties. */
    public Properties getJndiProperties()
    {
        // These two keys are the standard JNDI names for the initial context factory and the
        // provider URL.
        Properties p = new Properties();
        if (jndiInitialContextFactory != null)
            p.setProperty("java.naming.factory.initial", jndiInitialContextFactory);
        if (jndiURL != null)
            p.setProperty("java.naming.provider.url", jndiURL);
        // Added last, so an extra property with the same key wins: jndi-java.naming.provider.url=x
        // in the URI overrides jndiURL.
        if (otherJndiProperties != null)
            p.putAll(otherJndiProperties);
        return p;
    }

    public String getLookupVariant()
    {
        return lookupVariant;
    }

    public void setLookupVariant(String lookupVariant)
    {
        this.lookupVariant = lookupVariant;
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    public void setDestinationName(String destinationName)
    {
        this.destinationName = destinationName;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public void setSoapAction(String soapAction)
    {
        this.soapAction = soapAction;
    }

    public String getJndiConnectionFactoryName()
    {
        return jndiConnectionFactoryName;
    }

    public void setJndiConnectionFactoryName(String name)
    {
        this.jndiConnectionFactoryName = name;
    }

    public String getJndiInitialContextFactory()
    {
        return jndiInitialContextFactory;
    }

    public void setJndiInitialContextFactory(String factory)
    {
        this.jndiInitialContextFactory = factory;
    }

    public String getJndiURL()
    {
        return jndiURL;
    }

    public void setJndiURL(String jndiURL)
    {
        this.jndiURL = jndiURL;
    }

    public String getJmsConnectionAliasName()
    {
        return jmsConnectionAliasName;
    }

    public void setJmsConnectionAliasName(String name)
    {
        this.jmsConnectionAliasName = name;
    }

    public String getWSEndpointName()
    {
        return wsendpointName;
    }

    public String getDeliveryMode()
    {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode)
    {
        this.deliveryMode = deliveryMode;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public String getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(String timeToLive)
    {
        this.timeToLive = timeToLive;
    }

    /** A queue to reply to. */
    public void setReplyToName(String name)
    {
        // One name field serves both reply types; whichever setter runs last decides the name and
        // whether it is a queue or a topic.
        this.replyToName = name;
        this.replyToType = DESTINATION_QUEUE;
    }

    /** A topic to reply to. */
    public void setTopicReplyToName(String name)
    {
        this.replyToName = name;
        this.replyToType = DESTINATION_TOPIC;
    }

    public String getReplyToDestinationName()
    {
        return replyToName;
    }

    /** 0 for a queue, 1 for a topic. */
    public int getReplyToDestinationTypeAsInt()
    {
        return replyToType;
    }

    public String getJmsType()
    {
        return jmsType;
    }

    public void setJmsType(String jmsType)
    {
        this.jmsType = jmsType;
    }

    public String getWaitTime()
    {
        return waitTime;
    }

    public void setWaitTime(String waitTime)
    {
        this.waitTime = waitTime;
    }
}
