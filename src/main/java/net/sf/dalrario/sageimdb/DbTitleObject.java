/*
 * Holds a title's record on top of DbObject: mostly text fields, a genre array, and Vectors of
 * Role for cast, crew and episodes, which unlike a person's filmographies start as null.
 */
package net.sf.dalrario.sageimdb;

import java.util.Vector;

/**
 * A title's record; cast, originators and episodes hold Role entries.
 */
public class DbTitleObject extends DbObject
{
    public String year;
    public DbObjectRef seriesRef;
    public String tagLines;
    public String mpaa_rating;
    public Vector cast;
    public Vector originators;
    public String rating;
    public String runningtime;
    public String topCredits;
    public String usa_rating;
    public String airingDate;
    public String[] genres;
    public Vector episodes;
    public String locations;
    public String summaries;

    public DbTitleObject(DbObjectRef ref)
    {
        super(ref);
    }
}
