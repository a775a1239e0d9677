package com.wm.app.b2b.server.sim;

/**
 * Builds a command line from tokens (literals, and variable references written =name) and runs
 * it in a call of its own, so that its blocks, arguments and locals do not touch the caller's.
 */
public class InterpretExp extends Expression {

    static final String HELP_STRING = "Interprets a command built from tokens \n\n"
            + "interpret <token ...> \n\n"
            + "    the value of each token, a literal or a variable reference =name, is joined \n"
            + "    with blanks into a command line which is then executed in a new call \n";

    public InterpretExp(Simulator simulator) {
        super(simulator);
        _minimumTokens = 2;
        _help = InterpretExp.HELP_STRING;
    }

    @Override
    public void interpret(String[] context, String original) {
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        StringBuffer line = new StringBuffer();
        for (int i = 1; i < context.length; i++) {
            // An unresolvable token aborts the command before any new call is made.
            Object value = valueRef(context[i], _simulator.getPipeLine());
            if (value == null) {
                throw new SyntaxError("improper command");
            }
            if (i > 1) {
                line.append(' ');
            }
            line.append(value.toString());
        }
        // The arguments are read before newCall and pushed into the new call, so the built command
        // sees the caller's arguments.
        String[] args = _simulator.getArgs();
        _simulator.newCall();
        try {
            _simulator.pushArgs(args);
            _simulator.newBlock();
            _simulator.interpret(line.toString());
        } finally {
            // Runs in finally so the caller's call state comes back even when the built command
            // throws.
            _simulator.revertCall();
        }
    }
}
