// Stand-in for the JDK's old sun.io.MalformedInputException, which this JDK does not ship: the
// character conversion error of the old converters, an IOException.
package sun.io;

import java.io.CharConversionException;

public class MalformedInputException extends CharConversionException
{
    public MalformedInputException()
    {
        super();
    }

    public MalformedInputException(String message)
    {
        super(message);
    }
}
