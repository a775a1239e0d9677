package com.wm.app.b2b.server;

import com.talrero.fabric.agent.FabricAgent;

/**
 * Starts the policy enforcement agent of this process, whose policy manager the web service
 * handlers register their policies with and look them up in.
 */
public class FabricAgentManager
{
    private static FabricAgent gAgent;

    /**
     * Synchronized so concurrent calls store one instance; each call fetches it again.
     */
    public static synchronized void init() throws Exception
    {
        gAgent = FabricAgent.getInstance();
    }
}
