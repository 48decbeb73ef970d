package net.sf.dalrario.sageimdb;

/**
 * The database could not be read; the cause tells why.
 */
public class DbFailureException extends Exception
{
    /**
     * Wraps a cause only, so getMessage gives the cause's toString.
     */
    public DbFailureException(Throwable cause)
    {
        super(cause);
    }
}
