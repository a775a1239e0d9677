/*
 * Implements the simulator's help command, whose text comes from a usage string assembled once at
 * class load and from a table of built-in topic texts. interpret picks a path from the second
 * operand. With no operand it shows this command's own usage, and with "*" it walks every listed
 * command and topic. With "-file" it echoes marked header lines from a file under the simulator
 * home directory. Any other name goes first to that command's Expression, then to topicHelp, then
 * to the simulator's own help hook. All output goes through the shared simulator's write and
 * writeln, and topicHelp serves both the single-name path and typeAllHelp.
 */
package com.wm.app.b2b.server.sim;

import com.wm.util.EncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Help command expression that is built around the Simulator passed to its constructor and reaches
 * it through the inherited _simulator field.
 */
public class HelpExp extends Expression
{

  /**
   * Command names listed in the usage text and walked by typeAllHelp. typeAllHelp calls help()
   * directly on whatever getExpression returns for each entry, so every name here must resolve to
   * a registered expression.
   */
  final static String [] commands = 
  {
                                        "args",        
                                        "convert",
                                        "create",      
                                        "delete",  
                                        "else", 
                                        "end", 
                                        "help",      
                                        "if",  
                                        "interpret",      
                                        "list",   
                                        "load",      
                                        "option",      
                                        "print",     
                                        "report",      
                                        "reset",     
                                        "return",   
                                        "run",    
                                        "set", 
                                        "shutdown",
                                        "terminate",            
                                        "test",     
                                        "text",
                                        "trap",   
                                        "type",     
                                        "util",  
                                        "validate",
                                                          
  };
  
  
  /**
   * Topic names listed in the usage text and walked by typeAllHelp, each of which needs a matching
   * branch in topicHelp. topicHelp also answers "option", "keyword", "nsname" and "errors", which
   * are missing here, so they appear only when asked for by name and never under "*" or in the
   * usage list.
   */
  final static String [] topics = 
  {
                                        "terms",                                                
                                        "varref",
                                        "value",
                                        "shorttoken",
                                        "longtoken",
                                        "nametoken",
                                             
                                         "script",                                               
                                         "template",
                                         "argref",
  };
  
  /**
   * Divider written before each entry in typeAllHelp and once more after the last one, so every
   * entry is framed above and below.
   */
  final static String SEP = "--------------------------------------------------------------------------------------------";
  
  final static String SHUTDOWN_HELP_STRING = "Shuts down the simulator" + "\n";
  /**
   * Appended to the name as the user typed it, and it carries its own newline, so it is emitted
   * with write rather than writeln.
   */
  final static String COMMAND_NOT_SUPPORTED = " - this command is not supported" + "\n"; 

  /**
   * Left non-final because the static block below appends the command list, the topic list and the
   * notes. Class initialization finishes before any constructor runs, so _help always receives the
   * completed text.
   */
  static String HELP_STRING = 
       "Display usage information for a command or topic, or for all commands and topics " + "\n" +
       "\n" +
       "help <name> " + "\n" +
       "\n" +
       "    <name> is the name of a command and is one of: " + "\n" +
       "\n";
      

   // add the command and topic lists and the usage notes
   static {
     // Each command goes on its own line with an eight-space indent, in array order, so the
     // printed list follows the order of commands.
     for ( String x: commands ) HELP_STRING += ("        " +x + "\n");
     HELP_STRING += ( "\n" + "    or " + "<name> is the name of a topic and is one of: " + "\n" + "\n");
     // Topics are appended the same way after the "or" line, in the order of topics.
     for ( String x: topics ) HELP_STRING += ("        " +x + "\n");
     // Closing part of the usage, covering the "*" and "-file" forms, which interpret handles
     // before any name lookup, followed by the notation notes used throughout the help texts.
     HELP_STRING += ( "\n" + "    or " + "<name> is * which causes all commands and topics to display " + "\n" + "\n" +
                      "help -file <filepath> prints the help header from the named file " + "\n" + "\n" +
                      "   Displays help header in the file explicitly named by <filepath> which " + "\n" +
                      "   is a file URL specified as a {shorttoken} " + "\n" + "\n" +
                      "Notes: " + "\n" + "\n" +
                      "1. Plain text is entered as is, for example, help text such as: " + "\n" +
                      "        create schema <name> -xsd < file> -domain <dname> " + "\n" +
                      "   The 'create' command and 'schema' {keyword} are enterred exactly as is " + "\n" +
                      "2. Place holders for command operands are enclosed in < >, for example in the above help, " + "\n" +
                      "   <name> is an {nsname} suppplied by the user, for example: " +"workspace1:temp " + "\n" + 
                      "   and < file> is a {shortoken} specifyinf a URL, for example: " + "D:tests/sample.xsd " + "\n" +
                      "3. Keywords begin with - and are enterred as is, keyword-value pairs are usually presented " + "\n" +
                      "   as kewywords followed by an operand place holder, for example: " + "-domain <dname> " + "\n" +
                      "4. References to defined terms and other commands are enclosed in { }, for example " + "\n" +
                      "   {keyword}, {shorttoken},  the {exit} command, etc. " + "\n" +
                      "") ;
     
   }

   /**
    * Binds the expression to the simulator that supplies the pipeline, the home directory, the
    * expression registry and the output methods.
    */
   public HelpExp(
         Simulator   simulator
       )
  {
    super(simulator);
    
    // Stores the completed usage text as this expression's own help, so a bare "help" and the
    // "{help}" entry under "*" show the command and topic lists.
    _help = HELP_STRING;
  }


  /**
   * context holds the tokenized command, with context[0] being the command word itself, so
   * context.length == 1 means no operand was given. The original line is not used here.
   */
  @Override
  public void interpret(
                        String[] context,
                        String    original
                       )
  {
    // A bare "help" prints this command's own usage and stops.
    if ( context.length ==  1 )
    {
      help();
      return;
    }
    
    // 2nd operand is the command
    String command = context[1].toLowerCase();
    
    // check for help on all commands and topics
    if ( command.equals("*") )
    {
      typeAllHelp();
      return;
    }
    
    // -file operand
    if ( command.equals("-file") )
    {
      // The -file form needs a path in context[2], so "help -file" alone is rejected as malformed
      // before any file access.
      if ( context.length < 3 ) throw new SyntaxError("malformed command");
      String prefix =  "";
      // A prefix is taken only when "-prefix" sits exactly in the fourth position and has a value
      // after it, as in "help -file notes.txt -prefix =p", where length is 5. If "-prefix" has no
      // value the length is 4 and the option is passed over.
      if ( context.length > 4 && context[3].equals("-prefix") )
      {
        // valueRef resolves the operand against the pipeline, so the prefix may be a literal or an
        // =varref. The cast assumes the result is a String.
        prefix = (String)valueRef(context[4], _simulator.getPipeLine() );
      }
      
      BufferedReader in = null;
      try
      {
        // The path is always resolved through File(parent, child) with the simulator home
        // directory as parent, so a relative path such as tests/run.scr is read from under that
        // directory.
        File f = new File(_simulator.getHomeDirectory(), context[2]);            
        // The file is decoded with the encoding EncUtil reports for files, not with the platform
        // default.
        InputStreamReader isr = new InputStreamReader( new FileInputStream(f), EncUtil.getFileEncoding() );
        in = new BufferedReader( isr );
        String input;        
        while (  (input = in.readLine()) != null)
        {
          
          if ( input.startsWith("*-h") || input.startsWith("*!!") )
          {
            _simulator.writeln( input.substring(3) );
            continue;
          }
          // XML-comment header lines lose the six-character marker, then one leading blank, then a
          // trailing "-->", and the prefix goes in front. For example, "<!--!! create schema -->"
          // with prefix "# " prints "# create schema ", keeping the blank that stood before "-->".
          // Lines matching neither marker are skipped.
          if (input.startsWith("<!--!!") )
          {
            String s = input.substring(6);
            if (    s.startsWith( " " ) ) s = s.substring(1);
            if (    s.endsWith( "-->" ) ) s = s.substring(0, s.length()-3 );
            _simulator.writeln( prefix + s );
            continue;
          }
        }
      }
      catch (Exception e )
      {
      }
      finally
      {
        // The reader is closed only if it was created. If opening the file failed, in is still
        // null and nothing needs closing, and any error while closing is dropped as well.
        try
        {
          if ( in != null ) in.close();
        }
        catch (IOException ein )
        {
        }
      }
      // Any exception while opening or reading simply ends the listing, leaving the lines already
      // printed. Returning here keeps "-file" from being looked up as a command name.
      return;
      
    }
    
    // check for command or topic
    Expression exp = _simulator.getExpression(command);
    if ( exp != null )
    {
      exp.help();
    }
    else if (  topicHelp(command) )
    {
     // already taken care of 
    }
    
    // let some other interpreter try
    else if ( _simulator.help( command ) )
    {
      
    }
    
    // no help on this one ...
    else
    {
      // Echoes context[1] in its original case, not the lowercased name used for the lookup.
      _simulator.write( context[1] + COMMAND_NOT_SUPPORTED ); 
    }
    
 }
  
  /**
   * Prints each command's help and then each topic's help, separated by SEP lines. The "{name}: "
   * header is written without a newline, so each help text begins on the same line as its header.
   */
  void typeAllHelp()
  {  
    for ( String c : commands )
    {
      _simulator.writeln( SEP );
      _simulator.write("{"+c+"}: ");
      Expression exp = _simulator.getExpression(c);
      // No null check is made here, which is why each name in commands must be resolvable by
      // getExpression.
      exp.help();
    }
  
    for ( String c : topics )
    {
      _simulator.writeln( SEP );
      _simulator.write("{"+c+"}: ");
      // The boolean result is ignored; a topic listed without a matching branch would print only
      // its "{name}: " header.
      topicHelp(c);
    }
    
    _simulator.writeln( SEP );
  }

  /**
   * Writes the topic's text and returns true when c matches a known topic exactly; otherwise it
   * writes nothing and returns false, so interpret can try the next source. Matching is
   * case-sensitive, and interpret lowercases the name before calling.
   */
  boolean topicHelp(String c)
  {
    String help = null;
    
    // "terms" is tested by a standalone if, before the else-if chain begins. No later branch
    // matches "terms", so its text survives to the final write.
    if ( c.equals("terms") )
    {
      help = "These terms are used throughout the help in accordance with their associated definition: \n" +
             "\n" +
             "{shorttoken}  a blank-delimied token, for example:  create, exit, -xsd, 123, xyz=123 =a /d etc. \n" +
             "              Short tokens may contain any character (except blanl). and \n" +
             "              they must not begin or end with a '~' character. \n" +
             "{longtoken}   a token delimited by a beginning and ending '~' character. \n" +
             "              Long tokens may contain embeded blanks and '~' characters, but note that a \n" +
             "              '~' followed by a blank ends the token \n" +
             "              Example:  ~this is a very~long   token~   ~so is~this~  \n" +
             "{nametoken}   a {shorttoken} that does not begin with '=' or '-' or contain a '.'  \n" +
             "              Name tokens are typically used to refernece pipleline variables \n" +
             "{option}      A {shorttoken} that usually begins with a '-' character \n" +
             "              Examples: -rootname -domain ... etc. /n" +
             "{keyword}     A {shorttoken} that does not typically begin with '-' \n" +
             "              Keywrods are a fixed part of command syntax \n" +
             "              Example: in the command 'convert node input' node is a {keyword} \n" +
             "These are the fundamental tokens from which all commands are constucted. \n" +
             "View the {value} and {varref} topics for the most common uses of these terms \n";
    }
    
    
    if ( c.equals("shorttoken") )
    {
      help = "A {shorttoken} is a blank-delimied token, for example:  create, exit, -xsd, 123, xyz=123 =a /d etc. \n" +
             "Short tokens may contain any character (except blank), and they must not begin or end \n" +
             "with a '~' character. \n";
    }
    
    else if ( c.equals("longtoken") )
    {
      help = "A {longtoken} is a token delimited by a beginning and ending '~' character \n" + 
             "              Long tokens may contain embeded blanks and ~ characters, but a \n" +
             "              ~ followed by a blank ends the token \n" +
             "              Example:  ~this is a very~long   token~ \n" +
             "                        ~this is two~ ~separate tokens~ \n";
    }
    
    else if ( c.equals("nametoken") )
    {
      help = "A {nametoken} is a {shorttoken} that does not begin with '=', '/', '-', \n" +
             "or contain a '.' \n" +
             "Name tokens are typically used to refernece pipleline variables or as a literqal \n" +
             "namespace name \n";
    }
    
    else if ( c.equals("option") )
    {
      help = "An {option} is a {shorttoken} that usually begins with a '-' character \n" +
             "Examples: -rootname -domain ... etc. \n";
    }
    
    else if ( c.equals("keyword") )
    {
      help = "A {keyword} is {shorttoken} that does not typically begin with '-', '/', or '='. \n" +
             "Keywords are a fixed part of the command syntax \n" +
             "Example: in the command 'convert node input' node is a {keyword} \n";
    }
    
    else if ( c.equals("nsname") )
    {
      help = "An {nsname} is a {shorttoken} that is a name in the simulator namespace - \n" + 
              "it is analagous to an IS namespace \n";
    }

    else if (c.equals("value"))
    {
      // The value topic explains literal and =varref operands and the backslash escapes, the form
      // that valueRef in the -file path accepts for -prefix.
      help = "Some commands use a {value} as a way to provide flexible command input.  A value \n" +
      "may be a literal or a variable reference in one of the following forms: \n" +
      "    literal   a {shorttoken} that is used as is, it may not begin \n" +
      "              with an '=' \n" +
      "              Examples:  d:/files/help.txt, 123, and hello are {shorttokens} \n" +
      "              a {longtoken} that is used as is \n" +
      "              Example: ~hello   world~  \n" +
      "              The leading and trailing ~ are stripped before the value is used by the commnad \n" +
      "    variable  A variable value is substituted.  Variable values are of the form \n"+
      "              ={varref} \n" +
      "              Examples:  =x =x.1 =a.=n \n" +
      "Escape characters are also processed before the value is used. Escape characters include: \n" +
      "    \\b  the blank character -- useful if a {value} contains a blank \n" +
      "    \\e  the equals character -- useful if a {value} literal begins with an '=' \n" +
      "    \\p  the percent character -- useful is a literal contains a '%' chareacter \n" +
      "    \\t  the tilde (token) character -- useful if a literal conntains a free-standing '~' \n" +
      "         for example ~this contains embeded \\t characters~ \n" +
      "    \\n  the newline character -- useful is a literal cotnains a newline \n" +
      "    \\d  the dot character -- useful if a {value} starts with a '.' character \n" +
      "Note that escape characters are not handled by script substitution, so an escape is passed \n" +
      "through multiple levels of script calls \"as is\" and is evaluated only at the point of use by \n" +
      "a command \n";
    }
    else if (c.equals("errors" ))
    {
      // Reachable only as "help errors", since "errors" is not in topics and so never appears
      // under "*".
      help =
       "The possible types of errors are: \n" +
       "    unknown command   -- the command is not recognized \n" +
       "    malformed command -- the command is recognized, but it contains a syntax error \n" +
       "    misplaced command -- the command is improperly placed, for example an {else} without a \n" +
       "                         preceding {if} \n" +
       "    script not found  -- the script file specified on a run command cannot be found \n" +
       "    improper command  -- the command is syntactically valid, but attempting an improper operation, \n" +
       "                         for example {ars pop} when only one argument list remains \n" +
       "    unexpected result -- an internal failure has occurred \n\n";
    }
    else if (c.equals("script"))
    {
      // The script topic summarizes line rules and the common % argument references, and it sends
      // readers to the argref topic for the full set.
      help = "A simulator script is a file containing one or more simulator commands in the following format: \n" +
             "- one command per line, no continuation is possible \n" +
             "- argumnet references (%1, %2, etc) are substituted completely BEFORE \n" +
             "  any other tokenization or syntax analysis is performed\n" +
             "- the first token on a line is the command name \n" +
             "- a line in which the first non-blank character is * is a comment \n" +
             "- blank lines are ignored \n" +
             "- there are two types of commands:  - script control commands: {if}, {else}, {return}, etc. \n" +
             "  - script services: {create schema}, {validate}, {load node}, etc. \n" +
             "- options and option/value pairs usually begin with -, for example: -pretty, -domain test1 \n" +
             "- to simplify script writing, when an option is repeated on a command, the last instance \n" +
             "  is used and unknown options are ignored \n" +
             "- argument substitution in script files: \n" +
             "  - symbols %1 through %9, are replaced by the corresponding 1st through 9 arguments \n" +
             "  - %!n accesses arguments from the end, for example %!3 is 3rd from the end \n" +
             "  - %(nn) is used when the index is > 9, for example %(11) or %(!11) \n" +
             "  - %# is the numbe rof arguments \n" +
             "  - %* is all of the arguments separated by a single blank \n" +
             "  - %(n1:n2) is a list of of argumnets n1 through n2, for example #(2:6), #(2,!2), etc. \n"+
             "  - %(n1,n3,n3) is a list of separate arguments joined together, for example #(1,3,!1) \n"+
             "  - the symbol %+n is replaced by the n'th and all reamaining argument values \n"+
             "  - the symbol %-n is replaced by the first througn n'th argument values \n" +
             "  - %% is substituted as a single % \n" +
             "  - %? is replaced by an empty string and suspends substitution, a subsequent %? resumes substitution \n"+
             "  - the symbol %:var: where var is a {varref} to pipeline variable, is replaced by  \n" +
             "    a the value of the pipeline variable -- see the {varref} topic. \n" +
             "    For example %:time: substitutes the string value of the pipeline variable 'time' \n" +
             "  - for a complete list of argument references, view the {argref} help topic \n" +
             "\n"; 
             
    }
    else if ( c.equals("varref"))
    {
      help = "Some commands use a {varref} to specify the name of a pipeline variable whos value \n" + 
             "is retrieved or set by the command.  There are three forms: \n" +
             "    name    access a pipeline variable 'name'.  'Name' must be a {nametoken} \n" +
             "            For example, the command 'convert node xyz' executes the convert command \n" +
             "            which expects to find an xml node in the pipeline variable 'xyz' \n" +
             "    cname.name   access the pipeline varianle 'cname' which must contain a collection (e.g. an \n" +
             "                 IData or an array), and then acces the the 'name' element \n" +
             "                 of the collection.  For IData values, 'name' is a literal key, \n" +
             "                 for arrays, it is a literal array index. \n" +
             "                 Both 'name' and 'cname' must be {nametokens} \n" +
             "    cname.=name  is similar to cname.name, but the value of pipeline variable 'name' \n" +
             "                 is used as an index, rather than treating 'name' as a literal \n" +
             "{varref}s may be used where a command specifically supports it. \n" +
             "For example, help text such as 'print object <name> where <name> is a {varref}' indicates \n" +
             "that a command such as 'print object x.1' obtains the value of pipeline variable x', \n" +
             "then obtains the object at index 1, and then prints the object value. \n +";
      
    }
    
    else if ( c.equals("template" ))
    {
      help = "A template is a specialized script file.   Rather than treating each line in the file \n" +
             "as a command, each line is treated as the operand an implicit {text add} command. \n" +
             "This makes it possible to programatically generate files from a template containing \n" +
             "substitution references. \n" +
             "Additionally, explict commands may be executed from a script by prefixing them with %_ \n" +
             "For example %_if -args count 0 %_return \n"+
             "\n" +
             "Template text is directed to the default text buffer established by the {test dest} command \n" +
             "Templates are invoked by the normal {run} command.  If a script has a file extension of \n" +
             ".skel, it perofmrs in an impicit {text on} command which causes the contents to be \n" + 
             "treated as the operand of a {text add} command. \n" +
             "A non .skel file may explicit enter that mode by executing a {text on} command \n"+
             "leave that mode by executing a (%_text off} command. \n";
    }
    
    else if ( c.equals("argref" ))
    {
      // The full reference for % argument forms, reached through "help argref" or through "*",
      // since argref is the last entry in topics.
      help = 
             "Script argument references: \n" +
             "- always begin with a %, but have no terminator, termination depends on context \n" +
             "- numeric 1 through 9 reference 1st throught nth argumnet \n" +
             "- the ! prefix causes argument count to start at the last (right) token \n" +
             "- ( ) is used to contain index counts greater than 9 \n" +
             "- the K and V prefixes may be used to search for argumnets of the form keyword=value \n" +
             "  - %Kxxxn or %Kxxx(nn) finds the n'th keyword xxx= and returns its value \n" +
             "  - %Vxxxn or %Vxxx(nn) finds the n'th value =xxx and returns its key \n" +
             "  - the A prefix may further modify K and V so that it returns the key=value pair \n" +
             "    - %AKxxx3 retunrs the third k/v pair beginning with xxx=, for example xxx=33 \n" +
             "    - %AVxxx2 returns the second k/v pair ebding with value =xxx, for example name=xxx \n" +
             "  - if the key or value consists of anything other than lower case letters, it must be \n" +
             "    enclosed in ( ), for example: %K(b2bX)3 \n" +
             "- the L and G prefix acces the named global or local argumnet list \n" +
             "  - %Labc1 references the 1st argument in local arg list named 'abc' \n" +
             "  - %GxyzKabc1 reference the 1st keyword named abc in global arg list xyz \n" +
             "  - names not consisting of lowercase letters must be enclosed in () \n" +
             "    - %G(Name2)K(x2y)(22) returns rge 22nd arg with keyword 'x2y; in the global \n" +
             "      arg list named 'Name2' \n" +
             "- the O prefix accesses the n'th ordinal )non-keyword) parameter -- for example %O3 or %O(!2) \n" +
             "- the T prefix addresses the text buffers of the specified name \n" +
             "- the U prefix evaluates a ref only if the previous unconditional reference was undefined \n" + 
             "- the D prefix evaluates a ref only if the previous unconditional reference was defined \n" +
             "- the E prefix evaluates a ref sets the defined/undefined status, but does NOT substitute the value \n" +
             "- evaluates as a literal, typically most useful when used in conjunciton with D and U prefix \n";
    }
    
    // help remains null only when no branch matched, and then the caller falls through to the next
    // help source.
    if ( help == null ) return false;
    // Written with write rather than writeln because every topic text supplies its own trailing
    // newline.
    _simulator.write(help);
    return true;
  }

}
