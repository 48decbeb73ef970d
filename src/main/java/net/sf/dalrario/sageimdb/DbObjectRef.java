package net.sf.dalrario.sageimdb;

/**
 * Names an object in a database; type 0 is a person, 1 a title.
 */
public abstract class DbObjectRef
{
    public int type;
    public String name;

    public DbObjectRef(int type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public String getObjectTypeName()
    {
        // Any type other than 0 is named Title, even a value that is neither person nor title.
        return type == 0 ? "Person" : "Title";
    }

    public abstract DbObject getDbObject(DbBackend backend)
            throws DbFailureException, DbNotFoundException;
}
