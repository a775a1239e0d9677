/* Stand-in for the maker's policy enforcement agent (not available): the message an agent handler works on, with its settings. */
package com.talrero.fabric.agent;

public interface FabricMessageContext
{
    public Object get(String key, Class type);

    public void set(String key, Object value);
}
