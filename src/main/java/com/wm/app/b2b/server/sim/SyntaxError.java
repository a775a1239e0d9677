/*
 * Defines the unchecked exception that commands throw to report failures, with the message
 * constants naming each failure category.
 */
package com.wm.app.b2b.server.sim;

/**
 * Because it extends RuntimeException, interpret methods throw it without declaring it; every
 * throw in the shown commands passes one of these constants.
 */
public class SyntaxError extends RuntimeException
{
public static final String UNKNOWN = "unknown command";
public static final String MALFORMED = "malformed command";
public static final String MISPLACED = "misplaced command";
public static final String NOTFOUND = "scipt not found";
public static final String IMPROPER = "improper command";
public static final String FAILURE = "unexpected result";
public static final String TERMINATED = "script terminated";

public SyntaxError(String message)
   {
   super(message);
   }
}
