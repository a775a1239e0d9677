/*
 * Stand-in for the outside SSL toolkit's certificate extension error, which cannot be had. Written
 * for this project.
 */
package iaik.x509;

public class X509ExtensionInitException extends Exception
{
    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException(String message)
    {
        super(message);
    }
}
