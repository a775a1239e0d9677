/*
 * Implements return, which ends a nested run by storing its argument tokens in the simulator's
 * returns field and setting the _returning flag.
 */
package com.wm.app.b2b.server.sim;

public class ReturnExp extends Expression {

    static final String HELP_STRING = 
        "Return to calling script from a nested run command \n\n" +
        "return [<arg1> ...] \n\n" +
        "      <arg1> ... ia a list of returned tokens that can be accessed by the  \n\n" +
        "                 caller using the {args returned} command to assign the tokens \n\n" +
        "                 to the substitutable arguments %1 %2 atc. \n" ;
    
    public ReturnExp(Simulator simulator) {
        super(simulator);
        _help = HELP_STRING;
    }
    
    @Override 
    public void interpret (String[] context, String original) {
        // At nesting level zero there is no calling script, so the command does nothing, not even
        // store its tokens.
        if (_simulator._nest == 0) {
            return;
        }
        
        // Copies every token after the keyword, so a bare return stores an empty array.
        String[] returns = new String[context.length-1];
        System.arraycopy(context, 1, returns, 0, context.length-1);
        _simulator.returns = returns;

        if (_simulator.isInGroup()) {
            _simulator.revertBlock();
        } 
        
        _simulator._returning = true;        
    }
}
