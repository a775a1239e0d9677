/*
 * Base class for the simulator shell's commands. Each subclass parses one command line's tokens in
 * interpret and writes its output through the shared Simulator. createExpressions builds the table
 * that maps every command name and alias to a single instance. The static helpers apply the same
 * token rules for every command: valueOf turns a quoted, escaped token into plain text, valueRef
 * and varRef read pipeline variables named with an '=' prefix and at most one '.' accessor, and
 * varSet writes them, creating a record or growing an array when needed. appendReport and the
 * toString helpers render pipeline data as text.
 */
package com.wm.app.b2b.server.sim;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.File;
import java.lang.reflect.Array;

/**
* abstract Expression class
 *
 *
 * 
 */
public abstract class Expression
{

    // instance data
    Simulator        _simulator;         // reference to shell
    /**
     * Each subclass's constructor sets this, and help() writes it out unchanged; ForExp stores its
     * usage text here.
     */
    String           _help;              // help line
    int              _minimumTokens;     // minimum tokens required
    
    // static data
    static final String INCORRECT_SYNTAX = "Syntax error -- correct usage is: \n\n";
    
    static final String ARGS             = "args";
    static final String HELP             = "help";
    static final String LOAD             = "load";
    static final String PRINT            = "print";
    static final String VALIDATE         = "validate";
    static final String CONVERT          = "convert";
    static final String UTIL             = "util";
    static final String SHUTDOWN         = "shutdown";
    static final String RUN              = "run";
    static final String TYPE             = "type";
    static final String DELETE           = "delete";
    static final String CREATE           = "create";    
    static final String SET              = "set";
    static final String RESET            = "reset";
    static final String IF               = "if";
	static final String IFNOT            = "ifnot";
    static final String ELSEIF           = "elseif";
	static final String ELSEIFNOT        = "elseifnot";
    static final String ELSE             = "else";
    static final String REPORT           = "report";
	static final String RETURN           = "return";
    static final String OPTION           = "option";
	static final String TEST             = "test";
	static final String TRAP             = "trap";
    static final String END              = "end";
    static final String SIMULATOR        = "simulator";
    static final String LIST             = "list";
    static final String TERMINATE        = "terminate";
    static final String TEXT             = "text";
    static final String FOR              = "for";
    static final String INTERPRET        = "interpret";

	/* --- abbreviations --- */
    static final String HELP_ALIAS_1       = "h";
    static final String HELP_ALIAS_2       = "?";
    static final String LOAD_ALIAS_1       = "l";
    static final String PRINT_ALIAS_1      = "p";
    static final String VALIDATE_ALIAS_1   = "v";
    static final String SHUTDOWN_ALIAS_1   = "q";
    static final String SHUTDOWN_ALIAS_3   = "quit";
    static final String SHUTDOWN_ALIAS_4   = "exit";
    static final String RUN_ALIAS_1        = "r";  
    static final String RUN_ALIAS_2        = "execute";  
    static final String TYPE_ALIAS_1       = "t";  
    static final String TYPE_ALIAS_2       = "echo";  
    static final String DELETE_ALIAS_1     = "d";  
    static final String CREATE_ALIAS       = "c";   
    static final String SET_ALIAS          = "s";
	static final String SIMULATOR_ALIAS    = "sim";

    static final String RECORD           = "record";
	
    static final String VALUES           = "values";
    static final String NODE             = "node";
    static final String DOCUMENT         = "document";
    static final String SCHEMA           = "schema";
    static final String DOMNODE          = "domnode";
    static final String PIPELINE         = "pipeline";
    static final String REGISTRY         = "registry";
    static final String HISTORY          = "history";
    static final String RESULT           = "result";
    static final String SCRIPT           = "script";
    static final String MKDIR            = "mkdir";
    static final String COMPARE          = "compare";

    static final String OBJECT           = "object";
    static final String IS_VALID         = "isValid";
    static final String IS_SUCCESSFUL    = "isSuccessful";
    static final String IS_IDENTICAL     = "isIdentical";
    static final String HAS_CONVERTER_WARNINGS = "hasConverterWarnings";
 
    /**
     * A token wrapped in this character at both ends is a quoted literal; valueOf strips one
     * leading and one trailing occurrence.
     */
    static final String QUOTE            = "~";
    static final char   QUOTECHAR        = '~';
    /**
     * A token starting with this is a variable reference for valueRef, and varRef and varSet
     * reject any name that itself starts with it or with OPTIONKEY.
     */
    static final String VAR              = "=";
    static final String OPTIONKEY        = "-";
    /**
     * Separates a variable name from one field, key or array index; varRef and varSet accept at
     * most one of these per name.
     */
    static final String ACCESSOR         = ".";
    /**
     * Two-character escape prefix; valueOf reads the character after it, turning p into a percent
     * sign and t into the quote character.
     */
    static final String ESCSEQ           = "%\\";
    static final String SUBS             = "%";
    
    // constructor 
    Expression(Simulator simulator)
    {
        _simulator = simulator;
    }
    
    /**
     * interpret command
     *
     * @param context command line tokens
     * @param original original command
     */  
    public abstract void interpret(String[] context, String original);
  
    /**
     * help string
     *
     */    
    public void help()
    {
        _simulator.write(_help);
    }
    
     /**
     * factory of predefined expressions
     *
     *
     * @return Expressions instance
     */     
    public static Expressions createExpressions(Simulator simulator)
    {
        // Each command object is put under all of its names, so aliases such as q, quit and exit
        // share one instance. The keys are lowercase because Expressions.interpret lowercases the
        // command token before lookup.
        Expressions expressions = new Expressions(simulator);
 
        String[] help_keys = new String[] {HELP, HELP_ALIAS_1, HELP_ALIAS_2};
        expressions.put(help_keys, (new HelpExp(simulator)));
        
        String[] load_keys = new String[] {LOAD, LOAD_ALIAS_1}; 
        expressions.put(load_keys, (new LoadExp(simulator)));
        
        String[] print_keys = new String[] {PRINT, PRINT_ALIAS_1};
        expressions.put(print_keys, (new PrintExp(simulator)));
        
        String[] validate_keys = new String[] {VALIDATE, VALIDATE_ALIAS_1};        
        expressions.put(validate_keys, (new ValidateExp(simulator)));
        
        String[] convert_keys = new String[] {CONVERT};     
        expressions.put(convert_keys, (new ConvertExp(simulator)));
        
        String[] util_keys = new String[] {UTIL};     
        expressions.put(util_keys, (new UtilExp(simulator)));
         
        String[] shutdown_keys = new String[] {SHUTDOWN, SHUTDOWN_ALIAS_1, 
                                               SHUTDOWN_ALIAS_3, SHUTDOWN_ALIAS_4};       
        expressions.put(shutdown_keys, (new ShutdownExp(simulator)));
        
        String[] run_keys = new String[] {RUN, RUN_ALIAS_1, RUN_ALIAS_2};        
        expressions.put(run_keys, (new RunExp(simulator)));
        
        String[] type_keys = new String[] {TYPE, TYPE_ALIAS_1, TYPE_ALIAS_2};       
        expressions.put(type_keys, (new TypeExp(simulator)));
        
        String[] delete_keys = new String[] {DELETE, DELETE_ALIAS_1};       
        expressions.put(delete_keys, (new DeleteExp(simulator)));
        
        String[] create_keys = new String[] {CREATE, CREATE_ALIAS};
        expressions.put(create_keys, (new CreateExp(simulator)));
        
        String[] set_keys = new String[] {SET, SET_ALIAS};
        expressions.put(set_keys, (new SetExp(simulator)));
        
        String[] reset_keys = new String[] {RESET};
        expressions.put(reset_keys, (new ResetExp(simulator)));
        
        // if and ifnot share one IfExp, and the three else forms share one ElseExp, so any
        // difference between the variants can only come from the command token passed to
        // interpret.
        String[] if_keys = new String[] {IF, IFNOT};
        expressions.put(if_keys, (new IfExp(simulator)));
        
        String[] else_keys = new String[] {ELSE, ELSEIF, ELSEIFNOT};
        expressions.put(else_keys, (new ElseExp(simulator)));
        
        String[] end_keys = new String[] {END};
        expressions.put(end_keys, (new EndExp(simulator)));

        String[] list_keys = new String[] {LIST};
        expressions.put(list_keys, (new ListExp(simulator)));

        String[] interpret_keys = new String[] {INTERPRET};
        expressions.put(interpret_keys, (new InterpretExp(simulator)));

  		String[] report_keys = new String[] {REPORT};
        expressions.put(report_keys, (new ReportExp(simulator)));
        
        String[] return_keys = new String[] {RETURN};
        expressions.put(return_keys, (new ReturnExp(simulator)));
        
        String[] option_keys = new String[] {OPTION};
        expressions.put(option_keys, (new OptionExp(simulator)));

        String[] test_keys = new String[] {TEST};
        expressions.put(test_keys, (new TestExp(simulator)));
        
        String[] text_keys = new String[] {TEXT};
        expressions.put(text_keys, (new TextExp(simulator)));

		// trap is registered like any other command; Expressions.interpret looks at its third
		// token to decide whether it runs while flushing or skipping.
		String[] trap_keys = new String[] {TRAP};
		expressions.put(trap_keys, (new TrapExp(simulator)));
                
		String[] terminate_keys = new String[] {TERMINATE};
		expressions.put(terminate_keys, (new TerminateExp(simulator)));
                               
        String[] args_keys = new String[] {ARGS};
        expressions.put(args_keys, (new ArgsExp(simulator)));

        String[] for_keys = new String[] {FOR};
        expressions.put(for_keys, (new ForExp(simulator)));

        return expressions;
    }
        
    /**
     * Get the string representation of the quoted string in which 
     * quoting and escape sequences are translated back.
     *
     * @param in quoted string
     *
     * @return string 
     */ 
    static String valueOf(String in)
    {
        // Copies the text between escapes into sb. prior marks the first character not yet copied,
        // and start is where the next search begins. A match needs a third character, so a
        // trailing %\ on its own is copied as plain text.
        int len = in.length();
        int prior = 0;
        int start = 0;
        StringBuilder sb = new StringBuilder();
        int found;
        while ((found = in.indexOf(ESCSEQ, start)) >= 0 && (found + 3) <= len) {
            char test = in.charAt(found + 2);
            // Example: a%\pb becomes a%b, and a%\tb becomes a~b.
            if (test == 'p') {
                sb.append(in.substring(prior, found));
                sb.append('%');
                start = prior = found + 3;
            } else if (test == 't') {
                sb.append(in.substring(prior, found));
                sb.append(QUOTECHAR);
                start = prior = found + 3;
            } else {
                // Any other character after the prefix leaves the sequence untranslated; prior
                // does not move, so it is copied later along with the surrounding text.
                start += 3;
            }
        }
        if (prior < len) {
            sb.append(in.substring(prior));
        }
        in = sb.toString();        
        // Quote stripping runs after escape translation and needs at least two characters, so ~hi~
        // yields hi while a lone ~ is returned as is.
        if (in.startsWith(QUOTE) && 
        in.endsWith(QUOTE) &
        in.length()>1) {
            return in.substring(0,in.length()-1).substring(1);
        }
        return in;
    }
    
    
    /**
     * Delegates with extra set to false, so an empty IData adds nothing to the report.
     */
    void appendReport(StringBuffer sb, int indent, IData data)
    {
        appendReport(sb, indent, data, false);
    }
    /**
     * Recursively writes one line per entry of data into sb, indenting nested IData and IData[]
     * elements two spaces more than their parent. With extra set, an IData with no entries gets an
     * explicit empty marker instead of no lines at all.
     */
    void appendReport(StringBuffer sb, int indent, IData data, boolean extra)
    {
		IDataCursor cursor = data.getCursor();
        boolean found = false;
		while (cursor.next())
		{
            found = true;
		    String key = cursor.getKey();
		    Object value = cursor.getValue();		    

		    if (value == null) {
		        
			    appendKey(sb, indent, key + " = null" + '\n');
			    
		    } else if (value instanceof Object[]) { 

		        // Each element is reported under key[i], so an empty IData[] writes nothing for
		        // its key.
		        if (value instanceof IData[]) {

		            IData[] dataArray = (IData[]) value;
                    for ( int i = 0; i < dataArray.length; i++ ) {
                        appendKey(sb, indent, key + '[' + i + ']' + '\n');
		                appendReport(sb, indent + 2, dataArray[i], extra);
                    }
                    
		        } else if (value instanceof String[]) {

		            // The strings are joined on one line, e.g. tags = {a, b}.
		            String[] stringArray = (String[]) value;
				    appendKey(sb, indent, key + " = {");
                    for ( int i = 0; i < stringArray.length; i++ ) {
    				    sb.append(stringArray[i]);
    				    if (i+1 < stringArray.length) {
    					    sb.append(", ");
    				    }
                    }				    
			    	sb.append('}').append('\n');
                    
                } else {

                    // Any other array shows only its length, not its elements.
                    Object[] objectArray = (Object[]) value;
                    appendKey(sb, indent, key + " = *object[], size=" + objectArray.length + '\n');
                }
                
            } else if (value instanceof IData) {

				appendKey(sb, indent, key + " = " + '\n');
				appendReport(sb, indent + 2, (IData) value, extra);
				
		    } else if (value instanceof String) {	
                
                String string = (String) value;
				appendKey(sb, indent, key + " = " + string + '\n');
            
            } else {
            
				// Any other value shows its toString followed by its runtime class in parentheses.
				appendKey(sb, indent, key + " = " + value.toString() + " (" + value.getClass() + ")" + '\n');
			}
		}
        if (!found && extra) {
            appendKey(sb, indent, "** empty values **" + '\n');
        }
    }
    
    /**
     * Writes indent spaces and then key. The caller supplies any newline, and an indent of zero
     * adds only the key.
     */
    void appendKey(StringBuffer sb, int indent, String key)
    {
        char[] charArray = new char[indent];
        for (int i = 0; i < charArray.length; i++) {
        	charArray[i] = ' ';
        }
        sb.append(charArray);
        sb.append(key);
    }
    
    /**
     * Resolves filename against the simulator's home directory and returns the absolute path only
     * when that file exists; otherwise the name comes back unchanged.
     */
    String qualify(String filename)
    {
        File f = new File(_simulator.getHomeDirectory(), filename);
        
        if (f.exists()) {
            return f.getAbsolutePath();
        } else {
            return filename;
        }
    }

    /**
     * get the value of a sequence of tokens 
     */  
    public String tokenValuesToString(String[] context, int start, int end)
    {
        // An end of -1 means through the last token, and an empty range returns an empty string.
        if (end == -1) {
            end = context.length;
        }
        if (end <= start) {
            return "";
        }
        // Each token is unquoted with valueOf and the results are joined by single spaces. For
        // example, tokens {type, ~a b~, c} with start 1 give a b c.
        StringBuffer sb = new StringBuffer();
        sb.append(valueOf(context[start]));
        for (int i = start + 1; i < end; i++) {
            sb.append(' ');
            sb.append(valueOf(context[i]));
        }
        return sb.toString();
    }

    /**
     * get the value of a token, if prefixed with '=' then do a varRef
     */  
    public static Object valueRef(String token, Values pipeline) 
    {
        // Null stays null, and a token without the '=' prefix is a literal, unquoted by valueOf.
        if (token == null) {
            return null;
        }
        if (!token.startsWith(VAR)) {
            return valueOf(token);
        }
        token = token.substring(1);
        
        return varRef(token, pipeline);
    }

    /**
     * get the value of a token as a variable reference
     * If the token has a '.' indicating record field, recurse down the 
     * values object until the final reference is found. 
     */  
    public static Object varRef(String token, Values pipeline)
    {
        // Names that are empty or start with '=' or '-' are rejected, so a double prefix such as
        // ==x and option tokens are refused.
        if (token == null || 
            token.length() == 0 || 
            token.startsWith(VAR) ||        
            token.startsWith(OPTIONKEY)) {
            throw new SyntaxError("malformed command");
        }      
        // !p is a reserved name for the whole pipeline rather than for a variable inside it.
        if (token.equals("!p")) {
            return pipeline;
        }
        String root = null;
        String tail = null;
        
        // Only root or root.tail is accepted. A leading dot, a trailing dot or a second dot
        // throws, so a.b.c is malformed.
        int pos = token.indexOf(ACCESSOR);
        if (pos < 0) { 
            root = token;
            
        } else if (pos == 0 || 
                   token.endsWith(ACCESSOR) ||
                   token.indexOf(ACCESSOR, pos + 1) > 0) {
            throw new SyntaxError("malformed command");
                       
        } else {
            root = token.substring(0, pos);
            tail = token.substring(pos + 1);
        }
        
        // An absent root yields null before the tail is checked at all.
        Object rootValue = ValuesEmulator.get(pipeline, root); 
        
        if (rootValue == null) {
            return null;
        }
         
        if (tail == null) {
            return rootValue;
        }
        
        String tailValue = null;
        // A tail starting with '=' is itself a variable whose value is the key or index. For
        // example, rec.=i with i set to 2 reads element 2 of an array rec. That variable must hold
        // a String.
        if (!tail.startsWith(VAR)) {
            tailValue = tail;
        } else {
            tail = tail.substring(1);
            if (tail.length() == 0) {
              throw new SyntaxError("malformed command");
            }

            tailValue = (String) ValuesEmulator.get(pipeline, tail); 
        }
        if (tailValue == null) {
            return null;
        }
        
        // The tail is applied according to the root's type: as a key for Values and IData, or as
        // an integer index for arrays. Any other root type is an improper command.
        if (rootValue instanceof Values) {
            return ((Values) rootValue).get(tailValue);
        }
        if (rootValue instanceof IData) {
            return ValuesEmulator.get((IData) rootValue, tailValue);
        }
        // A non-numeric index is a syntax error, while an index outside the array, negative ones
        // included, returns null.
        if (rootValue instanceof Object[]) {
            int x = 0;
            try {
                x = Integer.valueOf(tailValue);
            } catch (Exception e) {
                throw new SyntaxError("malformed command");
            }
            
            try {
                return ((Object[]) rootValue)[x];
            } catch (Exception e) {
                return null;
            }
        }
        throw new SyntaxError("improper command");
    }

    /**
     * Set a value for a variable 
     * If the token has a '.' indicating record field, recurse down the 
     * values object until the final reference is found. Then do the value
     * reassignment. 
     */  
    public static void varSet(String token, Object newValue, Values pipeline)
    {
        // The same name rules as varRef apply, but there is no special !p case here.
        if (token == null || 
            token.length() == 0 ||
            token.startsWith(VAR) ||        
            token.startsWith(OPTIONKEY)) {
            throw new SyntaxError("malformed command");
        }      
        String root = null;
        String tail = null;
        
        int pos = token.indexOf(ACCESSOR);
        if (pos < 0) { 
            root = token;
            
        } else if (pos == 0 || 
                   token.endsWith(ACCESSOR) ||
                   token.indexOf(ACCESSOR, pos + 1) > 0) {
            throw new SyntaxError("malformed command");

        } else {
            root = token.substring(0, pos);
            tail = token.substring(pos + 1);
        }

        // A plain name is set directly on the pipeline, replacing any value it held.
        if (tail == null) {
            pipeline.setValue(root, newValue);
            return;
        }
        
        Object rootValue = ValuesEmulator.get(pipeline, root); 
        
        String tailValue = null;
        if (!tail.startsWith(VAR)) {
            tailValue = tail;
        } else {
            tail = tail.substring(1);
            if (tail.length() == 0) {
              throw new SyntaxError("malformed command");
            }
            tailValue = (String) ValuesEmulator.get(pipeline, tail); 
        }
        // An indirect key whose variable is unset makes the call return without changing anything
        // and without an error.
        if (tailValue == null) { 
            return;
        }
        // An absent root is created as a new BasicData record, so setting rec.a when rec does not
        // exist creates rec holding a.
        if (rootValue == null) {
            rootValue = new BasicData();
            ValuesEmulator.put(pipeline, root, rootValue);
        }
        if (rootValue instanceof Values) {
            ((Values) rootValue).put(tailValue, newValue);
            return;
        }
        if (rootValue instanceof IData) {
            ValuesEmulator.put((IData) rootValue, tailValue, newValue);
            return;
            
        }
        if (rootValue instanceof Object[]) {
        
            Object[] oa = (Object[])rootValue;
            int x = 0;

            try {
                x = Integer.valueOf(tailValue);
            } catch (Exception e) {
                throw new SyntaxError("malformed command");
            }
            
            // An index past the end grows the array to exactly x+1 elements of the same component
            // type and stores it back under root, since the pipeline still holds the old array.
            // For example, length 2 and index 4 give length 5, with slots 2 and 3 left null.
            // newValue must suit that component type, or the store throws ArrayStoreException.
            if (oa.length<=x) {
                Object[] oaBigger = (Object[])Array.newInstance(
                     oa.getClass().getComponentType(), x+1);
                System.arraycopy(oa,0,oaBigger,0,oa.length);
                rootValue = oaBigger;
                ValuesEmulator.put(pipeline,root,rootValue);
            }
        
            ((Object[])rootValue)[x] = newValue;          
            return;
        }
        
        throw new SyntaxError("improper command");
    }    

    /**
     * test for matching args for passed command
     *
     * @param args string array of keywords
     * @param begin index of the first token to check
     * @param key key word to match 
     * @return whether tokens contained key
     */   
    boolean testOption(String[] args, int begin, String key)
    {
        // This is an exact, case-sensitive match against any token from begin onward; the token's
        // position is not reported.
        for (int i = begin; i < args.length; i++) {
            if (args[i].equals(key)) {
                return true;
            }
        }
        return false;
    }
    
      /**
       * Joins the elements with single spaces; an empty array gives an empty string.
       */
      static String listToString(String[] s) {
          StringBuilder sb = new StringBuilder();
          boolean first = true;
          String x;
          for (String value : s) {
              x = value;
              if (!first) {
                  sb.append(" ");
              }
              sb.append(x);
              first = false;              
          }
          return sb.toString();
      }

      /**
       * Works like the String version, with elements rendered by StringBuilder.append, so a null
       * element appears as null.
       */
      static String listToString(Object[] s) {
          StringBuilder sb = new StringBuilder();
          boolean first = true;
          Object x;
          for (Object value : s) {
              x = value;
              if (!first) {
                  sb.append(" ");
              }
              sb.append(x);
              first = false;              
          }
          return sb.toString();
      }      

    /**
     * Renders all entries on one line as key value pairs separated by spaces, e.g. a 1 b 2, and
     * destroys the cursor when done.
     */
    static String IDataToString(IData id) {
        StringBuilder sb = new StringBuilder();
        IDataCursor idc = id.getCursor();
        boolean pad = false;
        while (idc.next()) {
            if (pad) sb.append(" ");
            sb.append(idc.getKey());
            sb.append(" ");
            sb.append(idc.getValue());
            pad = true;
        }
        idc.destroy();
        return sb.toString();
    }
}
