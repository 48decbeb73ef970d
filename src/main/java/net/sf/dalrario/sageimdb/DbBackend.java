package net.sf.dalrario.sageimdb;

import java.util.Vector;

/**
 * A database that can be searched for titles and people; each search gives a Vector of Role.
 */
public abstract class DbBackend
{
    public abstract void setOptions(String Options) throws DbFailureException;

    /**
     * Each search gives a Vector of Role. ImdbWebBackend gives an empty Vector, not
     * DbNotFoundException, when nothing matches.
     */
    public abstract Vector searchTitle(String title) throws DbNotFoundException,
            DbFailureException;

    public abstract Vector searchPerson(String person) throws DbNotFoundException,
            DbFailureException;

    public abstract Vector searchTvEpisode(String Episode) throws DbNotFoundException,
            DbFailureException;

    public abstract Vector searchAll(String text) throws DbNotFoundException,
            DbFailureException;
}
