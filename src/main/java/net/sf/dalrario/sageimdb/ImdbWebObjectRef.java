package net.sf.dalrario.sageimdb;

public class ImdbWebObjectRef extends DbObjectRef
{
    private String imdbRef;

    public ImdbWebObjectRef(int type, String name, String imdbRef) {
        super(type, name);
        this.imdbRef = imdbRef;
    }

    /**
     * Cache first, then a fetch by type; a successful lookup is always re-added to the cache, even
     * a cache hit.
     */
    public DbObject getDbObject(DbBackend backend) throws DbFailureException,
            DbNotFoundException
    {
        DbObject searchret;
        // first try to find it in the backend's object cache
        searchret = ((ImdbWebBackend) backend).objectCache.getObject(this);
        // not found in cache. so we'll have to search the database
        if (searchret == null)
        {
            switch (type)
            {
            case 0: // person
                searchret = ((ImdbWebBackend) backend).getPerson(this);
                break;
            case 1: // title
                searchret = ((ImdbWebBackend) backend).getTitle(this);
                break;
            default:
                // Only types 0 (person) and 1 (title) can be fetched; any other type fails here.
                throw new DbNotFoundException("Not a valid DbObjectRef");
            }
            if (searchret == null)
                throw new DbNotFoundException(getObjectTypeName() + " - "
                        + name + " not found");
        }

        // add the object to the cache in any case
        ((ImdbWebBackend) backend).objectCache.addObject(searchret, this);
        return searchret;
    }

    public String getImdbRef()
    {
        return imdbRef;
    }

    /**
     * Equality rests only on imdbRef and exact class, ignoring type and name; two refs to one page
     * with different display names are equal.
     */
    public boolean equals(Object other)
    {
        if (other != null && other.getClass() == this.getClass())
        {
            ImdbWebObjectRef obj = (ImdbWebObjectRef) other;
            return obj.imdbRef.equals(imdbRef);
        }
        return false;
    }
}
