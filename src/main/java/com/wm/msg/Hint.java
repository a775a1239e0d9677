package com.wm.msg;

/**
 * A hint written in a filter as {hint:Name=value}; it tells the subscriber how to treat a message
 * rather than what the message must hold.
 */
public class Hint
{
    /** Take only documents from the dead letter queue. */
    public static final Hint DeadLetterQueue_TRUE = new Hint("DeadLetterOnly", "true");
    /** Take documents already delivered to a client too. */
    public static final Hint IncludeDeliver_TRUE = new Hint("IncludeDeliver", "true");

    private final String name;
    private final String value;

    public Hint(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Hint)) {
            return false;
        }
        Hint h = (Hint) o;
        // Name and value both match without regard to case, so a parsed {hint:deadletteronly=TRUE}
        // equals DeadLetterQueue_TRUE. A null name or value throws here.
        return name.equalsIgnoreCase(h.name) && value.equalsIgnoreCase(h.value);
    }

    public int hashCode()
    {
        // Hashes the name alone, lower-cased in the root locale so the hash does not change with
        // the default locale; hints equal by name and value hash alike.
        return name.toLowerCase(java.util.Locale.ROOT).hashCode();
    }

    public String toString()
    {
        return "{hint:" + name + "=" + value + "}";
    }
}
