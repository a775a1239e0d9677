/*
 * Carries out the simulator's args command, which edits argument lists. The lists are held as a
 * stack on the current call frame (_simulator.calls.peek().args) or under local and global names.
 * Token 1 picks the operation. The type, push, pop, drop, append and prepend operations work on
 * the stack directly and return at once. A local or global prefix names a target list and moves
 * the real operation to token 3, after which set, replace, returned or array builds a new array
 * and stores it in that target. If neither prefix is given, the result goes to the current list.
 * Bad syntax raises SyntaxError "malformed command"; syntax that is valid but cannot apply to the
 * current state raises "improper command".
 */
package com.wm.app.b2b.server.sim;

import java.util.HashMap;
import java.util.Stack;

/**
 * <code>ArgsExp</code> implements the <code>args</code> command for the IS simulator. 
 *
 */
public class ArgsExp extends Expression {
    /**
     * Requires at least two tokens, the command word and the operation. The help text is the
     * static HELP_STRING defined below.
     */
    public ArgsExp(Simulator simulator) {
        super(simulator);
        _help = HELP_STRING;
        _minimumTokens = 2;
    }
    
    /**
     * The context array holds the command's tokens. Token 0 is never examined, and token 1 is
     * lower-cased before any comparison.
     */
    public void interpret(String[] context, String original) {
        /*
         * 1. args push [arg1 arg2 ...]
         * 2. args pop [add] / drop [push]
         * 3. args append/prepend
         * 4. args local/global name operations ... etc
         */
        
        boolean push = false;
        boolean pop = false;
        boolean set = false;
        boolean replace = false;
        boolean returned = false;
        boolean prepend = false;
        boolean append = false;
        boolean array = false;
        String global = null;
        String local = null;
        // Index of the first operand token after the operation word. It is 2 normally and 4 when a
        // local or global name sits in between.
        int repStart = 2;
        String[] temp = null;
        String modifier = null;
        
        if(context.length < _minimumTokens) throw new SyntaxError("malformed command");
        int num = context.length;
        String mode = context[1].toLowerCase();
        // Set only when a third token exists. Every later use of modifier is guarded by a
        // token-count check, so it is never read while null.
        if(num > 2) modifier = context[2].toLowerCase();
        
        // With no modifier, type prints each list on the current frame's stack on its own line,
        // with tokens separated by spaces. With "locals" or "globals" it prints that map. Any
        // other modifier prints nothing.
        if(mode.equals("type")) {
            if(num == 2) {
                Stack<String[]> astack = _simulator.calls.peek().args;
                for (String[] s : astack) {
                    StringBuffer sb = new StringBuffer();
                    for (String si : s) {
                        sb.append(si + " ");
                    }
                    _simulator.writeln(sb.toString());
                }
            } else {
                if(modifier.equals("locals")) {
                    display(_simulator.getLocals());
                } else if(modifier.equals("globals")) {
                    display(_simulator.getGlobals());
                }
            }
            return;
        }
        
        if(mode.equals("push")) {
            if(num == 2) {
                _simulator.pushArgs();
            } else {
                // Copies tokens 2 to the end into a new list, so "args push a b" pushes [a, b].
                temp = new String[num-2];
                System.arraycopy(context, 2, temp, 0, num-2);
                _simulator.pushArgs(temp);
            }
            return;
        } else if(mode.equals("pop")) {
            // Only "args pop" and "args pop add" are accepted. When isLastArgs reports true the
            // pop is refused. The popped list is thrown away unless "add" hands it to addArgs.
            if(num > 3) throw new SyntaxError("malformed command");
            if(num == 3 && !modifier.equals("add")) throw new SyntaxError("malformed command");
            if(_simulator.isLastArgs())
                throw new SyntaxError("improper command");
            temp = _simulator.popArgs();
            if(num == 3) {
                _simulator.addArgs(temp);
            }
            return;
        } else if(mode.equals("drop")) {
            // Works like pop, but dropArgs takes the list from the other end. The optional "push"
            // puts that list back on top.
            if(num > 3) throw new SyntaxError("malformed command");
            if(num == 3 && !modifier.equals("push")) throw new SyntaxError("malformed command");
            if(_simulator.isLastArgs())
                throw new SyntaxError("improper command");
            temp = _simulator.dropArgs();
            if(num == 3) {
                _simulator.pushArgs(temp);
            }
            return;
        } else if(mode.equals("prepend") || mode.equals("append")) {
            // These forms take no operands, and at least two lists must be on the current frame's
            // stack.
            if(context.length > 2)
                throw new SyntaxError("malformed command");
            if(_simulator.calls.peek().args.size() < 2)
                throw new SyntaxError("improper command");
            // args1 is the top list and args2 is the one below it. For example, with top [c d]
            // over [a b], append gives [a b c d] and prepend gives [c d a b].
            String[] args1 = _simulator.popArgs();
            String[] args2 = _simulator.popArgs();
            int l1 = args1.length;
            int l2 = args2.length;
            temp = new String[l1+l2];
            if(mode.equals("prepend")) {
                System.arraycopy(args1, 0, temp, 0, l1);
                System.arraycopy(args2, 0, temp, l1, l2);
            } else {
                System.arraycopy(args2, 0, temp, 0, l2);
                System.arraycopy(args1, 0, temp, l2, l1);
            }
            // Both inputs were popped, so a new entry is pushed and the combined tokens are stored
            // with setArgs. The net effect is that two entries are replaced by one.
            _simulator.pushArgs();
            _simulator.setArgs(temp);
            return;
        } else if(mode.equals("local")) {
            
            /* 'args local localname mode ... */
            
            if(context.length < 4)
                throw new SyntaxError("malformed command");
            // For "args local x set a b", the name is x, the operation is "set" and the operands
            // start at token 4. This operation token is not lower-cased, so it must be typed in
            // lower case to match.
            local = context[2];
            mode = context[3];
            repStart = 4;
            
        } else if(mode.equals("global")) {
            
            /* 'args global globalname mode ...'  */
            if(context.length < 4) 
                throw new SyntaxError("malformed command");
            global = context[2];
            mode = context[3];
            repStart = 4;
        }
        
        // Only one of global and local can be non-null, because a single prefix is read. Their
        // order in the tests below therefore makes no difference.
        if(mode.equals("set")) {
            /* Set the args to the tokens present, or empty on none */ 
            
            int newLen = context.length - repStart;
            // If no tokens follow "set", this yields an empty list rather than an error.
            temp = new String[newLen];
            System.arraycopy(context, repStart, temp, 0, newLen);
            if(global != null) {
                _simulator.setGlobalArgs(global, temp);
            } else if(local != null) {
                _simulator.setLocalArgs(local, temp);
            } else {
                _simulator.setArgs(temp);
            }
        } else if(mode.equals("replace")) {
            // The loop does not stop at the first match, so sep ends up at the last "with" token.
            // A value of 0 means none was found, because the search starts at index 2 or higher.
            int sep = 0;
            /* Find the 'with' */
            for(int j = repStart; j < context.length; j++) {
                if(context[j].equals(WITH)) {
                    sep = j;
                }
            }
            
            if(sep == 0) {
                throw new SyntaxError("malformed command");
            }
            
            int matchLen = sep - repStart;
            // Rejects "replace with ...", where no pattern tokens appear before the separator.
            if(matchLen < 1) {
                throw new SyntaxError("malformed command");
            }
            
            int matchStart = repStart;
            repStart = sep + 1;
            // Number of replacement tokens after "with". This may be zero, in which case the
            // matched tokens are simply deleted.
            int repLen = context.length-sep-1;
            int span = 0, key=0, firstDot=0, countDots=0;
            
            // Checks the pattern: exactly one keyword, at most one "..." that cannot be mixed with
            // ".", and all dots on one side of the keyword. For example, ". x ." fails when the
            // second dot is seen, because firstDot < key. Positions use 0 to mean unset, which
            // works because pattern tokens start at index 2 or later.
            for(int j=matchStart; j<sep; j++) {
                if(context[j].equals("...")) {
                    if(span != 0 || countDots > 0) {
                        throw new SyntaxError("malformed command");
                    } 
                    span = j;
                } else if(context[j].equals(".")) {
                    if(span != 0) {
                        throw new SyntaxError("malformed command");
                    }
                    if(key != 0 && firstDot != 0 && firstDot < key) {
                        throw new SyntaxError("malformed command");
                    }
                    if(firstDot == 0) {
                        firstDot = j;
                    }
                    countDots++;
                } else {
                    if(key != 0) {
                        throw new SyntaxError("malformed command");
                    }
                    key = j;
                }
            }
            
            /* This should only fail if all pattern tokens were dots */
            if(key == 0) {
                throw new SyntaxError("malformed command");
            }
            
            // A named local or global list that does not exist is an improper command. The current
            // list comes from getArgs.
            String[] args = null;
            if(local != null) {
                args = _simulator.getLocalArgs(local);
                if(args == null) throw new SyntaxError("improper command");
            } else if(global != null) {
                args = _simulator.getGlobalArgs(global);
                if(args == null) throw new SyntaxError("improper command");
            } else {
                args = _simulator.getArgs();
            }
            
            /* Match the first occurrence of the keyword */ 
            String keyword = context[key];
            // Only the first matching token counts. If the keyword is not found, the target list
            // is left as it was and no error is raised.
            int keyAt = -1;
            for(int i=0; i<args.length; i++) {
                if(args[i].equals(keyword)) {
                    keyAt = i;
                    break;
                }
            }

            if (keyAt >= 0) {
                /* Build up the new args array now ... */
                int startA = 0, len = 0;
                
                // For dots before the keyword, the window starts countDots tokens earlier. With
                // args [a b c d] and pattern ". . c", keyAt is 2, so startA is 0 and len is 3, and
                // a b c are replaced. For dots after the keyword, the window starts at the
                // keyword.
                if(firstDot != 0) {
                    /* Dots */
                    if(key < firstDot) {
                        startA = keyAt;
                    } else {
                        startA = keyAt - countDots;
                    }
                    len = countDots+1;
                } else if(span > 0) {
                    // For "word ...", the window runs from the keyword to the end of the list. For
                    // "... word", it runs from index 0 up to and including the keyword.
                    if(key < span) {
                        startA = keyAt;
                        len = args.length-keyAt;
                    } else {
                        startA = 0;
                        len = keyAt+1;
                    }
                } else {
                    len = 1;
                    startA = keyAt;
                }
                
                // A window that runs off either end leaves the list unchanged. For example, ". .
                // b" in [a b c] gives a start of 1 - 2 = -1.
                if(startA < 0 || startA+len > args.length) {
                    /* Pattern extends past the argument list; nothing is built */
                    return;
                } else {
                    // The new list is the prefix before the window, then the replacement tokens,
                    // then the suffix after the window. For example, [a b c d] with "b . with x"
                    // gives startA 1, len 2 and repLen 1, so newLen is 3 and the result is [a x
                    // d].
                    int newLen = args.length - len + repLen;
                    temp = new String[newLen];
                    System.arraycopy(args, 0, temp, 0, startA);
                    System.arraycopy(context, sep+1, temp, startA, repLen);
                    System.arraycopy(args, startA+len, temp, startA+repLen, (args.length-(startA+len)));
                }
                
                if(local != null) {
                    _simulator.setLocalArgs(local, temp);
                } else if(global != null) {
                    _simulator.setGlobalArgs(global, temp);
                } else {
                    _simulator.setArgs(temp);
                }
            }
        } else if(mode.equals("returned")) {
            // No operands are allowed. The target receives the array in _simulator.returns.
            if(context.length != repStart) throw new SyntaxError("malformed command");
            if(local != null) {
                _simulator.setLocalArgs(local, _simulator.returns);
            } else if(global != null) {
                _simulator.setGlobalArgs(global, _simulator.returns);
            } else {
                _simulator.setArgs(_simulator.returns);
            }
        } else if(mode.equals("array")) {
            // Exactly one operand, the pipeline name. The value under that name must be a
            // String[], otherwise the command is improper.
            if(context.length != repStart+1) throw new SyntaxError("malformed command");
            Object x = _simulator.getPipeLineObject(context[repStart]);
            if(x == null || !(x instanceof String[])) throw new SyntaxError("improper command");
            if(local != null) {
                _simulator.setLocalArgs(local, (String[])x);
            } else if(global != null) {
                _simulator.setGlobalArgs(global, (String[])x);
            } else {
                _simulator.setArgs((String[])x);
            }
        } else {
            // Reached for any other operation word, including one following a local or global
            // name.
            throw new SyntaxError("malformed command");
        }
    }
    
    /* common strings used */
    final static String PUSH = "push";
    final static String POP = "pop";
    final static String DROP = "drop";
    final static String ADD = "add";
    final static String SET = "set";
    final static String REPLACE = "replace";
    final static String RETURNED = "returned";
    final static String APPEND = "append";
    final static String PREPEND = "prepend";
    /**
     * Compared exactly against the raw tokens, so only lower-case "with" separates the pattern
     * from the replacement.
     */
    final static String WITH = "with";
    final static String ARRAY = "array";
    final static String LOCAL = "local";
    final static String GLOBAL = "global";
    
    /**
     * Writes one line per entry in the form "-name- tok tok ". Because the map is a HashMap, the
     * entries come out in no fixed order.
     */
    void display(HashMap<String, String[]> map) {
        StringBuilder sb = new StringBuilder();
        int i = -1;
        for(String s : map.keySet()) {
            sb.append("-"+s+"- ");
            for(String t : map.get(s)) {
                sb.append(t+" ");
            }
            sb.append('\n');
        }
        _simulator.write(sb.toString());
    }
    
    static final String  HELP_STRING = 
        "Manipulates the current argument list \n\n" + 
        "args push [<arg1> [<arg2> ... ]] \n" + 
        "     pushs a new (possibly empty) argument list onto the top of the stack \n\n" +
        "args pop [add] \n" +
        "     removes the top arg list from the stack, \n" +
        "     and optionally adds it to the bottom of the stack \n" +
        "args add  [arg1 [arg2 ...]] \n" +
        "     adds a new (possibly empty) argumet list to the bottom of the stack \n\n" +
        "args drop [push] \n\n" +
        "     drops the last arg list from the bottom of the stack, \n" +
        "     and optionally pushes it onto the top of the stack \n\n" +
        "args append | prepend \n\n" +
        "   replaces the top two stack values with a single value: append creates a new args value \n" +
        "   by appending the top value to the one below it; prepend create a new args value by \n" +
        "   appending the value below the top to the top value \n\n" +
        "args [global n|local n]<specification> \n\n" +
        "   peforms the operation on the top, local, or global arglist \n\n" +
        "   <specification> describes the new argument that is created \n\n" +
        "      set  [<tokens> ...] \n" +
        "           replaces the specified argument list with the list of tokens <tokens> \n" +
        "      replace <pattern> with [<tokens>] \n" +
        "          matches the pattern in the current argument list, and then replaces the \n" +
        "          matching tokens with the tokens specified by <tokens> \n" +
        "          <pattern> may be one of: \n" +
        "              <word>   a single word token is matched and replaced \n" +
        "              ... <word>   all words up to and including the specified word token are replaced \n" +
        "              <word> ...   the specified word token and all following tokens are replaced \n" +
        "              . <word>     one preceding word and the specified token word are repalced \n" +
        "              . . <word>   two preceding words and the specified token word are replaced \n" +
        "              etc. \n" +
        "              <word> .     the token word and one following word are replaced \n" +
        "              <word> . .   the token word and two following words are replaced \n" +
        "              etc. \n" +
        "      returned \n" +
        "          replaces the current argument list with the tokens returned by the \n" +
        "          previously invoked {run} command \n\n" + 
        "      array <name> \n" + 
        "          replaces the current argument list with the specified string array \n" + 
        "          in the pipeline <name> \n\n";
    
}
