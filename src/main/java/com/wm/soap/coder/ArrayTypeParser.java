package com.wm.soap.coder;

import com.wm.util.QName;

/**
 * Works out the SOAP encoding array type of a Java array: the member type is the schema type of
 * the members' class when they all have one registered (anyType otherwise, or for members of
 * mixed classes); an array of arrays is two-dimensional.
 */
public class ArrayTypeParser
{
    public static ArrayType parse(Object[] array, EncodingRegistry er, QName root, String key)
    {
        return parse(array, null, er, root, key);
    }

    public static ArrayType parse(Object[] array, TypeInformation secondaryType, EncodingRegistry er, QName root, String key)
    {
        boolean nested = false;
        int inner = 0;
        Class member = null;
        boolean mixed = false;
        for (int i = 0; i < array.length; i++)
        {
            Object o = array[i];
            if (o == null)
                continue;
            if (o instanceof Object[])
            {
                nested = true;
                Object[] row = (Object[]) o;
                inner = Math.max(inner, row.length);
                for (int j = 0; j < row.length && member == null; j++)
                    member = row[j] == null ? null : row[j].getClass();
                for (int j = 0; j < row.length; j++)
                    mixed |= note(row[j], member) == null && row[j] != null;
                continue;
            }
            if (member == null)
                member = o.getClass();
            else if (!member.equals(o.getClass()))
                mixed = true;
        }
        QName type = null;
        if (secondaryType != null && secondaryType.getSchemaType() != null)
            type = secondaryType.getSchemaType();
        else if (!mixed && member != null)
            type = er.getSchemaType(member);
        if (type == null)
            type = SoapConstants.ANY_TYPE;
        int[] dims = nested ? new int[] {array.length, inner} : new int[] {array.length};
        return new ArrayType(type, dims);
    }

    private static Class note(Object o, Class member)
    {
        if (o == null || member == null)
            return member;
        return member.equals(o.getClass()) ? member : null;
    }
}
