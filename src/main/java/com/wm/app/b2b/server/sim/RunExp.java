/*
 * Implements run, which executes a script file inside a new call with optional arguments.
 */
package com.wm.app.b2b.server.sim;

public class RunExp extends Expression {

    static final String HELP_STRING = "Runs a script file and optionally passes arguments.  \n\n" +
     
                                       "run <filename> [<arg> ... ] \n\n" +
                                       
                                       "    <filename> is a valid filename that contains a sequence of Simulator commands \n" +
                                       "    <arg> ... is one or more arbitrary tokens passed to the calling script that are \n" +
                                       "    substituted for %1, %2, etc \n";

    public RunExp(Simulator simulator) {
        super(simulator);
        _help = HELP_STRING;
        _minimumTokens = 2;
    }
    
    @Override 
    public void interpret (String[] context, String original) {
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        } 
        
        String[] scriptArgs = null;
        // Tokens after the filename become the script's arguments for %1, %2 and so on; with none,
        // null is passed rather than an empty array. Example: run t.sim a b passes {a, b}.
        if (context.length > _minimumTokens) {
            scriptArgs = new String[context.length - 2];
            System.arraycopy(context, 2, scriptArgs, 0, scriptArgs.length);
        }
        // newCall and revertCall bracket the run, and the finally block makes revertCall execute
        // whether run returns normally or throws.
        _simulator.newCall();
        try {
            _simulator.run(context[1], scriptArgs);
        } finally {
            _simulator.revertCall();
        }
    }
}
