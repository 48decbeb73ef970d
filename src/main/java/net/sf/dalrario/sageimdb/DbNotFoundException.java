package net.sf.dalrario.sageimdb;

/**
 * The database holds no object for a reference.
 */
public class DbNotFoundException extends Exception
{
    /**
     * Carries a message only; the cause stays unset.
     */
    public DbNotFoundException(String message)
    {
        super(message);
    }
}
