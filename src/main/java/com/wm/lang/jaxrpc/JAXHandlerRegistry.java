package com.wm.lang.jaxrpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The handlers registered by name, separately for providers (inbound descriptors) and consumers;
 * descriptors name them in their handler lists.
 */
public class JAXHandlerRegistry
{
    private static final JAXHandlerRegistry current = new JAXHandlerRegistry();

    /**
     * Insertion-ordered, so list gives names in the order they were registered. Providers and
     * consumers keep separate names, so one name may appear in both.
     */
    private final Map<String, Object> providerHandlers = new LinkedHashMap<String, Object>();
    private final Map<String, Object> consumerHandlers = new LinkedHashMap<String, Object>();

    public static JAXHandlerRegistry current()
    {
        return current;
    }

    private Map<String, Object> map(boolean isProvider)
    {
        return isProvider ? providerHandlers : consumerHandlers;
    }

    /** Registers a handler (an IHandler or a javax.xml.rpc.handler.Handler); false if the name is taken. */
    public synchronized boolean register(String name, Object handler, boolean isProvider)
    {
        // A taken name is never replaced. Unregister it first.
        if (name == null || handler == null || map(isProvider).containsKey(name))
            return false;
        map(isProvider).put(name, handler);
        return true;
    }

    public synchronized Object unregister(String name, boolean isProvider)
    {
        return map(isProvider).remove(name);
    }

    public synchronized Object find(String name, boolean isProvider)
    {
        // A null name finds nothing, without a map lookup.
        return name == null ? null : map(isProvider).get(name);
    }

    public synchronized List<String> list(boolean isProvider)
    {
        // A copy, so a caller can iterate it while others register or unregister.
        return new ArrayList<String>(map(isProvider).keySet());
    }
}
