package com.wm.app.b2b.server;

/**
 * Runs the server's shutdown sequence when the JVM is told to end (an interrupt or termination
 * signal) while the server is running and not already shutting down.
 */
class ServerShutDownHook extends Thread
{
    ServerShutDownHook()
    {
        super("Server Shutdown Hook");
    }

    public void run()
    {
        // Skips when a shutdown is already under way, so the sequence never runs twice.
        if (Server.isRunning() && !Server.isShuttingDown()) {
            Server.shutdownSequence("The JVM is ending.");
        }
    }
}
