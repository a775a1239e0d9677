package com.talrero.berkeley.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Exception that keeps a stack of exceptions and messages. Can be used to
 * collect up the results of validations.
 */
public class ExceptionStack extends Exception {
    /**
     * Holds Problem entries in the order they were added; errors and warnings share this one list.
     */
    private Vector _problems;

    /**
     * Create a new, empty stack
     */
    public ExceptionStack() {
	super();
	_problems = new Vector();
    }

    /**
     * Create a stack with a single error
     */
    public ExceptionStack(String msg) {
	this();
	_problems.add(new Problem(Problem.ERROR, msg));
    }

    /**
     * Create a stack with a single error
     */
    public ExceptionStack(Exception e) {
	this();
	_problems.add(new Problem(Problem.ERROR, e));
    }

    /**
     * Add an error
     */
    public void addError(String msg) {
	_problems.add(new Problem(Problem.ERROR, msg));
    }

    /**
     * Add a warning
     */
    public void addWarning(String msg) {
	_problems.add(new Problem(Problem.WARNING, msg));
    }

    /**
     * Add an exception as an error
     */
    public void addError(Exception e) {
	_problems.add(new Problem(Problem.ERROR, e));
    }

    public void addError(String msg, Exception e) {
	_problems.add(new Problem(msg, Problem.ERROR, e));
    }

    /**
     * Add an exception as a warning
     */
    public void addWarning(Exception e) {
	_problems.add(new Problem(Problem.WARNING, e));
    }

    public void addWarning(String msg, Exception e) {
	_problems.add(new Problem(msg, Problem.WARNING, e));
    }

    /**
     * Copy a set of problems from another stack into this one
     */
    public void mergeProblems(ExceptionStack ve) {
	// Appends the other stack's problems after this stack's own and leaves the other stack
	// unchanged.
	_problems.addAll(Arrays.asList(ve.getProblems()));
    }


    /**
     * Check to see if this stack contains problems
     */
    public boolean hasProblems() {
	// True for warnings as well; use hasMajorProblems to check for errors only.
	return (_problems.size() > 0);
    }

    /**
     * Check to see if this stack contains major problems
     */
    public boolean hasMajorProblems() {
	Iterator iter = _problems.iterator();
	while (iter.hasNext()) {
	    Problem p = (Problem)iter.next();
	    // A single ERROR entry is enough; a stack holding only warnings, or nothing, returns
	    // false.
	    if (p.getType() == Problem.ERROR)
		return true;
	}
	return false;
    }

    /**
     * Return array all problems found
     */
    Problem[] getProblems() {
	// The zero-length array only fixes the element type; toArray allocates one of the right size.
	Problem[] template = new Problem[0];
	return (Problem[])_problems.toArray(template);
    }

    /**
     * A human-readable format of the problems found in this run
     */
    public String toString() {
	if (hasProblems()) {
	    StringBuffer result = new StringBuffer();
	    Problem[] problems = getProblems();
	    for (int i = 0; i < problems.length; i++) {
		// The comma goes only between entries, and each entry also ends in a newline, so two
		// entries read "Error: a\n, Warning: b\n".
		if (result.length() > 0) {
		    result.append(", ");
		}
		Problem p = problems[i];
		if (p.getType() == Problem.WARNING) {
		    result.append("Warning: ");
		}
		else {
		    result.append("Error: ");
		}
		String msg = p.getMessage();
		// A message-only problem has "" as its value, so it prints as "Error: msg()".
		if (msg != null) {
		    result.append(msg);
		    result.append("(");
		    result.append(p.getValue().toString());
		    result.append(")");
		}
		else
		    result.append(p.getValue().toString());
		result.append("\n");
	    }
	    return result.toString();
	}
	// Returned only when the stack holds no problems at all.
	return "No errors";
    }

    /**
     * Representation of a problem on the run
     */
    public class Problem {
	public static final int ERROR = 1;
	public static final int WARNING = 2;

	private int _type;
	private Object _value;
	private String _msg;
	
	public Problem(int type, Exception e) {
	    _type = type;
	    _value = e;
	    _msg = null;
	}

	public Problem(int type, String msg) {
	    _type = type;
	    _value = "";
	    _msg = msg;
	}

	public Problem(String msg, int type, Exception e) {
	    _type = type;
 	    _value = e;
 	    // A null exception is replaced here, so getValue does not return null for problems built
 	    // by this constructor.
 	    if ( _value == null )
 		_value = "";
	    _msg = msg;
	}

	public int getType() {return _type;}

	public Object getValue() {return _value;}

	public String getMessage() {
	    return _msg;
	}
    }
}
