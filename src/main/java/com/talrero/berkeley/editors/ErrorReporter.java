package com.talrero.berkeley.editors;

/**
 * Receives error messages, optionally with the causing exception.
 */
public interface ErrorReporter
{
    /**
     * The exception may give the cause of the reported message.
     */
    void reportError ( String msg, Exception e );

    void reportError ( String msg );
}
