/*
 * Writes the tokens after the command word to the simulator's output as one line.
 */
package com.wm.app.b2b.server.sim;

/** 
 * Expression to add a message to output stream
 */
public 
class TypeExp extends Expression {
    static final String HELP_STRING =
        "Types a message \n" +
        "\n" +
        "t[ype] <message> \n" +
        "\n" +
        "    <message> is arbitrary message to be typed \n";
    
    public
    TypeExp(Simulator simulator)
    {
        super(simulator);
        _help = HELP_STRING;
    }

    public 
    void interpret(String context[], String original) {
        _simulator.writeln(tokenValuesToString(context, 1, -1));
    }
}
