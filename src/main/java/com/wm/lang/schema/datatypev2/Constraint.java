/*
 * Holds one facet of a simple type: an integer kind, an array of lexical values and a fixed flag.
 * The kind constants double as indexes into NAMES, so facetType(name) and getName() map back and
 * forth. Datatype reads these objects both to check values and to list a type's facets.
 */
package com.wm.lang.schema.datatypev2;

/**
 * A facet restricting a datatype: its kind, its value(s) (several for enumeration and pattern),
 * and whether derived types may change it.
 */
public class Constraint
{
    /**
     * Each kind constant equals the index of its name in NAMES, so the two must stay in the same
     * order.
     */
    public static final int LENGTH = 0;
    public static final int MIN_LENGTH = 1;
    public static final int MAX_LENGTH = 2;
    public static final int PATTERN = 3;
    public static final int ENUMERATION = 4;
    public static final int WHITESPACE = 5;
    public static final int MAX_INCLUSIVE = 6;
    public static final int MAX_EXCLUSIVE = 7;
    public static final int MIN_INCLUSIVE = 8;
    public static final int MIN_EXCLUSIVE = 9;
    public static final int TOTAL_DIGITS = 10;
    public static final int FRACTION_DIGITS = 11;

    static final String[] NAMES = {
        "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
        "maxInclusive", "maxExclusive", "minInclusive", "minExclusive", "totalDigits", "fractionDigits"
    };

    private final int facetType;
    private final String[] value;
    private final boolean fixed;

    public Constraint(int facetType, String[] value, boolean fixed)
    {
        this.facetType = facetType;
        this.value = value;
        this.fixed = fixed;
    }

    /** The facet kind of a facet name, -1 when the name is not a facet. */
    public static int facetType(String name)
    {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getFacetType()
    {
        return facetType;
    }

    public String getName()
    {
        // A kind outside 0 to 11, such as the -1 that facetType returns for an unknown name,
        // throws ArrayIndexOutOfBoundsException here.
        return NAMES[facetType];
    }

    public String[] getValue()
    {
        return value;
    }

    public String getFirstValue()
    {
        // Returns null for a null or empty value array, so callers that parse it with
        // Integer.parseInt need at least one value.
        return value == null || value.length == 0 ? null : value[0];
    }

    public boolean getFixed()
    {
        return fixed;
    }

    public String toString()
    {
        // Several values are joined with '|', so an enumeration of a and b prints enumeration=a|b,
        // and a null value array prints only the name and '='.
        StringBuffer sb = new StringBuffer(getName()).append('=');
        for (int i = 0; value != null && i < value.length; i++) {
            sb.append(i > 0 ? "|" : "").append(value[i]);
        }
        return sb.toString();
    }
}
