/*
 * Provides the simulator's general help command as an Expression subclass bound to a Simulator.
 * The class holds one long reference text that defines token syntax, pipeline variable references
 * and values, the error message categories, and script layout with %-argument substitution. The
 * constructor stores that text in the inherited _help field and sets the inherited minimum token
 * count. interpret takes no notice of the tokens it is given and only calls the inherited help(),
 * so every use of the command behaves the same way.
 */
package com.wm.app.b2b.server.sim;

public class SimulatorExp extends Expression
{
/**
 * The reference text defines the token kinds (_short_token_, which has no blanks, and
 * _long_token_, which is wrapped in '~'), the three _var_ref_ forms and the '='-prefixed _value_.
 * It also lists the error categories and explains script layout and %-substitution, which it says
 * happens before commands are parsed. Its own example is 'print object x.1', which reads pipeline
 * variable x and then the element at index 1. The form 'x.=i' would instead use the value of
 * variable i as the key or index.
 */
final static String HELP_STRING = 
"General notes for the help \n"+
"------- ----- --- --- ---- \n\n"+
"- plain text is entered as is, for example, help such as:  'create schema' \n"+
"- place holders for values are enclosed in < >, for example help such as: \n"+
"  'create schema -domain <name>' \n"+
"- references to other commands are enclosed in { }, for example help such as \n"+
"  'the {exit} command terminates the current script' \n"+
"- formally defined command terms are enclosed in _s, for example _long_token_ and _value_ \n"+
"  for example, help such as '-domain <name> where <name> is a _short_token_' \n\n\n"+

"Command terms \n"+
"------- ----- \n\n"+
"These terms are used throughout the help in accordance with their associated definition: \n\n"+

"_short_token_  a blank-delimied token, for example:  create, exit, -xsd, 123, =x \n\n"+

"_long_token_   a token containing blanks delimited by a beginning and ending '~' character \n"+
"               for example: ~this is a long token~ \n\n"+

"_var_ref_  is a reference to a pipeline variable.  There are three forms: \n"+
"           name         access a pipeline variable of 'name'.  'Name' is a \n"+
"                        _short_token_ that does not begin with a '-' or '=' or '.' \n"+
"           cname.name   access the pipeline varianle 'cname' and then acces the the \n"+
"                        'name' element of the collection.  For IData values, 'name' is a literal \n"+
"                        key, for arrays, it is a literal array index. \n"+
"                        Both 'name' and 'cname' must be _short_token_s that do not \n"+
"                        start with '-' or '=' or '.' \n"+
"           cname.=name  is similar to cname.name, but the value of pipeline variable 'name' \n"+
"                        is used, rather than treating 'name' as a literal \n"+
"           A _var_refs_ may be used where a command specifically supports it. \n"+
"           For example, help such as 'print object <name> where <name> is a _var_ref_' means \n"+
"           command such as 'print object x.1' obtains the value of pipeline variable x', \n"+
"           then obtains the object at index 1, and then prints the object value. \n\n"+

"-value-    A value that is passed to a command; it may be one of:  \n"+
"           _short_token_   a literal,  for example:  hello, -xyz, 123 \n"+
"           _long_token_    a literal, for example ~hello world~  \n"+
"           =_var_ref_     the value of a _var_ref_, for example =location.1 \n"+
"           A _value_ may be used where a command specifically supports it. \n"+
"           For example, help as 'if -equals <value1> <value2> where <value1> and <value2> are \n"+
"           _values_s' means that for a command such as 'if -equals today =x' the value of variable 'x' \n"+
"           is comapared to the literal 'today'. \n\n"+

"_option_   A _short_token_ usually optional, beginning with '-' that controls command processing \n"+
"           It is often folloed by an option value, for example: '-doctype employee' \n\n" +

"_keyword_  A _short_token_  usually required, controls command processing, for example 'schema' \n\n\n"+

"Error messages \n"+
"----- -------- \n\n"+

"unknown command   -- the command is not recognized \n"+
"malformed command -- the command is recognized, but it contains a syntactic error \n"+
"misplaced command -- the command is improperly placed, for example an {else} without a \n"+
"                     preceding {if} \n"+
"script not found  -- the script file specified on a run command cannot be found \n"+
"improper command  -- the command is syntactically valid, but attempting an improper operation, \n"+
"                     for example {ars pop} when only one argument list remains \n\n\n"+

"Script format \n"+
"------ ------ \n\n"+

"A simulator script is a file containing one or more simulator commands in the following format: \n"+
"- one command per line, no continuation is possible \n"+
"- the first token on a line is the command name \n"+
"- a line in which the first non-blank character is * is a comment \n"+
"- blank lines are ignored \n"+
"- there are two types of commands:  script control: {if}, {else}, {return}, etc. \n"+
"  script services: {create schema}, {validate}, {load node}, etc. \n"+
"- options and option/value pairs usually begin with -, for example: -pretty, -domain test1 \n"+
"- to simplify script writing, when an option is repeated on a command, the last instance is used \n"+
"- argument substitution is cript files: \n"+
"  - symbols %1 through %9, are replaced by the corresponding 1st through 9 arguments \n"+
"  - %!n accesses arguments from the end, for example %!3 is 3rd from the end \n"+
"  - %(nn) is used when the index is > 9, for example %(11) or %(!19) \n"+
"  - %# is the numberof arguments \n"+
"  - %* is all of the arguments separated by a s ingle blank \n"+
"  - %(n1:n2) is a list of of argumnets n1 through n2, for example #(2:6), #(2,!2), etc. \n"+
"  - %(n1,n3,n3) is a list of separate arguments joined together, for example #(1,3,!1) \n"+
"  - %Kxxx1 accesess the first argumnet with kyword xxx -- keywords may be lowercase letters \n"+
"    otherwise they are enclosed in parenthesis -- for example %K(A6B)1 \n"+
"  - %On is the n'th ordinal parameter -- for example %O3 or %O(!2) \n"+
"- the symbol %+n is replaced by the n'th and all reamaining argument values (including \n"+
"  arguments beyond the 9th \n"+
"- the symbol %-n is replaced by the first througn n'th argument values (including \n"+
"  arguments beyond the 9th \n"+
"- %% is substituted as a single % \n"+
"- %? is replaced by an empty string and suspends substitution, a subsequent %? resumes substitution \n"+
"- the symbol %:-varref-: where -varref- is a pipeline variableis, is replaced by  \n"+
"  a the value of the pipeline variable -- see the _var_ref_ topic. \n"+
"  For example %:time: substitutes the string value of the pipeline variable 'time' \n"+
"- Substitution is performed before syntax analysis of the commands. \n\n";

/**
 * Takes the owning Simulator and passes it to the superclass; the constructor does nothing else
 * except configure two inherited fields.
 */
public SimulatorExp(Simulator sim)
   {
   super(sim);
   // Sets the inherited minimum token count to 3; interpret below never reads it, so this class
   // itself does not enforce it.
   _minimumTokens = 3;
   // Stores the general text in the inherited _help field, the same field the other commands fill
   // with their own help.
   _help = HELP_STRING;
   }

/**
 * Both parameters are ignored, so the result is the same whatever tokens follow the command name.
 */
public void interpret(String[] context, String original) 
   {
   // Delegates entirely to the inherited help(); nothing is parsed here and no SyntaxError is
   // raised.
   help();
   }

}
