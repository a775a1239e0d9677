/*
 * Stand-in for the maker's licence engine: its error, raised when a licence key cannot be trusted.
 * Written for this project.
 */
package com.zallador.common.lic;

public class SagLicException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SagLicException(String message)
    {
        super(message);
    }
}
