package com.wm.lang.ns;

/**
 * The kind of a trigger: one that subscribes on the message broker or locally
 * ("broker-trigger"), or one that consumes from JMS ("jms-trigger").
 */
public class NSTriggerType
{
    public static final String BROKER_TRIGGER = "broker-trigger";
    public static final String JMS_TRIGGER = "jms-trigger";

    private final String type;

    protected NSTriggerType(String type)
    {
        this.type = type;
    }

    public static NSTriggerType create(String type)
    {
        // A null type becomes a broker trigger, so instances made by create always hold a non-null
        // type, and equals and hashCode rely on that.
        return new NSTriggerType(type == null ? BROKER_TRIGGER : type);
    }

    public String getType()
    {
        return type;
    }

    public boolean isBrokerTrigger()
    {
        return BROKER_TRIGGER.equals(type);
    }

    public boolean isJMSTrigger()
    {
        return JMS_TRIGGER.equals(type);
    }

    public boolean equals(Object o)
    {
        return (o instanceof NSTriggerType) && ((NSTriggerType) o).type.equals(type);
    }

    public int hashCode()
    {
        return type.hashCode();
    }

    public String toString()
    {
        return type;
    }
}
