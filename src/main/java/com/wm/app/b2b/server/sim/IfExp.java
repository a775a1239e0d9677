/*
 * Implements the simulator's conditional command. interpret has evalCond parse the condition and
 * report where it ends. Then it either opens a group, when "then" is the only token left, or runs
 * the tokens before or after "else" as a command of their own. A group's state lives in the
 * simulator's skip and flush flags: inside code that is already off, a new group gets flush, and
 * otherwise skip is set to the negated result. The condition is parsed even when it is not
 * evaluated, so the token positions stay correct.
 */
package com.wm.app.b2b.server.sim;

import com.wm.util.Values;

/**
 * Handles "if" and "ifnot": either a group opened by "then" and closed by {end}, or a single line
 * carrying the command to run and, after "else", the command to run otherwise.
 */
public class IfExp extends Expression {

    static final String HELP_STRING = "Performs conditional processing \n\n"
            + "if[not] <condition> then \n"
            + "    causes the ensuing command sequence to execute if <condition> is true (false \n"
            + "    for ifnot), must be terminated by an {elseif}, {else} or {end} command \n\n"
            + "if[not] <condition> <command ...> [else <command ...>] \n"
            + "    executes the first command if <condition> is true, else the second one \n\n"
            + "<condition> is one of \n"
            + "    <name>               evaluates to true if the variable <name> exists and contain true \n"
            + "    <name> -missing      evaluates to true if the variable does not exist \n"
            + "    <name> -equals <[=]value>  evaluates to true if variable matches value \n"
            + "    <name> -ident <name>  evaluates to true if the two variables ref the same object \n"
            + "    -args contain <key>   evaluates to true if the literal <key> is present \n"
            + "    -args count <n>       evaluates to true if <n> args present  \n"
            + "    -args mincount <n>    evaluates to true if at least <n> args present \n"
            + "    -args maxcount <n>    evaluates to true if not more than <n> args present \n"
            + "    -equals <key1> <key>  evaluates to true if the two literal keys are equal \n"
            + "    -startswith <key> <prefix>  evaluates to true if the key value starts with the prefix \n\n"
            + "Notes: \n\n"
            + "1. The general layout of the {if then} sequence is: \n"
            + "   if[not] <condition> then \n" + "      ... \n" + "   elseif[not] <condition> \n"
            + "      ... \n" + "   else \n" + "      ... \n" + "   end \n";

    /**
     * These keywords are matched case-sensitively with equals.
     */
    static final String THEN = "then";
    static final String ELSE_KEY = "else";
    static final String MISSING = "-missing";
    static final String EQUALS = "-equals";
    static final String IDENT = "-ident";
    static final String ARGS_KEY = "-args";
    static final String STARTSWITH = "-startswith";

    public IfExp(Simulator simulator) {
        super(simulator);
        // The command word plus at least one condition token.
        _minimumTokens = 2;
        _help = IfExp.HELP_STRING;
    }

    @Override
    public void interpret(String[] context, String original) {
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        // Runs even while the enclosing block is skipped or flushed, so that a nested group is
        // still matched with its {end}.
        boolean outerOff = _simulator.isSkip() || _simulator.isFlush();
        int[] start = new int[1];
        // While the outer code is off, the condition is only parsed and returns false, but
        // start[0] is still set so that a trailing "then" can be found.
        boolean evaluatesTo = evalCond(context, _simulator, start, !outerOff);
        // Any command word ending in "not" inverts the result; when not evaluating, the inverted
        // value goes unused, because the group sets flush and a single line returns.
        if (context[0].endsWith("not")) {
            evaluatesTo = !evaluatesTo;
        }
        int next = start[0];
        // "then" opens a group only as the last token; "if flag then echo hi" is a single line
        // that runs "then echo hi" as its command.
        if (next == context.length - 1 && context[next].equals(THEN)) {
            // A new block is pushed and marked as a group before its flags are set.
            _simulator.newBlock();
            _simulator.setInGroup(true);
            if (outerOff) {
                _simulator.setFlush(true);
            } else {
                _simulator.setSkip(!evaluatesTo);
            }
            return;
        }
        // A condition with nothing after it, such as "if flag", is rejected here, before the
        // outer-off return, so it fails even inside a branch that is off.
        if (next >= context.length) {
            throw new SyntaxError("malformed command");
        }
        if (outerOff) {
            // A single-line form inside code that is off does nothing.
            return;
        }
        int elseAt = -1;
        // Only the first "else" splits the line; in "if c a else b else d", the else command is "b
        // else d".
        for (int i = next; i < context.length; i++) {
            if (context[i].equals(ELSE_KEY)) {
                elseAt = i;
                break;
            }
        }
        int from = next;
        int to = elseAt < 0 ? context.length : elseAt;
        if (!evaluatesTo) {
            // A false result with no "else" runs nothing.
            if (elseAt < 0) {
                return;
            }
            from = elseAt + 1;
            to = context.length;
        }
        // An empty side is an error, for example "if flag else b" when flag is true, or "if flag a
        // else" when it is false.
        if (from >= to) {
            throw new SyntaxError("malformed command");
        }
        String[] command = new String[to - from];
        System.arraycopy(context, from, command, 0, command.length);
        // The chosen tokens run as a fresh command through the simulator, with listToString's text
        // as their original line.
        _simulator.interpret(command, listToString(command));
    }

    /**
     * Evaluates the condition starting at context[1]. start[0] receives the index of the first
     * token after the condition. With evaluate false the tokens are only parsed and the result is
     * false.
     */
    static boolean evalCond(String[] context, Simulator simulator, int[] start, boolean evaluate) {
        if (context.length < 2) {
            throw new SyntaxError("malformed command");
        }
        Values pipeline = simulator.getPipeLine();
        String first = context[1];
        // -args takes four tokens: context[2] is the operation and context[3] the key, resolved
        // through valueOf.
        if (first.equals(ARGS_KEY)) {
            need(context, 4);
            // start[0] is set before the parse-only return, so callers still learn where the
            // condition ends.
            start[0] = 4;
            if (!evaluate) {
                return false;
            }
            String[] args = simulator.getArgs();
            String op = context[2];
            String key = valueOf(context[3]);
            // "contain" and "contains" both check whether the key equals one of the arguments
            // exactly.
            if (op.equals("contain") || op.equals("contains")) {
                for (int i = 0; i < args.length; i++) {
                    if (key.equals(args[i])) {
                        return true;
                    }
                }
                return false;
            }
            // For the count operations the key must parse as an int; with three arguments and a
            // key of 2, mincount is true while count and maxcount are false. An unknown operation
            // is also a syntax error.
            int n = toInt(key);
            if (op.equals("count")) {
                return args.length == n;
            } else if (op.equals("mincount")) {
                return args.length >= n;
            } else if (op.equals("maxcount")) {
                return args.length <= n;
            }
            throw new SyntaxError("malformed command");
        }
        // Both compare two resolved values case-sensitively: whole equality for -equals and a
        // prefix test for -startswith.
        if (first.equals(EQUALS) || first.equals(STARTSWITH)) {
            need(context, 4);
            start[0] = 4;
            if (!evaluate) {
                return false;
            }
            String key = valueOf(context[2]);
            String other = valueOf(context[3]);
            return first.equals(EQUALS) ? key.equals(other) : key.startsWith(other);
        }
        // "name -missing" takes three tokens and is true only when varRef finds nothing; it is
        // tested before -equals and -ident.
        if (context.length > 2 && context[2].equals(MISSING)) {
            start[0] = 3;
            return evaluate && varRef(first, pipeline) == null;
        }
        if (context.length > 2 && (context[2].equals(EQUALS) || context[2].equals(IDENT))) {
            need(context, 4);
            start[0] = 4;
            if (!evaluate) {
                return false;
            }
            Object value = varRef(first, pipeline);
            // -ident compares object identity and is never true when the first variable is absent.
            if (context[2].equals(IDENT)) {
                return value != null && value == varRef(context[3], pipeline);
            }
            // The right side goes through valueRef, and the values are equal by equals or by equal
            // toString text, so an Integer 5 matches the string "5".
            Object other = valueRef(context[3], pipeline);
            if (value == null || other == null) {
                // Two absent values count as equal; a single absent value is unequal.
                return value == other;
            }
            return value.equals(other) || value.toString().equals(other.toString());
        }
        // A bare name takes two tokens and is true for a Boolean true or a String equal to "true"
        // ignoring case, so "TRUE" passes while "yes" or an absent value is false.
        start[0] = 2;
        if (!evaluate) {
            return false;
        }
        Object value = varRef(first, pipeline);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value instanceof String && ((String) value).equalsIgnoreCase("true");
    }

    private static void need(String[] context, int count) {
        if (context.length < count) {
            throw new SyntaxError("malformed command");
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // A non-numeric count is reported as the same syntax error as any other malformed
            // condition.
            throw new SyntaxError("malformed command");
        }
    }
}
