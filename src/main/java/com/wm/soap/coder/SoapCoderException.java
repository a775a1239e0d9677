package com.wm.soap.coder;

import com.wm.util.LocalizedException;

/** A failure of the SOAP encoding coders that the caller is to handle. */
public class SoapCoderException extends LocalizedException
{
    public SoapCoderException(String message)
    {
        super(message);
    }

    public SoapCoderException(Throwable t)
    {
        super(t);
    }
}
