/*
 * Implements the text command, which edits named text buffers held by the simulator's TextManager.
 * interpret sends {text dest ...} to handleDest and every other form to handleTextCommand,
 * starting at token 1. handleDest either sets the implicit buffer, or sets a temporary destination
 * for a single command and clears it afterward; the name '*' repeats the command for each listed
 * buffer. handleTextCommand maps each subcommand to a TextManager call or toggles the simulator's
 * text mode. It throws MALFORMED for missing operands or unknown words, and IMPROPER when an edit
 * of the current line reports failure.
 */
package com.wm.app.b2b.server.sim;

import java.util.ArrayList;

/**
 * The TextExp class represents the text command.
 */
public class TextExp extends Expression 
{
/**
 * Help for this command; the subcommands it lists, including 'type -notags' and 'on'/'off', are
 * all decided in handleTextCommand.
 */
final static String HELP_STRING = 
"Manipulates the text file generator.  Text is maintained in one or more named "+ 
" buffers --\n"+
"a buffers name exactly matches it's file name \n\n"+

"text dest  <name>  <command ...>   \n\n"+
"     performs the specified <command> on the <name>d buffer \n\n"+

"text dest <name> \n"+
"     establishes an inplicit buffer on which commands are performed when \n"+
"     no dest <name> is specified on a command -- the buffer named 'default' is \n"+
"     the implicit buffer untilotherwise specified \n\n"+

"text <command> \n"+
"     executes the command on the implicit buffer \n\n"+

"     If an implicit buffer name has not been established, the name 'defualt' is used \n\n"+
"     <command> is one of the following: \n\n"+
"     get    -- load the contents from file \n"+
"     put    -- save the contents to file \n"+
"     add    -- add text following the curernt line and become the current line \n"+
"     prepend <text> \n"+
"            -- prepends the specified text to the cuurent line -- <text> may be a delimmited token \n"+
"     append <text> \n"+
"            -- appends the specified text to the current line -- <text> may be a delimted token \n"+
"     replace <text> \n"+
"            -- replaces the current line with the specified text -- <text> may be a delimted token \n"+
"     quit   -- removes the buffer from the script processor (without writing to file) \n"+
"     clear  -- empty the contents but reatin the buffer \n"+
"     top    -- unpositions the current line pointer (above first line) \n"+
"     last   -- position current line pointer to the last item \n"+
"     type   -- display buffer \n\n"+
"     type -notags \n"+
"            -- display text without header and line numbers \n"+
"text <command> \n\n"+

"     executes a command that affects all processing \n"+
"     on     -- script commands an treated as implicit {text add} commands \n"+
"               (this is the default for .skel files \n"+
"     off    -- script commands are processed normally \n"+
"               (this is the default for .sim and all other fiels \n\n"+
"Notes:"+
"1. With the current implementation, reusing the same text buffer name while differing home \n"+
"   directories are employed results in different physical files.  Files associated with a particular \n"+
"   directory are accessible from the text command only when that directory is the current home directory \n"+
"    \n";

/**
 * Subcommand keywords compared with equals, so matching is case-sensitive; 'type' is matched as a
 * literal instead.
 */
final static String DEST = "dest";
final static String ADD = "add";
final static String PUT = "put";
final static String GET = "get";
final static String CLEAR = "clear";
final static String QUIT = "quit";
final static String OFF = "off";
final static String ON = "on";
final static String TOP = "top";
final static String LAST = "last";
final static String PREPEND = "prepend";
final static String APPEND = "append";
final static String REPLACE = "replace";

public TextExp(Simulator simulator)
   {
   super(simulator);
   _help = HELP_STRING;
   // Checked directly in interpret: 'text' plus at least one subcommand token.
   _minimumTokens = 2;
   }

public void interpret(String[] context, String original) 
   {
   boolean push = false;
   boolean pop = false;

   
   // Without this check, reading context[1] would throw ArrayIndexOutOfBoundsException for a bare
   // {text}.
   if (context.length < _minimumTokens)
      throw new SyntaxError(SyntaxError.MALFORMED);
   String command = context[1];
   
   // 'dest' is only recognized as the first token after 'text'; in position 3 handleTextCommand
   // rejects it as malformed.
   if (command.equals(DEST))
      handleDest(context, original);
   else
      handleTextCommand(context, 1);
   }

public void handleDest(String[] context, String unparsed)
   {
   if (context.length < 3) // {text dest}, requires a second token
      throw new SyntaxError(SyntaxError.MALFORMED);
   
   String dest = context[2];
   
   // Exactly three tokens, for example {text dest notes}, changes the implicit buffer persistently
   // instead of running a command.
   if (context.length == 3) // {text dest xxx} sets the implicit dest
      {
      _simulator.getTextManager().setDefaultDest(dest);
      return;
      }
   // dispatch the specified command
   if (dest.equals("*"))
      {
      // With '*', the same subcommand runs once for each name getDestList returns, for example
      // {text dest * put}.
      String[] dests = _simulator.getTextManager().getDestList();
      for (String d : dests)
         {
         // The temporary destination is set around each single command and cleared after it, so
         // later commands go back to the implicit buffer. The clear below also runs if the command
         // throws.
         _simulator.getTextManager().setTempDest(d);
         try
            {
            handleTextCommand(context, 3);
            }
         finally
            {
            _simulator.getTextManager().setTempDest(null);
            }
         }
      }
   else
      {
      // A single named buffer gets the same temporary set-and-reset as the loop above, applied
      // once.
      _simulator.getTextManager().setTempDest(dest);
      try
         {
         handleTextCommand(context, 3);
         }
      finally
         {
         _simulator.getTextManager().setTempDest(null);
         }
      }
   }

public void handleTextCommand(String[] context, int start)
   {
   // start is the index of the subcommand token: 1 for {text <command>} and 3 after {text dest
   // <name>}. count is the number of tokens from the subcommand onward. For example, {text dest
   // notes add hello} has length 5 and start 3, giving count 2, so the operand at context[4]
   // exists.
   int count = context.length - start;
   String command = context[start];
   
   if (command.equals(ADD))
      {
      // count < 2 means the operand token after the subcommand is missing.
      if (count < 2) 
         throw new SyntaxError(SyntaxError.MALFORMED);
      // The operand goes through the inherited valueOf before it is added; add never reports
      // IMPROPER.
      _simulator.getTextManager().add(valueOf(context[start + 1]));  
      }
   else if (command.equals(APPEND))
      {
      if (count < 2) 
         throw new SyntaxError(SyntaxError.MALFORMED);
      // The manager returns false when the append cannot be made, and that result becomes
      // IMPROPER; prepend and replace follow the same rule.
      if (!_simulator.getTextManager().append(valueOf(context[start + 1])))
         throw new SyntaxError(SyntaxError.IMPROPER);
      }
   else if (command.equals(PREPEND))
      {
      if (count < 2) 
         throw new SyntaxError(SyntaxError.MALFORMED);
      if (!_simulator.getTextManager().prepend(valueOf(context[start + 1])))
         throw new SyntaxError(SyntaxError.IMPROPER);
      }
   else if (command.equals(REPLACE))
      {
      if (count < 2) 
         throw new SyntaxError(SyntaxError.MALFORMED);
      if (!_simulator.getTextManager().replace(valueOf(context[start + 1])))
         throw new SyntaxError(SyntaxError.IMPROPER);
      }
   else if (command.equals(PUT))
      _simulator.getTextManager().put();
   else if (command.equals(GET))
      _simulator.getTextManager().get();
   else if (command.equals(CLEAR))
      _simulator.getTextManager().clear();
   else if (command.equals("type"))
      {
      boolean tags = true;
      // Only the token right after 'type' is examined; any other extra token is ignored and the
      // tags stay on.
      if (count > 1 && context[start + 1].equals("-notags"))
         tags = false;
      TextManager tm = _simulator.getTextManager();
      String dest = tm.getDest();
      ArrayList<String> temp = _simulator.getTextManager().getDestArray();
      // The header combines the buffer name from getDest with find().curLine, for example
      // 'Buffer=default(3)'.
      if (tags)
         _simulator.writeln("Buffer=" + dest + "(" + (tm.find()).curLine + ")");
      // Displayed numbers are 1-based positions in the buffer array and advance only when tags are
      // shown.
      int i = 1;
      for (String s : temp)
         {
         if (tags)
            _simulator.write("  " + i++ + ": ");
         _simulator.writeln(s);
         }
      }
   else if (command.equals(TOP))
      {
      _simulator.getTextManager().top();
      }
   else if (command.equals(LAST))
      _simulator.getTextManager().last();
   else if (command.equals(ON))
      _simulator.setTextMode(true);
   else if (command.equals(OFF))
      _simulator.setTextMode(false);
   else if (command.equals(QUIT))
      _simulator.getTextManager().quit();
   else
      throw new SyntaxError(SyntaxError.MALFORMED);
   }
}
