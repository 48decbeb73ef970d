/*
 * Keeps search results in a Hashtable keyed by the exact search string; an unseen string gives
 * null, and adding one again replaces its results.
 */
package net.sf.dalrario.sageimdb;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Search results by their search string.
 */
class ImdbWebSearchCache
{
    private Hashtable searches = new Hashtable();

    Vector getSearch(String searchstring)
    {
        return (Vector) searches.get(searchstring);
    }

    void addSearch(String searchstring, Vector results)
    {
        searches.put(searchstring, results);
    }
}
