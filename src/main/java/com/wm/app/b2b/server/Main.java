package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;

/**
 * Starts the server from its home directory, the working directory (config/, packages/, logs/
 * relative to it). Command line: -port N (the primary port), -diagnosticPort N (the diagnostic
 * port), -debug LEVEL, -log FILE|none, -safeboot. Returns when the server has shut down, and ends
 * the process.
 */
public final class Main
{
    private static String gDiagnosticPort;

    private Main()
    {
    }

    public static void main(String[] args)
    {
        gDiagnosticPort = null;
        // Only the value after -diagnosticPort is kept here, and the last one given wins. A
        // trailing -diagnosticPort with no value is ignored. Server.start still gets every
        // argument.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-diagnosticPort".equalsIgnoreCase(args[i])) {
                gDiagnosticPort = args[i + 1];
            }
        }
        try {
            // marks a running server; Server.run deletes it when the process ends
            new File("LOCKFILE").createNewFile();
        } catch (IOException e) {
            System.err.println("Cannot create LOCKFILE: " + e.getMessage());
        }
        Server.start(args);
        // Ends the process even if threads the server started are still running.
        System.exit(0);
    }

    /** The diagnostic port given on the command line, or null. */
    public static String getDiagnosticPort()
    {
        return gDiagnosticPort;
    }
}
