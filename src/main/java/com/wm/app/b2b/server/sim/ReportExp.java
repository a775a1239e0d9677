/*
 * Implements the report command, which records a named pass or fail outcome in the shared
 * Simulator.results list that print report summarises. report -reset starts a new list; otherwise
 * a variable name and a test case name are required.
 */
package com.wm.app.b2b.server.sim;

import java.util.ArrayList;

public class ReportExp extends Expression {

    static final String OPTION_RESET = "-reset";
    
    static final String HELP_STRING =
       "Performs junit reporting \n\n" +
       "report <variable> <test-case-name> \n\n" +
       "    <variable> is the name of a pipeline variable that is boolean valued \n" +
       "    <test-case-name> is the name of the test case reported to junit \n"
       ;
    
    public ReportExp(Simulator simulator) {
        super(simulator);
        _minimumTokens = 3;
        _help = HELP_STRING;
    }
    
    @Override 
    public void interpret (String[] context, String original) {
        // -reset is checked before the token count, so the two-token form is accepted.
        if (context.length > 1 && context[1].equals(OPTION_RESET)) {
            Simulator.results = new ArrayList<TestResult>();
            return;
        }

        if (context.length < _minimumTokens) {
            throw new SyntaxError("malformed command");
        }
        
        // Until a reset has created the list, report commands record nothing and raise no error.
        if (Simulator.results == null) {
            return;
        }
        
        String variable = context[1];
        String testCase = context[2];
        boolean evaluatesTo = false;
        
        Object value = _simulator.getPipeLineObject(variable);
        
        // Only Boolean true or the exact string true counts as a pass. A missing variable, text
        // such as TRUE, or any other type records false.
        if (value != null && 
            ((value instanceof Boolean && (Boolean)value) || 
             (value instanceof String && ((String)value).toString().equals("true")))) {
            evaluatesTo = true;
        } 
        
        Simulator.results.add(new TestResult(testCase, evaluatesTo));
    }
}
