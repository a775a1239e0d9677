/*
 * Implements the reset command, which changes the simulator pipeline in one of three ways chosen
 * by the first argument.
 */
package com.wm.app.b2b.server.sim;

public class ResetExp extends Expression {

    static final String HELP_STRING = 
        "Resets pipeline values \n\n" +
        "reset <key> \n\n" +
        "    <key> is the name of a pipeline variable that is set to false \n" +
        "    -drop <key> is the name of a variable that is dropped \n" +
        "    -pipeline  causes the pipleine to become empty \n";
       
    static final String PIPELINE = "-pipeline";
    static final String DROP     = "-drop";
    
    public ResetExp(Simulator simulator) {
        super(simulator);
        _minimumTokens = 2;
        _help = HELP_STRING;
    }
    
    @Override 
    public void interpret (String[] context, String original) {
        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        
        // The two options are tested before the default case, so a variable literally named
        // -pipeline or -drop can't be set false with this command.
        if (context[1].equals(PIPELINE)) {
           _simulator.resetPipeLine();
        } else if (context[1].equals(DROP)) {
           if (context.length < 3) {
              throw new SyntaxError("malformed command");
           }
           _simulator.getPipeLine().remove(context[2]);
        } else {
           // By default the key is set to Boolean false, so a later report on that key records a
           // failure.
           _simulator.putPipeLine(context[1], new Boolean(false));
        }
    }
}
