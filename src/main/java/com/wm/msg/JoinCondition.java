package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;

/**
 * A condition over several document types joined by activation: AND waits for one document of
 * each type, XOR takes the first of them, OR takes each.
 */
public class JoinCondition extends AbstractCondition
{
    /**
     * Join type codes, returned by getJoinTypeCode; SimpleCondition returns 0 there. The
     * constructor does not check that joinType is one of these.
     */
    public static final int AND = 1;
    public static final int XOR = 2;
    public static final int OR = 3;

    private final int joinType;

    public JoinCondition(String name, NSName serviceName, List pairs, int joinType)
    {
        super(name, serviceName, pairs);
        this.joinType = joinType;
    }

    public String getType()
    {
        return JOIN;
    }

    public int getJoinType()
    {
        return joinType;
    }

    public String[] getDocumentArray()
    {
        return types();
    }

    protected int getJoinTypeCode()
    {
        return joinType;
    }
}
