package net.sf.dalrario.sageimdb;

/**
 * An object found or listed, with the part it plays (a character, a job, or a search's note).
 */
public class Role
{
    public DbObjectRef ref;
    /**
     * Empty, not null, when a search shows no note, as the title search test shows.
     */
    public String part;

    public Role(DbObjectRef ref, String part)
    {
        this.ref = ref;
        this.part = part;
    }
}
