/*
 * Handles the simulator's shutdown command: it writes a notice through the simulator and then
 * flags the simulator to shut down.
 */
package com.wm.app.b2b.server.sim;

public class ShutdownExp extends Expression {
    static final String HELP_STRING =
"Shuts down the simulator \n" +
"\n" +
"shutdown \n";

    public ShutdownExp(Simulator simulator) {
	super(simulator);
        _help = HELP_STRING;
    }

    public void interpret(String[] context, String original) {
	_simulator.write("Preparing for a shutdown\n");
	_simulator.setShutdown();
    }
}
