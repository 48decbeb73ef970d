package net.sf.dalrario.sageimdb;

import java.util.Vector;

/**
 * One of a person's filmographies (Actress, Director, ...): its roles in order.
 */
public class Filmography
{
    public String name;
    /**
     * Roles keep the order they were added in; addRole keeps duplicates.
     */
    public Vector roles = new Vector();

    public Filmography(String name)
    {
        this.name = name;
    }

    public void addRole(Role role)
    {
        roles.add(role);
    }
}
