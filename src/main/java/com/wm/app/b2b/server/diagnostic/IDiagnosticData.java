package com.wm.app.b2b.server.diagnostic;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A part of the product (loaded by name) that adds its own section to the diagnostic zip: each
 * method writes its text or file and returns the name of the zip entry for it.
 */
public interface IDiagnosticData
{
    String getRuntimeData(PrintWriter writer);

    String getConfigData(PrintWriter writer);

    /**
     * Writes the raw file to out rather than text, and returns the name of its zip entry.
     */
    String getConfigFile(OutputStream out);
}
