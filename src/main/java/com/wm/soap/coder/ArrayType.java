package com.wm.soap.coder;

import com.wm.util.QName;

/** The SOAP encoding array type of an array: its member type and its dimensions. */
public class ArrayType
{
    private final QName memberType;
    private final int[] dimensions;

    public ArrayType(QName memberType, int[] dimensions)
    {
        this.memberType = memberType;
        // Kept as given, not copied; getDimensions hands out this same array.
        this.dimensions = dimensions;
    }

    public QName getMemberType()
    {
        return memberType;
    }

    public int[] getDimensions()
    {
        return dimensions;
    }

    /** The dimensions as the arrayType attribute writes them after the type: "[n]" or "[n,m]". */
    public String getDimensionString()
    {
        // Example: {3, 2} gives "[3,2]"; an empty array gives "[]".
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < dimensions.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(dimensions[i]);
        }
        return sb.append(']').toString();
    }
}
