/*
 * Runs a command through the simulator and checks whether it raises a SyntaxError whose message
 * matches an expected trap type. When a named type matches, the command returns quietly, while
 * none and all accept either an error or no error. Any other outcome raises "unexpected result".
 * With -test, nothing fails, and the outcome is instead stored in the pipeline variables trapped
 * and trappederror.
 */
package com.wm.app.b2b.server.sim;

import java.util.HashMap;
import java.util.HashSet;

/** 
 * Expression to perform error trap test
 */
public 
class TrapExp extends Expression {
    static final String HELP_STRING =
        "Performs the command while trapping a Syntax Error \n"+
        "\n"+
        "trap <type> <command> \n" +
        "\n" +
        "    executes the specified <command> with the expectation of a syntax error \n" +
        "    <type> is the type of error expected: \n"+
        "        improper \n" +
        "        misplaced \n" +
        "        malformed \n" +
        "        unknown \n" +
        "        notfound \n" +
        "        terminated \n" +
        "        unexpected \n" +
        "        none \n" +
        "        all \n" +
        "        -test \n" +
        "\n" +
        "    -test indicates that error may not occur; \n" +
        "          sets pipleine variable trapped and trappederror \n" +
        "    <command> is the command to be tested \n" +
        "    if the command does not return the expected syntax error, a failure occurs \n" +
        "\n";

    final static String UNKNOWN      = "unknown";
    final static String MALFORMED    = "malformed";
    final static String MISPLACED    = "misplaced";
    final static String NOTFOUND     = "notfound";
    final static String IMPROPER     = "improper";
    final static String FAILURE      = "unexpected";
    final static String NONE         = "none";
    final static String TERMINATED   = "terminated";
    final static String ALL          = "all";
    final static String TEST         = "-test";

    /**
     * Type words accepted after "trap". -test is checked on its own because it is not in this set.
     */
    static HashSet<String> testTypes = new HashSet<String>();
    /**
     * Maps each SyntaxError message to its type name and is read only in -test mode. A message
     * missing from the map stores null as trappederror.
     */
    static HashMap<String,String> errorTypes = new HashMap<String,String>();

    // valid trap types, and the mapping from syntax error messages to trap types
    static {
        testTypes.add(UNKNOWN);
        testTypes.add(MALFORMED);
        testTypes.add(MISPLACED);
        testTypes.add(NOTFOUND);
        testTypes.add(IMPROPER);
        testTypes.add(FAILURE);
        testTypes.add(TERMINATED);
        testTypes.add(NONE);
        testTypes.add(ALL);

        errorTypes.put("unknown command", UNKNOWN);
        errorTypes.put("malformed command", MALFORMED);
        errorTypes.put("misplaced command", MISPLACED);
        errorTypes.put("scipt not found", NOTFOUND);
        errorTypes.put("improper command", IMPROPER);
        errorTypes.put("unexpected result", FAILURE);
        errorTypes.put("script terminated", TERMINATED);
    }
    
    public
    TrapExp(Simulator simulator)
    {
        super(simulator);
        _help = HELP_STRING;
    }

    public 
    void interpret(String context[], String original) {
        // context[0] is the command word and context[1] is the trap type, so both must be present.
        if (context.length < 2) throw new SyntaxError("malformed command");

        String testName = context[1];

        if (! testTypes.contains(testName) && ! testName.equals(TEST))
             throw new SyntaxError("malformed command");

        boolean test = false;
        String input = "";
        
        if (testName.equals(TEST)) test = true;

        if (test && context.length < 3) throw new SyntaxError("malformed command");
            
        // Rebuilds the command from the tokens after the type, adding a trailing space to each, so
        // ["trap","unknown","foo","x"] gives "foo x ".
        for (int i = 2; i < context.length ; ++i)
            input = input + context[i] + " ";

        // Variable substitution happens here, after trap has parsed its own arguments, and uses
        // the simulator's current args.
        String trinput = _simulator.substitute(input,_simulator.getArgs());

        // Only SyntaxError is caught here, so any other exception from the command passes through.
        try { _simulator.interpret(trinput); }
        catch (SyntaxError e) {
            if (test) {
                // In -test mode, any SyntaxError counts as trapped, whatever its message.
                _simulator.getPipeLine().put("trappederror",errorTypes.get(e.getMessage()));
                _simulator.getPipeLine().put("trapped", new Boolean(true));
                return;
            }
            else {
                // The message must match the requested type exactly: for example, "trap notfound"
                // passes only on "scipt not found", while none and all accept any SyntaxError.
                if (e.getMessage().equals("unknown command") &&
                    testName.equals(UNKNOWN)) return;
                else if (e.getMessage().equals("malformed command") &&
                         testName.equals(MALFORMED)) return;
                else if (e.getMessage().equals("misplaced command") &&
                         testName.equals(MISPLACED)) return;
                else if (e.getMessage().equals("scipt not found") &&
                         testName.equals(NOTFOUND)) return;
                else if (e.getMessage().equals("improper command") &&
                         testName.equals(IMPROPER)) return;
                else if (e.getMessage().equals("unexpected result") &&
                         testName.equals(FAILURE)) return;
                else if (e.getMessage().equals("script terminated") &&
                         testName.equals(TERMINATED)) return;

                else if (testName.equals(NONE) ||
                           testName.equals(ALL))
                    return;
                else throw new SyntaxError("unexpected result");
            }
        }

        // The command raised no error, so only none and all pass in normal mode, while -test
        // records that nothing was trapped.
        if (! test) {
            if (testName.equals("none") ||
                testName.equals("all"))
                return;
            else throw new SyntaxError("unexpected result");
        }
        else {
            _simulator.getPipeLine().put("trappederror", "none");
            _simulator.getPipeLine().put("trapped", new Boolean(false));
        }
    }
}
