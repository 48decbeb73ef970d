/*
 * Holds a person's record: the shared DbObject fields, text fields such as birth date and height,
 * and a filmography list that starts empty rather than null.
 */
package net.sf.dalrario.sageimdb;

import java.util.Vector;

/**
 * A person's record; filmographies holds Filmography entries.
 */
public class DbPersonObject extends DbObject
{
    public Vector filmographies = new Vector();
    public String dob;
    public String birthname;
    public String nickname;
    public String height;
    public String biography;
    public String married;
    public String trademark;

    public DbPersonObject(DbObjectRef ref)
    {
        super(ref);
    }
}
