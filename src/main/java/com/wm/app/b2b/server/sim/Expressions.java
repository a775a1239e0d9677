package com.wm.app.b2b.server.sim;

import java.util.Hashtable;

/**
* command lookup table for built-in commands 
*
 *
 * 
 */

public class Expressions extends Hashtable
{
    /**
     *  for access to simulator utility methods   
     */      
    public Simulator _simulator;
    
    /**
     * constructor
     *
     */  
    public Expressions()
    {
        super(10);
    }
    
    /**
     * constructor
     *
     */   
    public Expressions(Simulator sim)
    {
        super(10);
        _simulator = sim;
    }

    /**
     * get an expression
     *
     * @param name expression name
     *
     * @return Expression instance 
     */   
    public Expression getExpression(String name)
    {
        Object out = get(name);
        
        if (out == null) {
            return null;
            
        } else if (out instanceof Expression) {
            return (Expression) out;
        }
        return null;
    }                
       
    /**
     * interpret statements
     *
     * @param context string array command line tokens
     * @param original original command
     */   
    public void interpret(String[] context, String original)
    {
        if (_simulator.isTextMode()) {
            // In text mode, lines are collected as text unless their first token starts with "%_".
            // That prefix is removed and the rest runs as a command. Collected lines are dropped
            // while flushing or skipping.
            if (!context[0].startsWith("%_")) {
                if (!_simulator.isFlush() && !_simulator.isSkip()) {
                    _simulator.getTextManager().add(original);
                }
                return;
            } 
            context[0] = context[0].substring(2);
        }
        Expression exp = getExpression(context[0].toLowerCase());
        
        Expression texp = exp;
        if (exp != null) {
            // special handling for trap: look at the trapped command
            if (exp instanceof TrapExp && context.length>=3) {
                texp = getExpression(context[2].toLowerCase());
                if (texp==null) texp = exp;
            }        

            // if we are flush, or skipping, do not execute the command .  
            if (texp instanceof EndExp  ||   // exceptions 
                texp instanceof IfExp   || 
                texp instanceof ElseExp ||
                texp instanceof ShutdownExp) {
                
                exp.interpret(context, original);
                
            } else if (exp._simulator.isFlush() || exp._simulator.isSkip()) { 
                
                return;
        
            } else {
            	exp.interpret(context, original);
            }
        } else if (context[0].startsWith("*")) {
            return;
            
        } else {
            throw new SyntaxError("unknown command");
        }
        return;
    }
    
    /**
     * puts all keys into the map, keyed to exp
     *
     * @param keys string array of keys
     * @param exp expression 
     */   
    public void put(String[] keys, Expression exp)
    {
        for (int index = 0; index < keys.length; index++) {
            put(keys[index], exp);
        }
    }
}
