/*
 * Implements the simulator's validate command: it looks up a pipeline object and a namespace
 * record or schema, builds a Validator for the pair, applies the command-line options and runs
 * validation. Options are read in two passes, because the domain name must be known before
 * Validator.create while the other options configure the validator it returns. The outcome is
 * written into the shared pipeline as isValid and as the full result under result, and a summary
 * is printed through the simulator.
 */
package com.wm.app.b2b.server.sim;

import com.wm.data.IData;
import com.wm.lang.ns.NSNode;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValuesValidator;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

public class ValidateExp extends Expression
{
   
    static final String HELP_STRING =
        "Validates a values or node object in the PipeLine using a record " +
        "or schema in the Namespace \n" +
        "\n" + 
        "validate <object-name> <NSName> [-domain <name>] " +
        "[-ignorecontent] [-maxerrors <num>] [-verbose] [-t] \n" +
        "\n" +  
        "    <object-name> is the object in the pipeline to be validated \n" +
        "    <NSName> is name of the record or schema in the Namespace \n" +
        "    -domain <name> is the name of the schema domain \n" + 
        "    -invalid causes this command to succeed if validation fails \n" + 
        "    -ignorecontent = ignores content during validation \n"+
        "    -maxerrors <num>   specify maximum number of acceptable errors\n"+
        "    -verbose  turn on verbose mode \n" +
        "    -t  measure time taken for validation \n" +
        "\n" +
        "Notes: \n" + 
        "1. The pipeline variable isValid is set to true|false " +
        "based on the outcome \n";

    static final String OPTIONAL_IGNORE_CONTENT = "-ignorecontent";
    static final String OPTIONAL_MAXIMUM_ERRORS = "-maxerrors";
    static final String OPTIONAL_DOMAIN = "-domain";
    static final String OPTIONAL_MEASURE_TIME = "-t";
    static final String OPTIONAL_VERBOSE = "-verbose";
    static final String OPTIONAL_INVALID = "-invalid";
    static final String OPTIONAL_NSDECLS = "-nsdecls";
    static final int NODE_SCHEMA = 20;

    /**
     *@param simulator             The simulator instance that will execute
     *                             this Expression
     */
    public ValidateExp(Simulator simulator) {
        super(simulator);
        _help = HELP_STRING;
        // The three required tokens are the command word, the pipeline object name and the
        // namespace name, as in validate doc my.folder:rec.
        _minimumTokens = 3;
    }

    /**
     * Validates a <code>Values</code> or <code>Node</code> object in
     * the PipeLine using a record or schema in the Namespace. If the
     * object passes validation, the pipeline variable isValid is set
     * to "true", otherwise it is set to "false".
     *
     * @param tokens a string array that represents the parsed command
     * @param originalCommand the command String
     */
    public void interpret(String[] tokens, String originalCommand){
        if (tokens.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        // tokens[1] names the object to validate; if it is missing, an error is printed and the
        // method returns without touching isValid.
        Object o = _simulator.getPipeLineObject(tokens[1]);
        if (o == null) {
            _simulator.write("Error: PipeLine object \"" + tokens[1] +
                             "\" not found\n");
            return;
        }
        NSNode node = _simulator.getNamespaceObject(tokens[2]);
        // An XML Node may go on without a namespace object, so Validator.create can receive a null
        // node; other objects need one.
        if (node == null && !(o instanceof Node)) {
            _simulator.write("Error: Namespace object \"" + tokens[2] +
                             "\" not found\n");
            return;
        }
        
        
        
        String domainName = null;
        String conformsTo = null;
        
        /* extract domain-name if it exists */
        if (tokens.length > _minimumTokens) {
			int i = 3;
			for (; i < tokens.length; i++) {
				if (tokens[i].equals(OPTIONAL_DOMAIN)) {
					i++;
					if (i >= tokens.length) throw new SyntaxError("malformed command");
					domainName = tokens[i];
					i++;
				}
			}
		} 
        Validator validator = Validator.create(o, node, domainName);
        // A null validator means there is none for this pairing of object and namespace node, and
        // nothing is written to the pipeline.
        if (validator == null) {
            _simulator.write("Error: Today, Integration Server does "+
                                "not support this type of validation\n");
            return;
        }
        validator.setNamespace(_simulator.getNamespace());
        
        
        Values result = null;
        boolean measureTime = false;
        long startTime = 0;
        long endTime = 0;
        boolean optionalSpecified = false;
        IData nsDecls = null;
        boolean invalid = false;
         /* extract remaining optional parameters (if any) */
        if (tokens.length > _minimumTokens) {
			int i=3;
			for (; i < tokens.length; i++) {
				String s = tokens[i];
				if (s.equals(OPTIONAL_IGNORE_CONTENT)) {
                    validator.setIgnoreContent(true);
                } else if(s.equals(OPTIONAL_MAXIMUM_ERRORS)) {
					optionalSpecified = true;
                } else if (s.equals(OPTIONAL_MEASURE_TIME)) {
                    measureTime = true;
                } else if (s.equals(OPTIONAL_VERBOSE)) {
                    validator.setVerbose(true);
                } else if (s.equals(OPTIONAL_INVALID)) {
					invalid = true;
                } else if (s.equals(OPTIONAL_NSDECLS)) {
                    i++;
					if (i >= tokens.length) throw new SyntaxError("malformed command");
					// The next token names a pipeline entry holding the namespace declarations
					// that are handed to the validator.
					nsDecls = _simulator.getPipeLine().getValues(tokens[i]);
					((ValuesValidator)(Object)validator).setNsDecls(nsDecls);
                } 
				// Example: for -maxerrors 5 -t, the token 5 parses, the limit becomes 5 and i
				// moves past it, so the loop resumes at -t. For -maxerrors -t the parse fails,
				// finally clears the flag and -t is handled on the next iteration. A trailing
				// -maxerrors sets no limit.
				if (optionalSpecified && (i+1 < tokens.length)) {
					String maximumErrorsString = tokens[i+1];
					try{
                        int maximumErrors =Integer.parseInt(maximumErrorsString);
						validator.setMaximumErrors(maximumErrors);
						optionalSpecified = false;
						i++;
					} catch(NumberFormatException ne) {}
					finally{
					    optionalSpecified = false;
					}
				}
			}
		} 
        // isValid is preset to false so that a failed or thrown validation never leaves an earlier
        // true in the pipeline.
        _simulator.putPipeLine("isValid", "false");
      

        if (measureTime) {
            startTime = System.currentTimeMillis();
        }
        try {
			// Only the validate call is timed. On an exception the stack trace is printed and the
			// method returns, leaving isValid false.
			result = Values.use(validator.validate());
		} catch (Exception ex) {
			_simulator.writeln("Unable to validate .. 'cos");
			ex.printStackTrace();
			return;
		}

        if (measureTime) {
            endTime = System.currentTimeMillis();
        }

        // With -invalid the outcome is inverted, so the command reports success when validation
        // fails.
        boolean isValid = result.getBoolean("isValid");
        if (invalid)
			isValid = !isValid;

        // Copying result into the pipeline overwrites the preset isValid with this string, and the
        // whole result also stays under result.
        result.put("isValid", Boolean.toString(isValid));
        _simulator.putPipeLine("result", result);
        Values pipe = _simulator.getPipeLine();
        pipe.copyFrom(result);
        
        // The flag read back here may already be inverted, so the message matches the -invalid
        // setting.
        if (result.getBoolean("isValid")) {
			if (invalid)
				_simulator.write("(In)validation successful\n");
			else
        		_simulator.write("Validation successful\n");
		} else {
			if (invalid)
				_simulator.write("(In)alidation unsuccessful\n");
			else
        		_simulator.write("Validation unsuccessful\n");
		}    

        if (measureTime) {
            _simulator.write("Time taken = " + (endTime - startTime) +
                             " (ms)\n");
        }
        _simulator.write("Use \"print values result\" to view complete " +
                         "results\n");
    }
}
