/*
 * Handles "else" and the elseif forms inside an if group, using shared simulator flags. The skip
 * flag is false while the current branch runs, flush is set once a branch has already run, and
 * defaultElse marks that an else has been seen. An elseif condition is evaluated only when every
 * earlier branch was skipped, and a true result clears skip so its commands run. A token ending in
 * "not" inverts the result.
 */
package com.wm.app.b2b.server.sim;

public class ElseExp extends Expression {

    static final String HELP_STRING = "Performs conditional processiong.  An {if then} command must precede the {elseif} or {else} command \n\n" + "elseif[not] <condition> \n" + "    causes the ensuing command sequence to execute if <condition> is true, \n" + "    must be terminated by another {elseif} or an {end} command \n\n"
            + "<condition> is one of \n" + "    <name>               evaluates to true if the variable <name> exists and contain true \n" + "    <name> -missing      evaluates to true if the variable does not exist \n"
            + "    <name> -equals <[=]value>  evaluates to true if variable matches value \n" + "    <name> -ident <name>  evaluates to true if the two variables ref the same object \n"
            + "    -args contain <key>   evalusate to true if the literal <key> is present \n" + "    -args count <n>       evaluates to true if <n> args present  \n" + "    -args mincount <n>    evaluates to true if at least <n> args present \n"
            + "    -args maxcount <n>    evaluates to true if not more than <n> args present \n" + "    -equals <key1> <key>  evaluates to true if the two literal keys are equal \n" + "                          generally useful for comparing substituted arguments \n"
            + "    -startswith <key> <prefix>  evaluates to true id the key value starts with the prefix \n\n" + "else \n\n" + "    causes the ensuing command sequence to execute if no prior {if} or (elseif}, \n"
            + "    has executed.  Must be terminated by an {end} command.  \n\n" + "Notes: \n\n" + "1. The general layout of the {if then} sequence is: \n" + "   if[not] <condition> then \n" + "      ... \n" + "   elseif[not] <condition> \n"
            + "      ... \n" + "   else \n" + "      ... \n" + "   end \n";

    public ElseExp(Simulator simulator) {
        super(simulator);
        _minimumTokens = 2;
        _help = ElseExp.HELP_STRING;
    }

    @Override
    public void interpret(String[] context, String original) {
        // Both forms are rejected outside a group opened by an if command.
        if (!_simulator.isInGroup()) {
            throw new SyntaxError("misplaced command");
        }
        if (context[0].equals("else")) {
            // A bare "else" takes no arguments, so "else x" is malformed.
            if (context.length > 1) {
                throw new SyntaxError("malformed command");
            }
            // When the previous branch was running, a second else is an error, and otherwise flush
            // is set to record that a branch has already executed.
            if (!_simulator.isSkip()) {
                if (_simulator.isDefaultElse()) {
                    throw new SyntaxError("misplaced command");
                }
                _simulator.setFlush(true);
            }
            // Else always clears skip and records that the default branch has been reached.
            _simulator.setSkip(false);
            _simulator.setDefaultElse(true);
            return;
        }
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        // Any elseif that comes after an else is misplaced.
        if (_simulator.isDefaultElse()) {
            throw new SyntaxError("misplaced command");
        }
        // When the branch before this one ran, the condition is not evaluated and flush marks the
        // rest of the group.
        if (!_simulator.isSkip()) {
            _simulator.setFlush(true);
            return;
        }
        String[] commandT = null;
        int startOfCommandT = 2;
        int startOfCommandF = -1;
        boolean curSkip = _simulator.isSkip();
        boolean curFlush = _simulator.isFlush();
        boolean evaluatesTo = false;
        int[] start = new int[1];
        // The last argument is true on this path, because skip was already checked to be true.
        evaluatesTo = IfExp.evalCond(context, _simulator, start, curSkip || curFlush);
        startOfCommandT = start[0];
        // For example, "elseifnot" with a condition that evaluates to false yields true, so skip
        // is cleared and that branch runs.
        if (context[0].endsWith("not")) {
            evaluatesTo = !evaluatesTo;
        }
        if (evaluatesTo)
            _simulator.setSkip(false);
    }
}
