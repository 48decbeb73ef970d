package net.sf.dalrario.sageimdb;

import java.util.Vector;

/**
 * Records already fetched, found by a ref equal to the one they were added with.
 */
class ImdbWebObjectCache
{
    /**
     * refs and objects are parallel: a record sits at its ref's index. Both change together, under
     * the lock.
     */
    private Vector refs = new Vector();
    private Vector objects = new Vector();

    synchronized DbObject getObject(ImdbWebObjectRef ref)
    {
        // indexOf compares with equals, so an equal ref finds the record even when it is not the
        // same instance.
        int index = refs.indexOf(ref);
        return index < 0 ? null : (DbObject) objects.get(index);
    }

    /**
     * Adding under an equal ref replaces the record instead of adding a second entry.
     */
    synchronized void addObject(DbObject obj, ImdbWebObjectRef ref)
    {
        int index = refs.indexOf(ref);
        if (index < 0)
        {
            refs.add(ref);
            objects.add(obj);
        }
        else
        {
            objects.set(index, obj);
        }
    }
}
