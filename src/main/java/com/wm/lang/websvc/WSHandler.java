package com.wm.lang.websvc;

/** A handler registered on a descriptor, by the name it is registered under. */
public class WSHandler
{
    private String name;
    private String policyType;
    private String effectivePolicyName;

    /**
     * Nothing is checked. Each getter returns the value passed here, null included.
     */
    public WSHandler(String name, String policyType, String effectivePolicyName)
    {
        this.name = name;
        this.policyType = policyType;
        this.effectivePolicyName = effectivePolicyName;
    }

    public String getName()
    {
        return name;
    }

    public String getPolicyType()
    {
        return policyType;
    }

    public String getEffectivePolicyName()
    {
        return effectivePolicyName;
    }
}
