/*
 * Runs internal test subcommands, choosing one by the second token. The subcommands wait for
 * input, evaluate a value or variable reference against the pipeline, set a pipeline variable,
 * parse and evaluate an argument query, or force a failure. Each branch checks its exact token
 * count before acting and then returns. Anything unrecognized falls through to a malformed-command
 * SyntaxError.
 */
package com.wm.app.b2b.server.sim;

public class TestExp extends Expression
{
final static String HELP_STRING = 
"Internal testing functions \n\n" +
"test failure \n\n"+
"    cause a syntax failure in order to test the operation of \n"+
"    the {trap failure} comnad \n\n"+
"test args  \n\n"+
"    prints the current argumemnts \n\n"+
"test wait \n\n"+
"    wait for the enter key \n\n"+
"test value <token> \n"
;

/**
 * Subcommand names compared with context[1] using equals, so matching is case-sensitive; 'aq' is
 * matched as a literal instead.
 */
final static String FAILURE = "failure";
final static String ARGS = "args";
final static String WAIT = "wait";
final static String VALUE = "value";
final static String VARREF = "varref";
final static String VALUEREF = "valueref";
final static String VARSET = "varset";

   public TestExp(Simulator sim)
      {
      super(sim);
      _help = HELP_STRING;
      }

public void interpret(String[] context, String original) 
   {
   // context[0] is the command name itself, so a subcommand token must follow it.
   if (context.length < 2)
      throw new SyntaxError(SyntaxError.MALFORMED);
   
   if (context[1].equals(WAIT))
      {
      _simulator.writeln("waiting ..."); 
      _simulator.waitForInput(); 
      return;
      }
   
   if (context[1].equals(VALUEREF))
      {
      if (context.length != 3)
         throw new SyntaxError(SyntaxError.MALFORMED);
      // The inherited valueRef resolves the token against the pipeline; a null result prints the
      // marker ##null instead of failing.
      Object value =  valueRef(context[2], _simulator.getPipeLine());
      if (value != null)
         _simulator.writeln(value.toString()); 
      else
         _simulator.writeln("##null");
      return;
      }
   
   if (context[1].equals(VARREF))
      {
      if (context.length != 3)
         throw new SyntaxError(SyntaxError.MALFORMED);
      Object value =  varRef(context[2], _simulator.getPipeLine());
      if (value != null)
         _simulator.writeln(value.toString()); 
      else
         _simulator.writeln("##null");
      return;
      }   
   
   if (context[1].equals(VARSET))
      {
      if (context.length != 4)
         throw new SyntaxError(SyntaxError.MALFORMED);
      // Takes exactly a reference and a value, for example {test varset x hello}, which is four
      // tokens in all.
      varSet(context[2], context[3], _simulator.getPipeLine());
      return;
      }
   
   if (context[1].equals("aq"))
      {
      if (context.length != 3)
         throw new SyntaxError(SyntaxError.MALFORMED);
      // The query is parsed starting at offset 0 and always printed; it is evaluated only when the
      // parse leaves it valid.
      ArgsQuery aq = new ArgsQuery(context[2], 0);
      aq.print();
      if (aq.valid)
         _simulator.writeln(aq.eval(_simulator.getArgs(), 
                                    _simulator.getLocals(), 
                                    _simulator.getGlobals(), 
                                    _simulator.getTextManager()));
      return;
      }   
   
   if (context[1].equals(FAILURE))
      {
      // Raises the 'unexpected result' message on purpose, so that failure trapping can be
      // exercised.
      throw new SyntaxError(SyntaxError.FAILURE);
      }
   throw new SyntaxError(SyntaxError.MALFORMED);
   }   

}
