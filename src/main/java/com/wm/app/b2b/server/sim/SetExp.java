/*
 * Implements the simulator's "set" command, which stores a value into the pipeline under a name
 * reference. interpret chooses between the two-token form and enhancedSet. enhancedSet either
 * copies one resolved reference, runs a reflective call chain through javaInvoke, or builds a
 * typed value or array from the remaining tokens. javaInvoke resolves a class or a pipeline
 * variable, then chains genericExec calls so that each result becomes the next receiver;
 * genericExec hands "new" on a class to classExec. Bad input is reported as SyntaxError.
 */
package com.wm.app.b2b.server.sim;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SetExp extends Expression {
    static final String HELP_STRING =
"Sets the value of a pipeline variable.  If the variable does not exist, \n" +
"it is created. \n" +
"\n" +
"set <nameref> \n" +
"\n" +
"    Sets the piepline variable to a Boolean(true) \n" +
"\n" +
"    <nameref> is the name of a pipeline variable \n" +
"\n" +
"set <nameref> <valueref> \n" +
"\n" +
"    Sets the pipeline variable to the specified value \n" +
"\n" +
"set <variable1> -invoke <variable2> /<methodname> [args ...] [//] \n" +
"\n" +
"    assigns the value of the method invocation on variable2 to variable1 \n" +
"    <variable1> is a {nameref} that identifies the assigned variable \n" +
"    <variable2> is a {nameref} that identifies the variable on which the method is invoked \n" +
"    <methodname> must be a nameref and is treated like a literal method name \n" +
"set <variable> -invoke /<prefix>.<classname> /<methodname> [args ...] [//] \n" +
"\n" +
"    assigns the value of the class method invocaiton to a variable \n" +
"    <variable> is a {nameref} identifying the variable to be set \n" +
"    <prefix> is one of the builtin or user-defined Java class paths \n" +
"         the builin paths are: \n" +
"         jl    -- java.lang \n" +
"         cmln  -- com.wl.lang.ns \n" +
"         cwabs -- com.wm.app.b2b.server \n" +
"         an empty <prefix> indicates thats <classname> is fully qualified \n" +
"set <nameref> [-string|-object|-idata|-values|-int][-array] <valueRef> ... \n" +
"    -array   indicates the created object is an array of the specified type \n" +
"    -string  indicates a String is created \n" +
"    -values  a Values object is created from alternating key/value pairs \n" +
"    -idata   an IData object is created from alternating key/value pairs \n" +
"    -int     an Integer object is created \n" +
"    -object  indicates the the raw object is used \n" +
"    <valueRef1>, <valueRef2> ... are the assigned constant values for Values and arrays; \n" +
"    if multiple values are specified and the -array suffix is not used, the first \n" +
"     non-null value is assigned to the destinatio variable \n" +
"\n" +
"Notes: \n" +
"\n" +
"1. When -values or -idata is the type, the sequence value1/value2, value3/value4, etc., \n" +
"   serve as key/value pairs for the values object \n" +
"2. When more than one value is specified for non-array, the first non-null is used \n";

    public SetExp(Simulator simulator) {
	super(simulator);
        // Two tokens are the command word plus the variable name.
        _minimumTokens = 2;
        _help = HELP_STRING;
    }

    public void interpret(String[] context, String original) {
        if (context.length < _minimumTokens)
            throw new SyntaxError("malformed command");
	    
	// With only a name given, the variable is set to Boolean true.
	if(context.length == 2) {
            varSet(context[1], new Boolean(true), _simulator.getPipeLine());
        } else {
            enhancedSet(_simulator.getPipeLine(), context);
        }
    }

    static final int UNSPEC = -1;
    static final int STRING = 0;
    static final int VALUES = 1;
    static final int IDATA = 2;
    static final int OBJECT = 3;
    static final int INT = 4;
    /**
     * Each flag's position in this array equals its type constant, so the lookup loop can use its
     * index as the dataType.
     */
    static final String types[] = {"-string", "-values", "-idata", "-object", "-int"};
    
    void enhancedSet(Values pipeline, String[] args) {
	String varToken = args[1];
	String valueToken = args[2];
	// Here args has at least three tokens, because interpret sends the two-token form elsewhere; a
	// single value without a leading "-" is a plain copy.
	if(args.length == 3 && !valueToken.startsWith("-")) {
	    varSet(varToken, valueRef(valueToken, pipeline), pipeline);
	} else {
	    if(valueToken.equals("-invoke") || valueToken.equals("-i")) {
		Object o = javaInvoke(args, 3, pipeline);
		varSet(varToken, o, pipeline);
	    } else if(valueToken.startsWith("-")) {
		boolean useArray;
		// "-string-array" loses six characters and becomes "-string"; a bare "-array" or "-a"
		// becomes empty and leaves the type unspecified.
		if(useArray = (valueToken.endsWith("-array") ||
			       valueToken.endsWith("-a"))) {
		    // strip whichever array suffix was given
		    valueToken = valueToken.substring(0, valueToken.length() - (valueToken.endsWith("-array") ? 6 : 2));
		}
		// An empty token keeps UNSPEC, which is reached only when an array suffix was stripped, so
		// that case always yields an array.
		int dataType = -1;
		if(valueToken.length() > 0) {
		    int i = 0;
		    for(String t:types) {
			if(t.equals(valueToken)) {
			    dataType = i;
			}
			i++;
		    }
		    // Any flag not in types, including a lone "-", is rejected.
		    if(dataType < 0) {
 			throw new SyntaxError("malformed command");
		    }
		}
		int dataStart = 3;
		int num = args.length - dataStart;
		Object list[] = new Object[num];
		Object result = null;
		Class resType = null;
		// Every value token from index 3 onward is resolved. For UNSPEC the common class is
		// tracked: two Strings keep String, while a String and an Integer widen to Object. Nulls
		// do not affect the class.
		for(int i = dataStart; i < args.length; i++) {
		    String token = args[i];
		    Object tokenValue = valueRef(token, pipeline);
		    if(tokenValue != null) {
			if(dataType == UNSPEC) {
			    if(resType == null) {
				resType = tokenValue.getClass();
			    } else if(resType != tokenValue.getClass()) {
				resType = Object.class;
			    }
			}
		    }
		    list[i - dataStart] = tokenValue;
		}

		if(dataType == VALUES) {
		    if(useArray) {
			// loading an array
			try {
			    // Each element must already be a Values; a wrong type raises ClassCastException,
			    // which is reported as a SyntaxError.
			    Values va[] = new Values[num];
			    for(int i = 0; i < num; i++) {
				va[i] = (Values) list[i];
			    }
			    result = va;
			} catch(Exception e) {
			    throw new SyntaxError("improper command");
			}
		    } else {
			// loading a single value
			result = makeValues(pipeline, list);
		    }
		} else if(dataType == IDATA) {
		    if(useArray) {
			// loading an array
			try {
			    // As with Values, each element must already be an IData.
			    IData ia[] = new IData[num];
			    for(int i = 0; i < num; i++) {
				ia[i] = (IData) list[i];
			    }
			    result = ia;
			} catch(Exception e) {
			    throw new SyntaxError("improper command");
			}
		    } else {
			// loading a single value
			result = makeIData(pipeline, list);
		    }
		} else if(dataType == UNSPEC) {
		    if(resType == null) {
			resType = Object.class;
		    }
		    // The array gets the tracked element class, so two String tokens give a String[2];
		    // all-null input gives Object[].
		    result = Array.newInstance(resType, num);
		    System.arraycopy(list, 0, result, 0, num);
		} else if(dataType == OBJECT) {
		    // A plain -object without -array takes the first non-null value.
		    if(useArray) {
			// The raw Object[] is stored as it is, nulls included.
			result = list;
		    } else {
			for(int i = 0; i < num; i++) {
			    if(list[i] != null) {
				result = list[i];
				break;
			    }
			}
		    }
		} else if(dataType == INT) {
		    try {
			if(!useArray) {
			    for(int i = 0; i < num; i++) {
				if(list[i] != null) {
				    // The first non-null value is parsed from its string form, so "12" gives 12;
				    // text that is not a number fails and is reported as improper.
				    result = Integer.valueOf(list[i].toString());
				    break;
				}
			    }
			} else {
			    // In array form every element is parsed, and a null element also ends in the
			    // SyntaxError.
			    Integer ia[] = new Integer[num];
			    for(int i = 0; i < num; i++) {
				ia[i] = Integer.valueOf(list[i].toString());
			    }
			    result = ia;
			}
		    } catch(Exception e) {
			throw new SyntaxError("improper command");
		    }
		} else if(dataType == STRING) {
		    if(!useArray) {
			for(int i = 0; i < num; i++) {
			    if(list[i] != null) {
				result = list[i].toString();
				break;
			    }
			}
		    } else {
			String sa[] = new String[num];
			for(int i = 0; i < num; i++) {
			    sa[i] = list[i].toString();
			}
			result = sa;
		    }
		} else {
		    throw new SyntaxError("unexpected result");
		}
		// result stays null when every value resolved to null, and the variable is then set to
		// null.
		varSet(varToken, result, pipeline);
	    } else {
		throw new SyntaxError("malformed command");
	    }
	}
    }


    /**
     * Values are read as alternating key/value pairs; the loop advances i twice per pass, so [k1,
     * v1, k2] stores only k1=v1 and drops the trailing key. Keys must resolve to Strings.
     */
    Values makeValues(Values pipe, Object vals[]) {
	Values v = new Values();
	for(int i = 0; i < vals.length-1; i++) {
	    String key = (String) vals[i++];
	    Object value = vals[i];
	    v.put(key, value);
	}
	return v;
    }

    IData makeIData(Values pipe, Object vals[]) {
	IData v = new BasicData();
	IDataCursor idc = v.getCursor();
	// Same pairing as makeValues; the cursor adds each pair after the one before it.
	for(int i = 0; i < vals.length-1; i++) {
	    String key = (String) vals[i++];
	    Object value = vals[i];
	    idc.insertAfter(key, value);
	}
	return v;
    }

    static Object javaInvoke(String[] args, int pos, Values pipeline) {
	// At least a target token and one method token must follow pos.
	if(args.length - pos < 2) {
            throw new SyntaxError("malformed command");
        }
	Object o = null;
	String valueToken = args[pos];
	String className = valueToken;
	// "/.a.b.C" is taken as fully qualified. "/p.Name" becomes the javaNames entry for p plus
	// ".Name". "/Name" with no dot is looked up whole as an alias. Unknown aliases and classes
	// that cannot be loaded are errors.
	if(className.startsWith("/")) { // class name
	    if(className.startsWith("/.")) {
		className = className.substring(2);
	    } else {
		int dot = className.indexOf('.');
		if(dot >= 0) {
		    String prefix = className.substring(1, dot);
		    prefix = Simulator.javaNames.get(prefix);
		    if(prefix == null) {
			throw new SyntaxError("improper command");
		    }
		    className = prefix + "." + className.substring(dot+1);
		} else {
		    className = className.substring(1);
		    className = Simulator.javaNames.get(className);
		    if(className == null) {
			throw new SyntaxError("improper command");
		    }
		}
	    }
	    try {
		o = Class.forName(className);
	    } catch(Exception e) {
		throw new SyntaxError("improper command");
	    }
	} else {
	    // A token without a leading "/" names a pipeline variable, which must not be null.
	    o = varRef(valueToken, pipeline);
	    if(o == null) {
		throw new SyntaxError("improper command");
	    }
	}
        pos++;
	String methodToken = args[pos];
	if(!methodToken.startsWith("/")) {
	    throw new SyntaxError("malformed command");
	}
	// Each "/method" token takes the following non-slash tokens as arguments, and its result
	// becomes the receiver of the next method. For example, "/trim /length" calls trim, then
	// length on the trimmed value.
	while(pos < args.length) {
	    String method = args[pos++].substring(1);
	    ArrayList<Object> l = new ArrayList<Object>();
	    while(pos < args.length) {
		String ref = args[pos];
		if(ref.startsWith("/")) {
		    break;
		}
		// Arguments are resolved value references, so an argument token itself cannot begin with
		// "/".
		l.add(Expression.valueRef(ref, pipeline));
		pos++;
	    }
	    Object res = genericExec(o, method, l);
	    o = res;
	}
	return o;
    }

    /**
     * For a Class receiver, methods are looked up on that class and invoked with the Class object
     * as receiver, which suits static methods. For any other receiver, the object's own class is
     * searched.
     */
    protected static Object genericExec(Object obj, String methName, ArrayList<Object> args) {
	int s = args.size();
	Class c;
	if(obj instanceof Class) {
	    c = (Class) obj;
	    if(methName.equals("new")) {
		return classExec(c, args);
	    }
	} else {
	    c = obj.getClass();
	}
	// The first public method is chosen whose name and argument count match and whose parameters
	// each accept the argument. int and boolean parameters accept Integer and Boolean. A null
	// argument never matches, because isInstance(null) is false.
	Method meths[] = c.getMethods();
	Method m = null;
	for(Method me:meths) {
	    if(me.getName().equals(methName)) {
		Class pTypes[] = me.getParameterTypes();
		if(pTypes.length == s) {
		    if(s == 0) {
			m = me;
		    }
		    for(int ip = 0; ip < pTypes.length; ip++) {
			if(pTypes[ip] == Integer.TYPE &&
			   args.get(ip) instanceof Integer) {
			} else if(pTypes[ip] == Boolean.TYPE &&
				  args.get(ip) instanceof Boolean) {
			} else if(pTypes[ip].isInstance(args.get(ip))) {
			} else {
			    break;
			}
			// This is reached only when no parameter caused a break, meaning every argument fit.
			if(ip == pTypes.length - 1) {
			    m = me;
			}
		    }
		}
	    }
	    if(m != null) {
		break;
	    }
	}
	if(m != null) {
	    try {
		m.setAccessible(true);
		if(s == 0) {
		    return m.invoke(obj);
		}
		Object arg0 = args.get(0);
		if(s == 1) {
		    return m.invoke(obj, arg0);
		}
		Object arg1 = args.get(1);
		if(s == 2) {
		    return m.invoke(obj, arg0, arg1);
		}
		Object arg2 = args.get(2);
		if(s == 3) {
		    return m.invoke(obj, arg0, arg1, arg2);
		}
		return m.invoke(obj, args.toArray());
	    } catch(Exception e) {
		// Failures inside the invocation are printed and produce null, so the caller stores null
		// rather than erroring.
		e.printStackTrace();
	    }
	    return null;
	}

	// No method fitting the name and arguments was found.
	throw new SyntaxError("improper command");
    }

    protected static Object classExec(Class obj, ArrayList<Object> args) {
	int size = args.size();
	// Constructors match by plain isInstance, so primitive parameters never match and neither do
	// null arguments.
	Constructor cons[] = obj.getConstructors();
	Constructor con = null;
	for(Constructor c:cons) {
	    Class pTypes[] = c.getParameterTypes();
	    if(pTypes.length == size) {
	    } else {
		continue;
	    }
	    if(size == 0) {
		con = c;
	    }
	    for(int ip = 0; ip < pTypes.length; ip++) {
		if(pTypes[ip].isInstance(args.get(ip))) {
		} else {
		    break;
		}
		if(ip == pTypes.length-1) {
		    con = c;
		}
	    }
	    if(con != null) {
		break;
	    }
	}
	if(con != null) {
	    try {
		// Only zero to three arguments are dispatched; a matched constructor with more arguments
		// falls through to the SyntaxError below.
		if(size == 0) {
		    return con.newInstance();
		}
		if(size == 1) {
		    return con.newInstance(args.get(0));
		}
		if(size == 2) {
		    return con.newInstance(args.get(0), args.get(1));
		}
		if(size == 3) {
		    return con.newInstance(args.get(0), args.get(1), args.get(2));
		}
	    } catch(Exception e) {
		e.printStackTrace();
		return null;
	    }
	}
	throw new SyntaxError("improper command");
    }

}
