package com.wm.app.b2b.server.sim;

/**
 * The TerminateExp class represents the terminate command: it types a message
 * and ends the script.
 */
public class TerminateExp extends Expression
{

final static String HELP_STRING = 
"Types a message and terminates the script \n\n"+
"terminate <message> \n\n"+
"    <message> is arbitrary message to be typed \n\n"+
"Notes: \n1. This command can be tested via the {test syntax terminated} command \n";

public TerminateExp(Simulator sim)
   {
   super(sim);
   _help = HELP_STRING;
   }

/**
 * All tokens after the command name are joined with a trailing blank each, so "terminate bad
 * input" types "bad input " before the script ends.
 */
public void interpret(String[] context, String original) 
   {
   StringBuffer sb = new StringBuffer();
   for (int i = 1; i < context.length; i++)
	   sb.append(context[i] + ' ');
   this._simulator.writeln(sb.toString());
   // This always throws, even when no message tokens were given; the message is written first so
   // it is seen before the script stops.
   throw new SyntaxError(SyntaxError.TERMINATED);
   }

}
