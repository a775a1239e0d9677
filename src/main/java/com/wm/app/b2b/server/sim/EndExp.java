/*
 * Closes an if group: it is rejected outside a group, and otherwise resets the flush, skip,
 * in-group and default-else flags and then restores the saved block.
 */
package com.wm.app.b2b.server.sim;

public class EndExp extends Expression {

    static final String HELP_STRING = "Marks the end of an {if then}/{elseif}/{else} command sequence \n\n" + "end \n\n" + "Notes: \n\n" + "1. The general layout of the {if then} sequence is: \n" + "   if <condition> then \n" + "      ... \n" + "   elseif <condition> \n" + "      ... \n"
            + "   else \n" + "      ... \n" + "   end \n";

    public EndExp(Simulator simulator) {
        super(simulator);
        _help = EndExp.HELP_STRING;
    }

    @Override
    public void interpret(String[] context, String original) {
        if (!_simulator.isInGroup()) {
            throw new SyntaxError("misplaced command");
        }
        // All four flags are cleared so the next if starts from a clean state.
        _simulator.setFlush(false);
        _simulator.setSkip(false);
        _simulator.setInGroup(false);
        _simulator.setDefaultElse(false);
        _simulator.revertBlock();
    }
}
